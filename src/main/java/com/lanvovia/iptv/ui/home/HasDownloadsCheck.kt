/*
 * Reports whether the playlist key has at least one completed download, according to the download
 * DAO.
 */
package com.lanvovia.iptv.ui.home

internal class HasDownloadsCheck(
    private val model: HomeViewModel,
    private val playlistKey: String,
) {
    suspend operator fun invoke(): Boolean {
        val count = model.downloadDao.completedCount(playlistKey)
        return count > 0
    }
}
