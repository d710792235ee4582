/*
 * Edits a song's metadata and per-section BPM overrides, and hands back an updated copy through
 * onConfirm. Each text field keeps its own string state, seeded once from the song. For GFR files,
 * a background load fills in the sections of the first track, and the section editor appears once
 * that list is non-empty. The editor writes digit-only strings into a map it shares with the
 * dialog. On save, the dialog turns that map into positive Ints, trims the text fields and copies
 * the song.
 */
package com.norvetra.ui.screens.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.norvetra.NorveTraApplication
import com.norvetra.R
import com.norvetra.data.format.GfrSection
import com.norvetra.data.model.FileType
import com.norvetra.data.model.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 曲メタデータ編集ダイアログ
 */
@Composable
fun SongEditDialog(
    song: Song,
    onDismiss: () -> Unit,
    onConfirm: (Song) -> Unit
) {
    // The context is only used to reach the application object, which supplies the GFR repository.
    val context = LocalContext.current
    // Throws ClassCastException if the application class is not NorveTraApplication.
    val app = context.applicationContext as NorveTraApplication

    // remember has no key here, so these states are seeded only on first composition. If a
    // different song is passed in later while the dialog stays composed, the fields keep their old
    // values.
    var title by remember { mutableStateOf(song.title) }
    // Null fields are edited as empty strings. On save, a blank trimmed value becomes null again,
    // so a null field that is left alone stays null.
    var artist by remember { mutableStateOf(song.artist ?: "") }
    var genre by remember { mutableStateOf(song.genre ?: "") }
    var album by remember { mutableStateOf(song.album ?: "") }
    // Tags are joined with ", " and later split on "," and trimmed. So ["rock","live"] shows as
    // "rock, live" and saves back as ["rock","live"].
    var tagsText by remember { mutableStateOf(song.tags.joinToString(", ")) }

    // セクション別BPMエディタ用の state。
    //   - sections: GFR ファイルのセクションリスト。非同期で読み込むので空→非空へ変化するケースあり
    //   - sectionBpmOverrides: セクションID → 文字列BPM。保存時に Int に変換して Map に組み立てる
    var sections: List<GfrSection> by remember { mutableStateOf(emptyList()) }
    // Stored Int BPMs become strings for editing, and a null map seeds an empty one. Because this
    // is remembered, edits survive recomposition and the section editor being collapsed.
    val sectionBpmOverrides: SnapshotStateMap<String, String> = remember {
        val seed = song.sectionBpmMap
        mutableStateMapOf<String, String>().also { map ->
            seed?.forEach { (k, v) -> map[k] = v.toString() }
        }
    }

    // GFR ファイルならセクション一覧をバックグラウンド読み込み
    LaunchedEffect(song.id) {
        // For non-GFR files no sections load and the editor never shows. Any seeded overrides
        // still go through the save conversion below and are kept if they are positive.
        if (song.fileType == FileType.GFR) {
            try {
                // The repository load runs on the IO dispatcher, and the result is assigned back
                // in the effect's own context. The effect restarts if song.id changes and is
                // cancelled when the dialog leaves composition.
                val doc = withContext(Dispatchers.IO) {
                    app.gfrRepository.load(song.fileUri)
                }
                // Only the first track's sections are offered. A document with no tracks gives an
                // empty list, which hides the editor.
                sections = doc.tracks.firstOrNull()?.sections ?: emptyList()
            } catch (e: Exception) {
                // 読み込みに失敗してもダイアログ自体は使えるようにしておく
                sections = emptyList()
            }
        }
    }

    // All state lives in the enclosing function, so the dialog body only reads and writes it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.dialog_edit_song_title)) },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The title is the only required field: a blank title disables Save and also
                // blocks the save code inside onClick.
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    label = { Text(stringResource(R.string.label_title)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = artist,
                    onValueChange = { artist = it },
                    label = { Text(stringResource(R.string.label_artist)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = genre,
                    onValueChange = { genre = it },
                    label = { Text(stringResource(R.string.label_genre)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // アルバムフィールド
                OutlinedTextField(
                    value = album,
                    onValueChange = { album = it },
                    label = { Text(stringResource(R.string.label_album)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // タグ入力 (カンマ区切り)
                OutlinedTextField(
                    value = tagsText,
                    onValueChange = { tagsText = it },
                    label = { Text(stringResource(R.string.label_tags)) },
                    placeholder = { Text(stringResource(R.string.label_tags_placeholder)) },
                    singleLine = false,
                    modifier = Modifier.fillMaxWidth()
                )

                // セクション別BPM編集エリア。
                // GFR ファイルでセクションが読み込めた場合のみ表示する。
                if (song.fileType == FileType.GFR && sections.isNotEmpty()) {
                    // The editor gets the same SnapshotStateMap instance, so its writes are the
                    // values the confirm button reads.
                    SectionBpmEditor(
                        sections = sections,
                        globalBpm = song.bpmTempo,
                        sectionBpmOverrides = sectionBpmOverrides
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (title.isNotBlank()) {
                        // セクション BPM Map を組み立て。
                        //   空文字 / 0 以下はエントリ除外。
                        //   Map.isEmpty() のときは null を保存する。
                        val sectionBpmMap: Map<String, Int>? = sectionBpmOverrides.mapNotNull { (k, v) ->
                            val n = v.trim().toIntOrNull()
                            // Entries that don't parse or are not positive are dropped. For
                            // example, {"a":"120","b":"0","c":"99999999999"} gives {"a":120},
                            // because the last value overflows Int and toIntOrNull returns null.
                            // If no entries remain, null is stored instead of an empty map.
                            if (n != null && n > 0) k to n else null
                        }.toMap().ifEmpty { null }

                        // copy keeps every field not listed here, including the id and file URI.
                        // updatedAt is set to the current epoch milliseconds.
                        val updated = song.copy(
                            title = title.trim(),
                            artist = artist.trim().ifEmpty { null },
                            genre = genre.trim().ifEmpty { null },
                            album = album.trim().ifEmpty { null },
                            tags = tagsText
                                .split(",")
                                .map { it.trim() }
                                .filter { it.isNotEmpty() },
                            sectionBpmMap = sectionBpmMap,
                            updatedAt = System.currentTimeMillis()
                        )
                        // The caller gets the updated song first, then the dialog asks to be
                        // dismissed through the same callback that Cancel uses.
                        onConfirm(updated)
                        onDismiss()
                    }
                },
                enabled = title.isNotBlank()
            ) {
                Text(stringResource(R.string.save))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.cancel))
            }
        }
    )
}

/**
 * セクション別BPM編集UIコンポーネント。
 * 既定状態はヘッダーのみを表示し、展開すると各セクションの
 * BPM入力欄を並べる折り畳み式。
 *
 * @param sectionBpmOverrides 編集中の sectionId → 文字列BPM のマップ。呼び出し側から共有される
 */
@Composable
private fun SectionBpmEditor(
    sections: List<GfrSection>,
    globalBpm: Int?,
    sectionBpmOverrides: MutableMap<String, String>
) {
    // This is local to the editor, so it starts collapsed each time the editor enters composition.
    // The typed values live in the shared map and are not lost on collapse.
    var expanded by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // ヘッダー行: 見出し + 展開トグルボタン
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(
                stringResource(R.string.section_tempos_header),
                style = MaterialTheme.typography.titleSmall
            )
            TextButton(onClick = { expanded = !expanded }) {
                Text(stringResource(if (expanded) R.string.collapse else R.string.expand))
            }
        }
        // The early return from the Column lambda skips the hint and the fields while collapsed,
        // leaving only the header row.
        if (!expanded) return@Column

        // 補助文
        Text(
            stringResource(R.string.section_tempos_hint),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // 各セクション行: ラベル + BPM 数値欄。
        sections.forEach { section ->
            val label = sectionDisplayName(section.type)
            // A section with no override shows an empty field, so the placeholder with the
            // song-wide BPM becomes visible.
            val value = sectionBpmOverrides[section.id] ?: ""
            OutlinedTextField(
                value = value,
                onValueChange = { newValue: String ->
                    // 数字のみ許可。空文字は override を削除扱い。
                    if (newValue.isEmpty() || newValue.all { it.isDigit() }) {
                        if (newValue.isEmpty()) {
                            // Clearing the field removes the key rather than storing "", so the
                            // map only holds sections that have a typed value.
                            sectionBpmOverrides.remove(section.id)
                        } else {
                            sectionBpmOverrides[section.id] = newValue
                        }
                    }
                },
                label = { Text(stringResource(R.string.section_bpm_label, label)) },
                placeholder = {
                    Text(
                        if (globalBpm != null) {
                            // Shows the song-wide BPM as the default this section falls back to,
                            // or "-" when the song has none.
                            stringResource(R.string.section_bpm_placeholder, globalBpm)
                        } else "-"
                    )
                },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

/**
 * 表示用セクション名を生成 (英字表記)。
 */
private fun sectionDisplayName(type: com.norvetra.data.format.SectionType): String {
    // This when is an expression without else, so it must cover every SectionType subtype; a new
    // subtype will not compile until it gets a branch here. Custom uses its own name, and the
    // fixed types use English labels.
    return when (type) {
        is com.norvetra.data.format.SectionType.Verse -> "Verse"
        is com.norvetra.data.format.SectionType.Chorus -> "Chorus"
        is com.norvetra.data.format.SectionType.Bridge -> "Bridge"
        is com.norvetra.data.format.SectionType.Intro -> "Intro"
        is com.norvetra.data.format.SectionType.Outro -> "Outro"
        is com.norvetra.data.format.SectionType.Solo -> "Solo"
        is com.norvetra.data.format.SectionType.Interlude -> "Interlude"
        is com.norvetra.data.format.SectionType.PreChorus -> "Pre-Chorus"
        is com.norvetra.data.format.SectionType.Custom -> type.name
    }
}
