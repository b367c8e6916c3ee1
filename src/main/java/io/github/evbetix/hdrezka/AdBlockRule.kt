package io.github.evbetix.hdrezka

/** Ad-blocking bundle for the site. */
data class AdBlockRule(
    val blockHosts: List<String>,
    val blockUrlPatterns: List<Regex>,
    val hideSelectors: List<String>,
    val playerStrategy: String,
)
