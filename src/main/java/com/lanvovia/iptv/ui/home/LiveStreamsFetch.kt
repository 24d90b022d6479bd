/*
 * Fetches live streams from the repository using the account's server and credentials, optionally
 * narrowed to one category.
 */
package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.model.LiveStream
import com.lanvovia.iptv.data.repo.Account

internal class LiveStreamsFetch(
    private val model: HomeViewModel,
    private val account: Account,
) {
    suspend operator fun invoke(categoryId: String?): List<LiveStream> {
        return model.repo.liveStreams(account.server, account.username, account.password, categoryId)
    }
}
