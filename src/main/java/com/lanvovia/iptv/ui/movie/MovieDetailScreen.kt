/*
 * Draws the movie detail page from MovieDetailViewModel's state and sends every action back to it
 * or to the caller's callbacks. MovieDetailScreen shows one of three bodies inside DetailFrame: a
 * spinner, an error with Retry, or the details. The details body combines Poster, DetailTitle,
 * FavoriteButton and DownloadControls, then a row of PosterCards whose clicks go straight to
 * onPlay. The smaller composables are internal so other detail screens can build the same layout.
 */
package com.lanvovia.iptv.ui.movie

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import androidx.hilt.navigation.compose.hiltViewModel
import coil.imageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.lanvovia.iptv.data.db.DownloadEntity
import com.lanvovia.iptv.data.db.DownloadStatus
import com.lanvovia.iptv.data.repo.UserFacingErrors
import com.lanvovia.iptv.ui.components.GhostButton
import com.lanvovia.iptv.ui.components.PrimaryButton
import com.lanvovia.iptv.ui.components.focusBoost
import com.lanvovia.iptv.ui.theme.Lt
import com.lanvovia.iptv.ui.theme.LtShape
import com.lanvovia.iptv.ui.theme.LtSpace

/** Movie detail: info, Play, favourite, download controls and movies of the same category. */
@Composable
fun MovieDetailScreen(
    onBack: () -> Unit,
    onPlay: (id: Int, name: String) -> Unit,
    viewModel: MovieDetailViewModel = hiltViewModel(),
) {
    val ui by viewModel.ui.collectAsState()
    val info = ui.info?.info
    // Until vod info loads, or if it has no name, the title is the name passed in navigation.
    val title = info?.name ?: ui.name
    // Remembered across recompositions so the effect below can move focus to Play once the details
    // appear.
    val playFocus = remember { FocusRequester() }
    DetailFrame(onBack) {
        when {
            // While loading only the spinner shows; Back stays usable because DetailFrame draws it
            // before this content.
            ui.loading -> CircularProgressIndicator(color = Lt.purple)
            // Retry calls load, which clears the error and sets loading again, so the spinner
            // replaces this branch.
            ui.error != null -> ErrorRetry(ui.error.orEmpty(), viewModel::load)
            else -> {
                Row(horizontalArrangement = Arrangement.spacedBy(LtSpace.xl)) {
                    Poster(info?.movie_image, title, Modifier.size(160.dp, 240.dp))
                    Column(verticalArrangement = Arrangement.spacedBy(LtSpace.md)) {
                        // DetailTitle drops null or blank meta entries; take(4) keeps the year, so
                        // "2019-05-01" becomes "2019".
                        DetailTitle(title, listOf(info?.releasedate?.take(4), info?.genre, info?.duration, info?.rating), info?.plot)
                        Row(horizontalArrangement = Arrangement.spacedBy(LtSpace.md)) {
                            // Plays this movie by its navigation id under the shown title, which
                            // may be the loaded name rather than the one passed in.
                            PrimaryButton("Play", Icons.Filled.PlayArrow, Modifier.focusRequester(playFocus)) { onPlay(ui.id, title) }
                            FavoriteButton(ui.isFavorite, viewModel::toggleFavorite)
                        }
                        DownloadControls(ui.download, viewModel::download, viewModel::pause, viewModel::resume, viewModel::cancel)
                    }
                }
                // Runs each time the details branch enters composition, including after a Retry;
                // runCatching absorbs the exception requestFocus throws if Play isn't attached
                // yet.
                LaunchedEffect(Unit) { runCatching { playFocus.requestFocus() } }
                if (ui.recommendations.isNotEmpty()) {
                    SectionTitle("More like this")
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(LtSpace.md)) {
                        // Item keys must be unique, so each stream_id may appear once; a click
                        // plays the recommendation directly instead of opening its detail page.
                        items(ui.recommendations, key = { it.stream_id }) { rec ->
                            PosterCard(rec.stream_icon, rec.name) { onPlay(rec.stream_id, rec.name) }
                        }
                    }
                }
            }
        }
    }
}

/** Full-screen backdrop, Back on top, then the scrolling content. Shared by the series screen. */
@Composable
internal fun DetailFrame(onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Back sits inside the scrolling column, so it scrolls away with long content rather than
    // staying pinned.
    Box(Modifier.fillMaxSize().background(Lt.gradientScreen)) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(LtSpace.screenWide),
            verticalArrangement = Arrangement.spacedBy(LtSpace.lg),
        ) {
            GhostButton("Back", Icons.AutoMirrored.Filled.ArrowBack, onClick = onBack)
            content()
        }
    }
}

/**
 * Emits its texts into the caller's column; any part that is null or blank is simply not drawn.
 */
@Composable
internal fun DetailTitle(title: String, meta: List<String?>, plot: String?) {
    Text(title, color = Lt.textHigh, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
    // For example ["2019", null, "1h 52m", ""] gives "2019 · 1h 52m"; when every entry is null or
    // blank the line is empty and skipped.
    val line = meta.filterNot { it.isNullOrBlank() }.joinToString(" · ")
    if (line.isNotEmpty()) Text(line, color = Lt.textMid)
    if (!plot.isNullOrBlank()) Text(plot, color = Lt.textMid, maxLines = 5, overflow = TextOverflow.Ellipsis)
}

@Composable
internal fun SectionTitle(text: String) =
    Text(text, color = Lt.textHigh, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)

/**
 * Label and icon both follow isFavorite, so the button describes what a press will do.
 */
@Composable
internal fun FavoriteButton(isFavorite: Boolean, onToggle: () -> Unit) = GhostButton(
    if (isFavorite) "Remove from favorites" else "Add to favorites",
    if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
    onClick = onToggle,
)

/**
 * A null onRetry leaves just the message.
 */
@Composable
internal fun ErrorRetry(message: String, onRetry: (() -> Unit)?) {
    Text(message, color = Lt.danger)
    onRetry?.let { PrimaryButton("Retry", Icons.Filled.Refresh, onClick = it) }
}

/** A download's state with the actions that state allows; no row yet offers Download. */
@Composable
internal fun DownloadControls(
    d: DownloadEntity?,
    onDownload: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onCancel: () -> Unit,
) {
    // Integer percentage with a leading space so it appends to the status word: 250 of 1000 bytes
    // gives " 25%", shown as "Paused 25%". No download, or a total of 0 or less, gives an empty
    // string and never divides by zero.
    val percent = d?.takeIf { it.total_bytes > 0 }?.let { " ${it.downloaded_bytes * 100 / it.total_bytes}%" }.orEmpty()
    Row(horizontalArrangement = Arrangement.spacedBy(LtSpace.sm), verticalAlignment = Alignment.CenterVertically) {
        when (d?.status) {
            // A null status means there is no download row for this movie, so starting one is the
            // only action.
            null -> GhostButton("Download", Icons.Filled.Download, onClick = onDownload)
            DownloadStatus.COMPLETED -> {
                Text("Downloaded", color = Lt.purpleHi)
                GhostButton("Delete download", Icons.Filled.Delete, onClick = onCancel)
            }
            DownloadStatus.PAUSED -> {
                Text("Paused$percent", color = Lt.textMid)
                GhostButton("Resume", Icons.Filled.PlayArrow, onClick = onResume)
                GhostButton("Cancel", Icons.Filled.Close, onClick = onCancel)
            }
            DownloadStatus.FAILED -> {
                Text(UserFacingErrors.fromDownloadError(d.error), color = Lt.danger)
                // Retry resumes the existing download instead of starting a new one through
                // onDownload.
                GhostButton("Retry", Icons.Filled.Refresh, onClick = onResume)
                GhostButton("Cancel", Icons.Filled.Close, onClick = onCancel)
            }
            else -> {
                Text(if (d.status == DownloadStatus.QUEUED) "Queued" else "Downloading$percent", color = Lt.textMid)
                GhostButton("Pause", Icons.Filled.Pause, onClick = onPause)
                GhostButton("Cancel", Icons.Filled.Close, onClick = onCancel)
            }
        }
    }
}

/** A recommendation: poster and name, focusable and clickable. */
@Composable
internal fun PosterCard(image: String?, name: String, onClick: () -> Unit) {
    // The fixed 120 dp width matches the poster, so every card in the row has the same size; long
    // names wrap to two lines and then ellipsize.
    Column(
        Modifier.width(120.dp).clip(LtShape.card).focusBoost(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(LtSpace.xs),
    ) {
        Poster(image, name, Modifier.size(120.dp, 180.dp))
        Text(name, color = Lt.textHigh, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/** The image at [url] through Coil, or the title's initial while there is none. */
@Composable
internal fun Poster(url: String?, title: String, modifier: Modifier) {
    val context = LocalContext.current
    // Starts as null and reruns whenever url changes; Coil fetches the image off the composition,
    // and the result is converted to an ImageBitmap and published as the state's value.
    val bitmap by produceState<ImageBitmap?>(null, url) {
        if (!url.isNullOrBlank()) value = runCatching {
            // allowHardware(false) asks Coil for a software bitmap rather than a hardware one. A
            // failed request, a non-success result or any thrown error ends as null.
            val request = ImageRequest.Builder(context).data(url).allowHardware(false).build()
            (context.imageLoader.execute(request) as? SuccessResult)?.drawable?.toBitmap()?.asImageBitmap()
        }.getOrNull()
    }
    Box(modifier.clip(LtShape.card).background(Lt.bgCard), contentAlignment = Alignment.Center) {
        // Shows the cropped image once loaded; otherwise the title's first letter upper-cased, or
        // nothing for an empty title.
        bitmap?.let { Image(it, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize()) }
            ?: Text(title.take(1).uppercase(), color = Lt.textLow, style = MaterialTheme.typography.headlineLarge)
    }
}
