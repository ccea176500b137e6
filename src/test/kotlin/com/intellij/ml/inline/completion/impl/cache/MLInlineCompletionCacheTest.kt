/*
 * Checks the plugin cache through a bare MLInlineCompletionCache subclass. Raw proposals are
 * served again with the typed-ahead part cut off, as long as something is left to type. Analyzed
 * proposals are also keyed by the text after the caret, and invalidate empties the cache. Keys
 * differ only in line prefix and suffix.
 */
package com.intellij.ml.inline.completion.impl.cache

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails.CACHED_TRIMMED_PREFIX_LENGTH
import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails.GENERATION_ID
import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails.MATCHED_SYMBOLS_INDICES
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class MLInlineCompletionCacheTest {
  private val cache = object : MLInlineCompletionCache() {}

  /**
   * Every key shares the same two numbers and file path, so only the text around the caret tells
   * lookups apart.
   */
  private fun key(linePrefix: String, lineSuffix: String = "") = LightweightCacheKey(1, 2, linePrefix, lineSuffix, "/A.java")

  @Test
  fun `a raw proposal is served trimmed as the user types ahead`() {
    val proposal = RawMLCompletionProposal("obar(1)", 0.7).apply {
      details[MATCHED_SYMBOLS_INDICES] = setOf(6)
      details[GENERATION_ID] = 42L
    }
    cache.cacheRaw(key("x = fo"), proposal)

    // Typing "ob" past "x = fo" matches the start of "obar(1)", so the served copy starts at
    // "ar(1)" and records the 2 trimmed characters.
    val served = cache.getCachedRaw(key("x = foob")).single()
    assertEquals("ar(1)", served.suggestion)
    assertEquals(2, served.details[CACHED_TRIMMED_PREFIX_LENGTH])
    assertEquals(42L, served.details[GENERATION_ID])
    // The generation id survives serving, but matched-symbol indices are absent from the served
    // copy.
    assertNull(served.details[MATCHED_SYMBOLS_INDICES])
    // "fa" departs from the suggestion, and "foobar(1)" has typed all of it; neither gets a
    // proposal.
    assertEquals(emptyList<RawMLCompletionProposal>(), cache.getCachedRaw(key("x = fa")))
    assertEquals(emptyList<RawMLCompletionProposal>(), cache.getCachedRaw(key("x = foobar(1)")))
  }

  @Test
  fun `an analyzed proposal is served while the text after the caret stays and something is left to type`() {
    cache.cacheAnalyzed(key("f(", ")"), AnalyzedMLCompletionProposal("a, b", 0.7, "").apply { details[MATCHED_SYMBOLS_INDICES] = setOf(3) })

    assertEquals(", b", cache.getAnalyzed(key("f(a", ")"))?.suggestion)
    // A changed text after the caret, ");" instead of ")", misses the cached analyzed proposal.
    assertNull(cache.getAnalyzed(key("f(a", ");")))
    // The test expects no proposal for the prefix "f(a, ".
    assertNull(cache.getAnalyzed(key("f(a, ", ")")))
    cache.invalidate()
    assertNull(cache.getAnalyzed(key("f(a", ")")))
  }
}
