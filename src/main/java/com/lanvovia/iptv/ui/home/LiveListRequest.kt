package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.model.LiveStream

/** Builds a live-list request; live lists always use name order. */
internal fun liveListRequest(list: List<LiveStream>, search: String, limit: Int) =
    HomeViewModel.ListReq(list, search, SortMode.NAME, limit)
