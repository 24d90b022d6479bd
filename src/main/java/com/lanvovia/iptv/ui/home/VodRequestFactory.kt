/*
 * Bundles VOD list, search text, sort mode and limit into a request.
 */
package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.model.VodStream

fun makeVodRequest(
    list: List<VodStream>,
    search: String,
    sort: SortMode,
    limit: Int
): HomeViewModel.ListReq<VodStream> =
    HomeViewModel.ListReq(list, search, sort, limit)
