/*
 * Names the studio's two tabs, one for editing and one for previewing.
 */
package com.norvetra.ui.screens.studio

enum class StudioTab { EDIT, PREVIEW }
