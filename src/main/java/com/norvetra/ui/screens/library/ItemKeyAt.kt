package com.norvetra.ui.screens.library

/** Maps an index to the key of the entry at that index in `items`. */
internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Index must lie within items, otherwise the list lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
