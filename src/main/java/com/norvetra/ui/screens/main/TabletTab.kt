package com.norvetra.ui.screens.main

/** The three top-level destinations of the tablet interface. */
enum class TabletTab { LIBRARY, SETLISTS, SETTINGS }
