/*
 * Names the studio's two editing modes, chord and tab.
 */
package com.norvetra.ui.screens.studio

enum class EditMode { CHORD, TAB }
