/*
 * Shows one series. SeriesScreen ties the route to a Hilt view model, and SeriesDetailScreen
 * renders that model's ui flow as a spinner, an error with an optional Retry, or the detail body.
 * The body reads the episodes map, keyed by season string, to lay out the season buttons and the
 * rows of the chosen season, then ends with a row of recommendations. Every action goes to the
 * view model or to the caller's callbacks: picking a season, favourite, downloads, and opening an
 * episode or another series.
 */
package com.lanvovia.iptv.ui.series

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.lanvovia.iptv.data.db.DownloadEntity
import com.lanvovia.iptv.data.model.Episode
import com.lanvovia.iptv.ui.components.GhostButton
import com.lanvovia.iptv.ui.components.PrimaryButton
import com.lanvovia.iptv.ui.components.focusBoost
import com.lanvovia.iptv.ui.movie.DetailFrame
import com.lanvovia.iptv.ui.movie.DetailTitle
import com.lanvovia.iptv.ui.movie.DownloadControls
import com.lanvovia.iptv.ui.movie.ErrorRetry
import com.lanvovia.iptv.ui.movie.FavoriteButton
import com.lanvovia.iptv.ui.movie.Poster
import com.lanvovia.iptv.ui.movie.PosterCard
import com.lanvovia.iptv.ui.movie.SectionTitle
import com.lanvovia.iptv.ui.theme.Lt
import com.lanvovia.iptv.ui.theme.LtShape
import com.lanvovia.iptv.ui.theme.LtSpace

/** The `series/{id}/{name}` route: the detail screen over this entry's own view model. */
@Composable
fun SeriesScreen(
    onBack: () -> Unit,
    onPickEpisode: (id: String, ext: String, name: String) -> Unit,
    onOpenSeries: (id: Int, name: String) -> Unit,
) = SeriesDetailScreen(hiltViewModel(), onBack, onPickEpisode, onOpenSeries)

/** Series detail: cover, favourite, seasons in numeric order, the season's episodes, recommendations. */
@Composable
fun SeriesDetailScreen(
    viewModel: SeriesDetailViewModel,
    onBack: () -> Unit,
    onEpisodeClick: (id: String, ext: String, title: String) -> Unit,
    onOpenSeries: (sid: Int, title: String) -> Unit,
) {
    val ui by viewModel.ui.collectAsState()
    val info = ui.info?.info
    // Falls back to ui.seriesName while info is missing or has no name.
    val title = info?.name ?: ui.seriesName
    DetailFrame(onBack) {
        when {
            ui.loading -> CircularProgressIndicator(color = Lt.purple)
            // A missing id cannot load, so only a real id offers Retry.
            ui.error != null -> ErrorRetry(ui.error.orEmpty(), viewModel::load.takeIf { ui.seriesId > 0 })
            else -> {
                Row(horizontalArrangement = Arrangement.spacedBy(LtSpace.xl)) {
                    Poster(info?.cover, title, Modifier.size(160.dp, 240.dp))
                    Column(verticalArrangement = Arrangement.spacedBy(LtSpace.md)) {
                        // take(4) keeps the first four characters, which are the year when the
                        // date string starts with it.
                        DetailTitle(title, listOf(info?.releaseDate?.take(4), info?.genre, info?.rating), info?.plot)
                        FavoriteButton(ui.isFavorite, viewModel::toggleFavorite)
                    }
                }
                // A missing episodes map shows no season buttons and no episodes instead of
                // failing.
                val episodes = ui.info?.episodes.orEmpty()
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(LtSpace.sm)) {
                    // Numeric order: keys "1", "2", "10" stay in that order rather than the string
                    // order 1, 10, 2. A non-numeric key sorts as 0, ahead of the numbered seasons.
                    episodes.keys.sortedBy { it.toIntOrNull() ?: 0 }.forEach { season ->
                        if (season == ui.selectedSeason) PrimaryButton("Season $season") { viewModel.selectSeason(season) }
                        else GhostButton("Season $season") { viewModel.selectSeason(season) }
                    }
                }
                // A selectedSeason that is not a key of the map lists nothing. Each row looks up
                // its download by episode id and gets null when there is none.
                episodes[ui.selectedSeason].orEmpty().forEach { ep ->
                    EpisodeRow(ep, ui.downloads[ep.id], viewModel, onEpisodeClick)
                }
                // With no recommendations, neither the title nor the row is drawn.
                if (ui.recommendations.isNotEmpty()) {
                    SectionTitle("You may also like")
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(LtSpace.md)) {
                        // LazyRow requires unique keys, so the list must never repeat a series_id.
                        items(ui.recommendations, key = { it.series_id }) { rec ->
                            PosterCard(rec.cover, rec.name) { onOpenSeries(rec.series_id, rec.name) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * One card per episode: the left column opens it, and the right side holds the download controls
 * wired to this episode.
 */
@Composable
private fun EpisodeRow(
    ep: Episode,
    download: DownloadEntity?,
    viewModel: SeriesDetailViewModel,
    onEpisodeClick: (id: String, ext: String, title: String) -> Unit,
) {
    // A null or blank title becomes "Episode 3" for episode_num 3, so that row reads "3. Episode
    // 3".
    val name = ep.title?.takeIf { it.isNotBlank() } ?: "Episode ${ep.episode_num}"
    Row(
        Modifier.fillMaxWidth().clip(LtShape.card).background(Lt.bgCard).padding(LtSpace.md),
        horizontalArrangement = Arrangement.spacedBy(LtSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            Modifier.weight(1f).clip(LtShape.card).focusBoost(scale = 1.02f) {
                // An episode with no id does nothing when clicked; a missing container extension
                // is passed on as "mp4".
                ep.id?.let { onEpisodeClick(it, ep.container_extension ?: "mp4", name) }
            }.padding(LtSpace.sm),
        ) {
            Text("${ep.episode_num}. $name", color = Lt.textHigh, fontWeight = FontWeight.SemiBold)
            // The duration line appears only when the value is non-blank.
            ep.info?.duration?.takeIf { it.isNotBlank() }?.let { Text(it, color = Lt.textLow) }
        }
        // Every action passes the whole episode. Which controls show depends on download, which is
        // null when ui.downloads has nothing for this id.
        DownloadControls(
            download,
            onDownload = { viewModel.downloadEpisode(ep) },
            onPause = { viewModel.pauseEpisode(ep) },
            onResume = { viewModel.resumeEpisode(ep) },
            onCancel = { viewModel.cancelEpisode(ep) },
        )
    }
}
