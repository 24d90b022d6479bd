/*
 * Filters a live request's list by name against its search text, then keeps at most limit items.
 */
package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.model.LiveStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The request's sort is ignored; a negative limit makes take throw.
 */
internal suspend fun HomeViewModel.ListReq<LiveStream>.liveListItems(): List<LiveStream> = withContext(Dispatchers.Default) { applyTextFilter(list, search) { it.name }.take(limit) }
