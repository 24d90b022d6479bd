/*
 * Enumerates the nine home sections; each pairs a lowercase id with its capitalised display label.
 */
package com.lanvovia.iptv.ui.home

enum class Section(val id: String, val label: String) {
    HOME("home", "Home"),
    LIVE("live", "Live"),
    MOVIES("movies", "Movies"),
    SERIES("series", "Series"),
    SEARCH("search", "Search"),
    DOWNLOADS("downloads", "Downloads"),
    FAVORITES("favorites", "Favorites"),
    PROFILE("profile", "Profile"),
    SETTINGS("settings", "Settings")
}
