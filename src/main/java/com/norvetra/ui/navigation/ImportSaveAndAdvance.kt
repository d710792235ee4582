/*
 * Saves the current import through the application's gfr and song repositories, then advances the
 * view model's queue. When the queue has nothing left, navigation returns to the library.
 */
package com.norvetra.ui.navigation

import androidx.navigation.NavHostController
import com.norvetra.NorveTraApplication
import com.norvetra.ui.screens.import_.ImportViewModel

class ImportSaveAndAdvance(
    private val importViewModel: ImportViewModel,
    private val app: NorveTraApplication,
    private val navController: NavHostController
) {
    suspend fun saveAndAdvance() {
        importViewModel.saveImport(app.gfrRepository, app.songRepository)
        val hasMore = importViewModel.advanceQueue()
        // With inclusive false the library entry stays and only the screens above it are popped.
        if (!hasMore) navController.popBackStack(Screen.Library.route, inclusive = false)
    }
}
