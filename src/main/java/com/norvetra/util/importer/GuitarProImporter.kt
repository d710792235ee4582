/*
 * Converts a Guitar Pro archive into a one-track GfrDocument. import reads the whole stream,
 * extractGpifFromZip pulls the score.gpif entry out of the ZIP, and parseGpifXml parses that XML
 * for title, artist, tempo, section markers and tab notes. Exceptions at each stage come back as
 * ImportResult.Failure with a reason string instead of being thrown. Two string lists, preserved
 * and unsupported, are filled as parsing goes and are handed back so the caller can show what
 * survived the import.
 */
package com.norvetra.util.importer

import com.norvetra.data.format.GfrContentBlock
import com.norvetra.data.format.GfrDocument
import com.norvetra.data.format.GfrSection
import com.norvetra.data.format.GfrTrack
import com.norvetra.data.format.SectionType
import com.norvetra.data.format.TabColumn
import com.norvetra.data.format.TabMeasure
import com.norvetra.data.format.TabNote
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.zip.ZipException
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

class GuitarProImporter {

    fun import(inputStream: InputStream): ImportResult {
        // The whole stream is loaded into memory; the archive and XML steps below work on this
        // byte array.
        val bytes = try {
            inputStream.readBytes()
        } catch (e: Exception) {
            return ImportResult.Failure(
                reason = "Failed to read input: ${e.message ?: e.javaClass.simpleName}",
                dropped = emptyList()
            )
        }

        val gpif = try {
            extractGpifFromZip(bytes)
        } catch (e: ZipException) {
            return ImportResult.Failure(
                reason = "Guitar Pro 5 binary format is not supported. " +
                    "Please open the file in Guitar Pro and export it as .gpx, then re-import.",
                dropped = emptyList()
            )
        } catch (e: Exception) {
            return ImportResult.Failure(
                reason = "Invalid Guitar Pro file: ${e.message ?: e.javaClass.simpleName}",
                dropped = emptyList()
            )
        }

        // Null means the archive was read but no entry name matched score.gpif.
        if (gpif == null) {
            return ImportResult.Failure(
                reason = "score.gpif not found inside ZIP archive. " +
                    "This may not be a valid .gpx or .gp file.",
                dropped = emptyList()
            )
        }

        return parseGpifXml(gpif)
    }

    /**
     * Returns the bytes of the first entry named score.gpif, either at the root or under any
     * folder, or null when no entry matches.
     */
    private fun extractGpifFromZip(bytes: ByteArray): ByteArray? {
        // Input must be at least 4 bytes long, but only the first two are compared; anything else
        // is thrown as ZipException so import reports it as the unsupported binary format.
        if (bytes.size < 4 || bytes[0] != 'P'.code.toByte() || bytes[1] != 'K'.code.toByte()) {
            throw ZipException("Not a ZIP file (missing PK magic bytes)")
        }

        val zipStream = ZipInputStream(ByteArrayInputStream(bytes))
        zipStream.use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                val name = entry.name
                if (name == "score.gpif" || name == "Content/score.gpif" || name.endsWith("/score.gpif")) {
                    // readBytes reads only the current entry up to its end; returning from inside
                    // use still closes the stream.
                    return zis.readBytes()
                }
                // Skips the rest of a non-matching entry before moving on to the next one.
                zis.closeEntry()
                entry = zis.nextEntry
            }
        }
        return null
    }

    private fun parseGpifXml(gpifBytes: ByteArray): ImportResult {
        // unsupported is seeded with five fixed categories, so they are listed as dropped even on
        // success and also on parse failure.
        val preserved = mutableListOf<String>()
        val unsupported = mutableListOf<String>()

        // Elements that are never imported
        unsupported.add("Time signatures")
        unsupported.add("Articulations and ornaments")
        unsupported.add("Lyrics")
        unsupported.add("Fingering information")
        unsupported.add("Dynamic markings")

        return try {
            val factory = DocumentBuilderFactory.newInstance()
            // Keep external entities out of untrusted files where the parser allows it
            runCatching { factory.setFeature("http://xml.org/sax/features/external-general-entities", false) }
            runCatching { factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
            runCatching { factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
            val builder = factory.newDocumentBuilder()
            val document = builder.parse(ByteArrayInputStream(gpifBytes))
            // Merges adjacent text nodes so textContent reads below see whole values.
            document.documentElement.normalize()

            val root = document.documentElement

            // Extract title, artist, album
            val title = getTextContent(root, "Score/Title")?.takeIf { it.isNotBlank() }
                ?: "Imported Guitar Pro"
            // A blank artist becomes null, so the document carries no artist rather than an empty
            // one.
            val artist = getTextContent(root, "Score/Artist")?.takeIf { it.isNotBlank() }
            val album = getTextContent(root, "Score/Album")?.takeIf { it.isNotBlank() }

            if (title.isNotBlank()) preserved.add("Title: $title")
            if (!artist.isNullOrBlank()) preserved.add("Artist: $artist")

            // Extract tempo
            val tempo = extractBpm(root)
            if (tempo != null) preserved.add("BPM: $tempo")

            // Extract sections (from MasterBars/Sections) and measures for tab data
            val sections = extractSections(root, preserved, unsupported)

            // Every Note in the file lands in this single track, however many tracks the file
            // holds, because note lookup searches the whole tree.
            val track = GfrTrack(
                id = "track-0",
                role = "guitar",
                sections = sections
            )

            val gfrDocument = GfrDocument(
                title = title,
                artist = artist,
                bpm = tempo,
                tracks = listOf(track)
            )

            ImportResult.Success(
                document = gfrDocument,
                preserved = preserved,
                dropped = unsupported
            )
        } catch (e: Exception) {
            // Any exception inside the try, including malformed XML, ends here; dropped then also
            // holds any entries added during tab extraction.
            ImportResult.Failure(
                reason = "Failed to parse GPIF XML: ${e.message ?: e.javaClass.simpleName}",
                dropped = unsupported
            )
        }
    }

    /**
     * The first Automation whose Type is "Tempo" wins. Its value is the BPM followed by the beat
     * unit ("120 2"); a decimal BPM is truncated: "120.7" gives 120. Score/Tempo/Value is read only
     * when no such automation exists.
     */
    private fun extractBpm(root: Element): Int? {
        // Try automation-based tempo from Automation element
        val automations = root.getElementsByTagName("Automation")
        // getElementsByTagName walks descendants in document order, so the first Tempo automation
        // in the file wins.
        for (i in 0 until automations.length) {
            val auto = automations.item(i) as? Element ?: continue
            val typeEl = auto.getElementsByTagName("Type").item(0) as? Element
            if (typeEl?.textContent?.trim() == "Tempo") {
                val valEl = auto.getElementsByTagName("Value").item(0) as? Element
                val tempoStr = valEl?.textContent?.trim()?.substringBefore(' ')
                // Example: "120 2" is cut to "120", read as 120.0, and returned as 120. A Tempo
                // automation with a missing or non-numeric Value returns null, and the
                // Score/Tempo/Value fallback is not tried.
                return tempoStr?.toDoubleOrNull()?.toInt() ?: tempoStr?.toIntOrNull()
            }
        }
        // Fallback: try Score/Tempo/Value
        val tempoStr = getTextContent(root, "Score/Tempo/Value")
        // Only integer text is accepted here, so "120.5" gives null, unlike the automation path.
        return tempoStr?.toIntOrNull()
    }

    private fun extractSections(root: Element, preserved: MutableList<String>, unsupported: MutableList<String>): List<GfrSection> {
        val sections = mutableListOf<GfrSection>()
        // Tab data is read once, up front, and later attached to a single section.
        val measureData = extractTabData(root, unsupported)

        // Look for section markers in MasterBars
        val masterBars = root.getElementsByTagName("MasterBar")
        val sectionMarkers = mutableListOf<Pair<Int, String>>()

        for (i in 0 until masterBars.length) {
            val mb = masterBars.item(i) as? Element ?: continue
            val sectionEl = mb.getElementsByTagName("Section").item(0) as? Element
            if (sectionEl != null) {
                // Label priority is Text, then Letter, then "Section n", where n is the number of
                // markers found so far plus one. An empty Text element gives an empty name, not
                // the Letter.
                val text = sectionEl.getElementsByTagName("Text").item(0)?.textContent?.trim()
                    ?: sectionEl.getElementsByTagName("Letter").item(0)?.textContent?.trim()
                    ?: "Section ${sectionMarkers.size + 1}"
                sectionMarkers.add(i to text)
            }
        }

        // If no section markers, create one section with all tab data
        if (sectionMarkers.isEmpty()) {
            // With no markers, one "Full Song" section is still emitted, even when it has no tab
            // content.
            val sectionType = SectionType.Custom("Full Song")
            val content = mutableListOf<GfrContentBlock>()
            if (measureData.isNotEmpty()) {
                content.add(
                    GfrContentBlock.TabLine(
                        measures = measureData
                    )
                )
                preserved.add("${measureData.size} bar(s) of tab data")
            }
            sections.add(
                GfrSection(
                    id = "section-0",
                    type = sectionType,
                    blocks = content
                )
            )
        } else {
            // Build sections from markers
            for (si in sectionMarkers.indices) {
                val (_, name) = sectionMarkers[si]
                // Example: markers "Intro", "Verse 1" and "Guitar Solo" give section-0 to
                // section-2 typed Intro, Verse and Solo. Preserved then gets "Section: Intro",
                // "Section: Verse" and "Section: Solo".
                val sectionType = mapSectionName(name)
                val content = mutableListOf<GfrContentBlock>()

                // All tab data goes to the first section
                val sectionMeasures = if (si == 0) measureData else emptyList()
                if (sectionMeasures.isNotEmpty()) {
                    content.add(GfrContentBlock.TabLine(measures = sectionMeasures))
                    preserved.add("${sectionMeasures.size} bar(s) of tab data")
                }

                sections.add(
                    GfrSection(
                        id = "section-$si",
                        type = sectionType,
                        blocks = content
                    )
                )

                preserved.add("Section: ${sectionDisplayName(sectionType)}")
            }
        }

        return sections
    }

    /**
     * Yields at most one TabMeasure. On an exception the failure is recorded in unsupported, and
     * the list comes back empty because the measure is only added at the end.
     */
    private fun extractTabData(root: Element, unsupported: MutableList<String>): List<TabMeasure> {
        val measures = mutableListOf<TabMeasure>()

        try {
            val notes = root.getElementsByTagName("Note")
            if (notes.length == 0) return emptyList()

            // Notes are grouped into columns by order of appearance, all in one measure
            val tabNotesByPosition = mutableMapOf<Int, MutableMap<Int, TabNote>>() // position -> string -> TabNote

            var posCounter = 0
            for (i in 0 until notes.length) {
                val note = notes.item(i) as? Element ?: continue
                val properties = note.getElementsByTagName("Properties").item(0) as? Element
                    ?: note.takeIf { it.getElementsByTagName("Property") != null }
                    ?: continue

                // Try to extract fret and string
                val fretStr = extractNoteProperty(note, "Fret")
                val stringStr = extractNoteProperty(note, "String")

                val fret = fretStr?.toIntOrNull()
                val stringNum = stringStr?.toIntOrNull()?.plus(1) // GP strings are 0-based, we want 1-based

                if (fret != null && stringNum != null) {
                    val tabNote = TabNote(fret)
                    // A string already played in this column starts the next one, so no note is lost.
                    if (tabNotesByPosition[posCounter / 6]?.containsKey(stringNum) == true) posCounter = (posCounter / 6 + 1) * 6
                    tabNotesByPosition
                        .getOrPut(posCounter / 6) { mutableMapOf() }[stringNum] = tabNote // group by 6 notes per column
                    posCounter++
                }
            }

            if (tabNotesByPosition.isNotEmpty()) {
                // mutableMapOf keeps insertion order, and the keys only grow, so columns come out
                // in note order.
                val tabColumns = tabNotesByPosition.values.map { stringMap ->
                    TabColumn(notes = stringMap)
                }

                measures.add(TabMeasure(columns = tabColumns))
            }
        } catch (e: Exception) {
            unsupported.add("Tab note data (extraction failed: ${e.message})")
        }

        return measures
    }

    /**
     * Matches a Property whose name attribute equals propertyName, then reads the nested element
     * of the same name, such as a Fret element inside the Fret property. If the first matching
     * Property lacks that element, the result is null and later Properties are not checked.
     */
    private fun extractNoteProperty(note: Element, propertyName: String): String? {
        val props = note.getElementsByTagName("Property")
        for (i in 0 until props.length) {
            val el = props.item(i) as? Element ?: continue
            if (el.getAttribute("name") == propertyName) {
                val valueEl = el.getElementsByTagName(propertyName).item(0) as? Element
                return valueEl?.textContent?.trim()
            }
        }
        return null
    }

    /**
     * Each path segment is matched with getElementsByTagName, so it picks the first descendant at
     * any depth, not just a direct child. The lookup stops with null at the first segment that is
     * missing.
     */
    private fun getTextContent(root: Element, path: String): String? {
        val parts = path.split("/")
        var current: Element? = root
        for (part in parts) {
            current = current?.getElementsByTagName(part)?.item(0) as? Element
            if (current == null) return null
        }
        return current?.textContent?.trim()
    }

    /**
     * The order of checks matters. "pre-chorus" is tested before "chorus" so it is not taken as
     * Chorus, and "Intro Verse" maps to Verse because verse is checked first. The single letters
     * "a", "b" and "c" map to Verse, Chorus and Bridge, and anything unmatched keeps its original
     * text as Custom.
     */
    private fun mapSectionName(name: String): SectionType {
        val lower = name.lowercase()
        return when {
            lower.contains("verse") || lower.contains("vers") || lower == "a" -> SectionType.Verse
            lower.contains("pre-chorus") || lower.contains("prechorus") -> SectionType.PreChorus
            lower.contains("chorus") || lower.contains("refrein") || lower == "b" -> SectionType.Chorus
            lower.contains("bridge") || lower == "c" -> SectionType.Bridge
            lower.contains("intro") -> SectionType.Intro
            lower.contains("outro") -> SectionType.Outro
            lower.contains("solo") -> SectionType.Solo
            lower.contains("interlude") -> SectionType.Interlude
            else -> SectionType.Custom(name)
        }
    }

    /**
     * Gives fixed labels for the built-in types and the stored name for Custom; used only for the
     * preserved summary lines.
     */
    private fun sectionDisplayName(type: SectionType): String = when (type) {
        is SectionType.Intro -> "Intro"
        is SectionType.Verse -> "Verse"
        is SectionType.Chorus -> "Chorus"
        is SectionType.Bridge -> "Bridge"
        is SectionType.Solo -> "Solo"
        is SectionType.Interlude -> "Interlude"
        is SectionType.Outro -> "Outro"
        is SectionType.PreChorus -> "Pre-Chorus"
        is SectionType.Custom -> type.name
    }
}
