package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.model.SeriesItem

/** Snapshot the series inputs as a list-computation request. */
internal fun seriesListRequest(
    series: List<SeriesItem>,
    search: String,
    sort: SortMode,
    limit: Int,
) = HomeViewModel.ListReq(series, search, sort, limit)
