/*
 * Keeps document snapshots in a list with a pointer to the current one. Push drops any redo
 * entries past the pointer, and undo and redo move the pointer and return the snapshot there.
 */
package com.norvetra.ui.screens.studio

import com.norvetra.data.format.GfrDocument

/**
 * Simple undo/redo stack for GfrDocument changes.
 * Keeps a limited number of snapshots.
 */
class UndoStack(private val maxSize: Int = 50) {
    private val history = mutableListOf<GfrDocument>()
    private var pointer = -1

    val canUndo: Boolean get() = pointer > 0
    val canRedo: Boolean get() = pointer < history.size - 1

    fun push(doc: GfrDocument) {
        // Remove future history if branching
        if (pointer < history.size - 1) {
            history.subList(pointer + 1, history.size).clear()
        }
        history.add(doc)
        // Past maxSize the oldest entry is dropped and the pointer stays put, so it still marks
        // the new last entry.
        if (history.size > maxSize) {
            history.removeAt(0)
        } else {
            pointer++
        }
    }

    fun undo(): GfrDocument? {
        return if (canUndo) {
            pointer--
            history[pointer]
        } else null
    }

    fun redo(): GfrDocument? {
        return if (canRedo) {
            pointer++
            history[pointer]
        } else null
    }

    fun current(): GfrDocument? {
        return if (pointer in history.indices) history[pointer] else null
    }
}
