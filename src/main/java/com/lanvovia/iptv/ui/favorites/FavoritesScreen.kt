package com.lanvovia.iptv.ui.favorites

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import com.lanvovia.iptv.data.db.FavoriteEntity
import com.lanvovia.iptv.ui.components.GhostButton
import com.lanvovia.iptv.ui.components.PrimaryButton
import com.lanvovia.iptv.ui.theme.Lt
import com.lanvovia.iptv.ui.theme.LtShape
import com.lanvovia.iptv.ui.theme.LtSpace

private val TAB_LABELS = mapOf("all" to "All", "live" to "Live", "movie" to "Movies", "series" to "Series")

/** Favourites of the active playlist by tab; Play hands the item to [onPlay] by its type, Remove drops it. */
@Composable
fun FavoritesScreen(
    viewModel: FavoritesViewModel,
    onPlay: (String, Int, String) -> Unit,
    firstFocusRequester: FocusRequester = remember { FocusRequester() },
    leftFocusRequester: FocusRequester = FocusRequester.Default,
) {
    val collectedState = viewModel.state.collectAsState()
    val selectedTab = remember { mutableStateOf("all") }
    val state = collectedState.value
    // The live, movie and series lists each remove through their own helper.
    val lists = listOf(
        Triple("live", state.live) { f: FavoriteEntity -> FavoritesScreenRemoveLiveFavorite(viewModel, f) },
        Triple("movie", state.movies) { f: FavoriteEntity -> FavoritesScreenRemoveMovieFavorite(viewModel, f) },
        Triple("series", state.series) { f: FavoriteEntity -> FavoritesScreenRemoveSeriesFavorite(viewModel, f) },
    ).filter { selectedTab.value == "all" || selectedTab.value == it.first }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(LtSpace.sm)) {
        item { FavoritesScreenTabsContent(selectedTab, firstFocusRequester, leftFocusRequester, collectedState) }
        if (lists.all { it.second.isEmpty() }) item { Text("No favorites yet.", color = Lt.textMid) }
        lists.forEach { (type, favorites, remove) ->
            items(favorites, contentType = FavoriteContentTypeDefault) { fav ->
                Row(
                    Modifier.fillMaxWidth().background(Lt.bgCard, LtShape.card).padding(LtSpace.md),
                    horizontalArrangement = Arrangement.spacedBy(LtSpace.md),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(fav.name, color = Lt.textHigh, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    Text(TAB_LABELS[type].orEmpty(), color = Lt.textLow)
                    PrimaryButton("Play", Icons.Filled.PlayArrow) { FavoritePlayClick(onPlay, type, fav) }
                    GhostButton("Remove", Icons.Filled.Delete) { FavoriteRemoveClick(remove, fav) }
                }
            }
        }
    }
}

/** One tab per key of [counts] ("all", "live", "movie", "series") with its count; the selected one is filled. */
@Composable
fun FavoriteTabs(
    selected: String,
    counts: Map<String, Int>,
    firstFocusRequester: FocusRequester,
    leftFocusRequester: FocusRequester,
    onSelect: (String) -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(LtSpace.sm)) {
        counts.entries.forEachIndexed { i, (id, count) ->
            val label = "${TAB_LABELS[id] ?: id} ($count)"
            val modifier = if (i == 0) {
                Modifier.focusRequester(firstFocusRequester).focusProperties { left = leftFocusRequester }
            } else Modifier
            if (id == selected) PrimaryButton(label, modifier = modifier) { onSelect(id) }
            else GhostButton(label, modifier = modifier) { onSelect(id) }
        }
    }
}
