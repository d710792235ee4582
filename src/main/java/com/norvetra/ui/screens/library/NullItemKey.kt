package com.norvetra.ui.screens.library

/** Yields null for every item. */
internal object NullItemKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item maps to null.
     */
    override fun invoke(it: Any?): Nothing? = null
}
