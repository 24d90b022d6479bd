package com.lanvovia.iptv

import androidx.compose.runtime.Composable
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import com.lanvovia.iptv.ui.series.SeriesDetailScreen
import com.lanvovia.iptv.ui.series.SeriesDetailViewModel
import java.net.URLEncoder

/** Encodes a route segment, so a "/" in a name cannot split the route; spaces become "+". */
fun appNavEnc(s: String): String = URLEncoder.encode(s, "UTF-8")

/** Series detail destination (Hilt view model). */
class SeriesDetailDestination(private val nav: NavHostController) {
    @Composable
    fun Content() {
        // Scoped to the current back-stack entry, so each pushed series route gets its own
        // instance.
        val vm = hiltViewModel<SeriesDetailViewModel>()
        // id, ext and title pass through appNavEnc before becoming route segments; sid is inserted
        // as-is.
        SeriesDetailScreen(
            viewModel = vm,
            onBack = { nav.popBackStack() },
            onEpisodeClick = { id, ext, title ->
                nav.navigate("episode/${appNavEnc(id)}/${appNavEnc(ext)}/${appNavEnc(title)}")
            },
            onOpenSeries = { sid, title ->
                nav.navigate("series/$sid/${appNavEnc(title)}")
            },
        )
    }
}
