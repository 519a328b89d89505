package com.renlator.player

/**
 * One lineup row. name, url, logo, group, epg id (tvg-id / epg_channel_id), stream id (Xtream
 * stream_id; null for playlist rows) and the provider's direct source, if any.
 */
data class Channel(
    val name: String,
    val url: String,
    val logo: String?,
    val group: String,
    val epgId: String?,
    val streamId: String?,
    val direct: String?,
) {
    val categoryName: String get() = group
    val streamIcon: String? get() = logo
    /** The provider's own category, without the "Playlist • " prefix the loader adds. */
    val groupRaw: String get() = group.substringAfter("\u2022 ", group)
    val streamUrls: List<String> get() = listOfNotNull(direct?.ifBlank { null })
    fun playUrl(): String = url
}
