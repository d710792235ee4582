/*
 * Tests AnnotationRepository's per-page ink strokes and SongPartRepository's one-part-per-role
 * rule against a fresh database. setUp gives each test a new database holding the single song "s",
 * which every annotation and part here belongs to.
 */
package com.norvetra.data.repository

import android.app.Application
import com.norvetra.data.freshDatabase
import com.norvetra.data.local.AppDatabase
import com.norvetra.data.local.entities.AnnotationEntity
import com.norvetra.data.model.InstrumentRole
import com.norvetra.data.song
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AnnotationAndPartRepositoryTest {
    private lateinit var db: AppDatabase

    @Before fun setUp() = runBlocking<Unit> {
        db = freshDatabase()
        SongRepository(db.songDao()).addSong(song("s", "Song"))
    }

    /**
     * Only page and colour vary, so the colour tells the strokes apart in the assertions.
     */
    private fun stroke(page: Int, color: Long) = AnnotationEntity(songId = "s", pageNumber = page, strokeData = byteArrayOf(1, 2, 3),
        brushColor = color, brushSize = 4.5f, brushType = "pen")

    @Test fun inkStrokesAreSavedPerPageAndRemovedOneOrAPageAtATime() = runBlocking {
        val annotations = AnnotationRepository(db.annotationDao())
        // The returned value is kept so deleteAnnotation can remove this exact stroke later.
        val first = annotations.saveAnnotation(stroke(1, 0xFF112233))
        annotations.saveAnnotations(listOf(stroke(1, 1L), stroke(2, 2L)))
        val page1 = annotations.getAnnotationsForPage("s", 1).first()
        // Page 1 holds this single save plus the first stroke of the batch; the batch's second
        // stroke is on page 2.
        assertEquals(2, page1.size)
        // page1[0] is the stroke saved first, and its colour, size, type and bytes come back
        // unchanged.
        assertEquals(listOf(0xFF112233, 4.5f, "pen"), listOf(page1[0].brushColor, page1[0].brushSize, page1[0].brushType))
        assertArrayEquals(byteArrayOf(1, 2, 3), page1[0].strokeData)
        // The count spans all pages of the song: 2 strokes on page 1 plus 1 on page 2.
        assertEquals(3, annotations.getAnnotationCountForSong("s").first())

        annotations.deleteAnnotation(first)
        assertEquals(listOf(1L), annotations.getAnnotationsForPage("s", 1).first().map { it.brushColor })
        annotations.clearPageAnnotations("s", 1)
        assertEquals(emptyList<Any>(), annotations.getAnnotationsForPage("s", 1).first())
        // Clearing page 1 leaves page 2's stroke untouched, so the count drops to 1.
        assertEquals(1, annotations.getAnnotationCountForSong("s").first())
    }

    @Test fun eachRoleHoldsOnePartPerSong() = runBlocking {
        val parts = SongPartRepository(db.songPartDao())
        parts.insertPart("s", InstrumentRole.BASS, "content://parts/bass.pdf")
        parts.insertPart("s", InstrumentRole.DRUMS, "content://parts/drums.pdf")
        // A second part for the same role replaces the first (unique song and role).
        parts.insertPart("s", InstrumentRole.BASS, "content://parts/bass-v2.pdf")
        assertEquals("content://parts/bass-v2.pdf", parts.getPartForRole("s", InstrumentRole.BASS).first()!!.fileUri)
        // A set of two roles, so the BASS replacement did not add a third row.
        assertEquals(setOf("BASS", "DRUMS"), parts.getPartsForSong("s").first().map { it.instrumentRole }.toSet())

        parts.deletePartForRole("s", InstrumentRole.BASS)
        assertNull(parts.getPartForRole("s", InstrumentRole.BASS).first())
        // single() throws unless exactly one part, DRUMS, is left; deletePart removes it by its
        // row id.
        parts.deletePart(parts.getPartsForSong("s").first().single().id)
        assertEquals(emptyList<Any>(), parts.getPartsForSong("s").first())
    }
}
