/*
 * Builds the favorites tab row from the collected UI state by counting the live, movie and series
 * lists. Taps flow back through a lambda that writes the chosen key into selectedTab.
 */
package com.lanvovia.iptv.ui.favorites

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

// Tab row item: per-tab favorite counts, with the selection written back to selectedTab.
@Composable
internal fun LazyItemScope.FavoritesScreenTabsContent(
  selectedTab: MutableState<String>,
  firstFocusRequester: FocusRequester,
  leftFocusRequester: FocusRequester,
  collectedState: State<FavoritesUiState>,
) {
  // "all" sums the three lists, so 3 live, 2 movies and 1 series show 6. The setter is remembered
  // so recompositions reuse one instance.
  FavoriteTabs(
    selectedTab.value,
    mapOf(
      "all" to collectedState.value.live.size + collectedState.value.movies.size + collectedState.value.series.size,
      "live" to collectedState.value.live.size,
      "movie" to collectedState.value.movies.size,
      "series" to collectedState.value.series.size,
    ),
    firstFocusRequester,
    leftFocusRequester,
    remember { { it: String -> selectedTab.value = it } },
  )
}
