/*
 * Runs VOD filtering on Dispatchers.Default; the caller suspends until the trimmed list returns.
 */
package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.model.VodStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadVisibleVod(req: HomeViewModel.ListReq<VodStream>): List<VodStream> = withContext(Dispatchers.Default) {
    filterVodItems(req)
}
