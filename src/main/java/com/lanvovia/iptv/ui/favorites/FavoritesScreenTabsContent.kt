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
  stateDelegate: State<FavoritesUiState>,
) {
  // The "all" count sums the three lists, so 3 live, 2 movies and 1 series show 6. The remembered
  // setter keeps one callback instance across recompositions.
  FavoriteTabs(
    selectedTab.value,
    mapOf<String, Int>(
      Pair<String, Int>("all", stateDelegate.value.live.size + stateDelegate.value.movies.size + stateDelegate.value.series.size),
      Pair<String, Int>("live", stateDelegate.value.live.size),
      Pair<String, Int>("movie", stateDelegate.value.movies.size),
      Pair<String, Int>("series", stateDelegate.value.series.size),
    ),
    firstFocusRequester,
    leftFocusRequester,
    remember { { it: String -> selectedTab.value = it } },
  )
}
