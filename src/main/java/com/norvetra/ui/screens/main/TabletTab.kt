package com.norvetra.ui.screens.main

/** The three top-level destinations of the tablet interface. */
private enum class TabletTab { LIBRARY, SETLISTS, SETTINGS }
