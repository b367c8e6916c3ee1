package io.github.evbetix.hdrezka

/** Where the page keeps what "continue watching" needs: selectors and data attributes. */
data class ResumeRule(
    /** Selector of the element holding the content id ("dom:" prefix removed). */
    val contentIdSelector: String?,
    val translatorSelector: String?,
    val episodeSelector: String?,
    val videoSelector: String?,
    /** Attributes carrying the season, episode and translator ids. */
    val seasonAttribute: String?,
    val episodeAttribute: String?,
    val translatorAttribute: String?,
)
