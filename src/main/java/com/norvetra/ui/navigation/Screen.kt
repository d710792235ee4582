/*
 * Lists navigation destinations as singleton objects, each holding its route string. A route with
 * a brace-wrapped segment such as {songId} is the pattern a destination is registered under. The
 * matching createRoute builds the concrete path to navigate to. Each pattern and its createRoute
 * must keep the same prefix and segment order, or the built path will not match its destination.
 */
package com.norvetra.ui.navigation

sealed class Screen(val route: String) {
    data object Login : Screen("login")
    data object BandSelector : Screen("band_selector")
    data object BandOnboarding : Screen("band_onboarding")
    data object BandSetup : Screen("band_setup")
    data object Library : Screen("library")
    /**
     * For example, createRoute("abc") yields "pdf_viewer/abc", which the "pdf_viewer/{songId}"
     * pattern matches with songId set to "abc".
     */
    data object PdfViewer : Screen("pdf_viewer/{songId}") {
        fun createRoute(songId: String) = "pdf_viewer/$songId"
    }
    data object GfrViewer : Screen("gfr_viewer/{songId}") {
        fun createRoute(songId: String) = "gfr_viewer/$songId"
    }
    data object ChordProViewer : Screen("chordpro_viewer/{songId}") {
        fun createRoute(songId: String) = "chordpro_viewer/$songId"
    }
    data object Studio : Screen("studio/{songId}") {
        fun createRoute(songId: String) = "studio/$songId"
    }

    /**
     * Performance and PulsePerformance both carry a setlist id as their single path argument.
     */
    data object Performance : Screen("performance/{setlistId}") {
        fun createRoute(setlistId: String) = "performance/$setlistId"
    }
    data object PulsePerformance : Screen("pulse_performance/{setlistId}") {
        fun createRoute(setlistId: String) = "pulse_performance/$setlistId"
    }
    data object SetlistList : Screen("setlist_list")
    data object SetlistEditor : Screen("setlist_editor/{setlistId}") {
        fun createRoute(setlistId: String) = "setlist_editor/$setlistId"
    }
    data object ImportReport : Screen("import_report")
    data object Settings : Screen("settings")
    data object PedalSettings : Screen("pedal_settings")
    data object RoleSettings : Screen("role_settings")
    data object SyncSettings : Screen("sync_settings")
    data object ServerSync : Screen("server_sync")
    data object Feedback : Screen("feedback")
}
