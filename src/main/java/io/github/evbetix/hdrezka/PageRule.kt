package io.github.evbetix.hdrezka

/** One page-preparation rule. */
data class PageRule(
    /** Pattern selecting the pages this rule applies to. */
    val match: Regex,
    /** CSS selectors of the elements to keep. */
    val keep: List<String>,
    /** Optional selector of the element to focus. */
    val focus: String? = null,
)
