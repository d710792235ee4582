/*
 * Runs the first-start walkthrough: a horizontal pager over three fixed pages, a Skip button, an
 * optional banner image and one main button. Whether the pager is on its last page decides the
 * rest of the screen. On earlier pages, Skip is shown and the main button animates to the next
 * page. On the last page, Skip disappears and the button, now labelled Get started, calls
 * markComplete on the view model. Both Skip and Get started end up in that same markComplete call.
 */
package com.norvetra

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.norvetra.ui.screens.onboarding.OnboardingPage
import com.norvetra.ui.screens.onboarding.OnboardingViewModel
import kotlinx.coroutines.launch

/**
 * The pager's page count and the last-page test both come from this list's size, so adding or
 * removing a page needs no other change here.
 */
private val onboardingPages = listOf(
    OnboardingPage(Icons.Default.LibraryMusic, R.string.onboarding_title_1, R.string.onboarding_body_1),
    OnboardingPage(Icons.AutoMirrored.Filled.QueueMusic, R.string.onboarding_title_2, R.string.onboarding_body_2),
    OnboardingPage(Icons.Default.Groups, R.string.onboarding_title_3, R.string.onboarding_body_3),
)

/**
 * The first-start pages. Skip and Get started mark onboarding complete; [mergeAssetName] names a
 * PNG in the app's assets shown above the pages when given.
 */
@Composable
fun OnboardingNavHost(viewModel: OnboardingViewModel, mergeAssetName: String?) {
    val context = LocalContext.current
    // Keyed on the asset name, so the PNG is opened and decoded once per name rather than on every
    // recomposition. A null name gives no image. A name with no matching asset file makes open
    // throw.
    val mergeImage = remember(mergeAssetName) {
        mergeAssetName?.let { name -> context.assets.open("$name.png").use { BitmapFactory.decodeStream(it).asImageBitmap() } }
    }
    val pagerState = rememberPagerState { onboardingPages.size }
    val scope = rememberCoroutineScope()
    // Recomputed on each recomposition from the pager's current page. With three pages, it is true
    // only when currentPage is 2.
    val lastPage = pagerState.currentPage == onboardingPages.lastIndex

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize().systemBarsPadding().padding(24.dp)) {
            Row(Modifier.fillMaxWidth().height(48.dp), horizontalArrangement = Arrangement.End) {
                // The row keeps its 48 dp height even when Skip is hidden on the last page, so the
                // pager below does not shift upward.
                if (!lastPage) TextButton(onClick = viewModel::markComplete) { Text(stringResource(R.string.onboarding_skip)) }
            }
            mergeImage?.let {
                Image(it, contentDescription = null, modifier = Modifier.fillMaxWidth().height(120.dp), contentScale = ContentScale.Crop)
            }
            // weight(1f) gives the pager all the height left after the skip row, the optional 120
            // dp image and the button.
            HorizontalPager(pagerState, Modifier.weight(1f)) { index ->
                val page = onboardingPages[index]
                Column(
                    Modifier.fillMaxSize().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(page.icon, contentDescription = null, modifier = Modifier.size(96.dp), tint = MaterialTheme.colorScheme.primary)
                    Text(stringResource(page.titleRes), style = MaterialTheme.typography.headlineMedium, textAlign = TextAlign.Center)
                    Text(stringResource(page.bodyRes), style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
                }
            }
            // Moving forward runs in the composition's coroutine scope because animateScrollToPage
            // suspends. A tap on page 0 scrolls to page 1. lastPage flips, changing the label and
            // the action, once currentPage reaches the last index.
            Button(
                onClick = {
                    if (lastPage) viewModel.markComplete()
                    else scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(if (lastPage) R.string.onboarding_get_started else R.string.onboarding_next))
            }
        }
    }
}
