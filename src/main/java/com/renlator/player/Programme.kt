package com.renlator.player

/** One guide entry; start and stop are epoch ms. */
data class Programme(
    val title: String,
    val start: Long,
    val stop: Long,
    val desc: String? = null,
    val categories: List<String> = emptyList(),
    val actors: List<String> = emptyList(),
    val director: String? = null,
    val image: String? = null,
)

/** Guide state of one channel: LOADING until the guide has landed, then READY (or NONE without a guide). */
enum class GuideState { LOADING, READY, NONE }
