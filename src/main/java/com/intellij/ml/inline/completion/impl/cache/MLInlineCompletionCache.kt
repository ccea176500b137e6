/*
 * Keeps recently generated completion proposals in two caches, one for raw proposals and one for
 * analyzed ones, and reuses them while the user keeps typing text that agrees with a cached
 * suggestion. A lookup takes the entries the cache reports as matching the key and keeps only
 * those whose stored prefix plus suggestion still starts with the current prefix. It then trims
 * the newly typed text off each suggestion. Clearing both caches is shared by invalidate and
 * dispose.
 */
package com.intellij.ml.inline.completion.impl.cache

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.openapi.Disposable
import kotlin.time.DurationUnit
import kotlin.time.toDuration

abstract class MLInlineCompletionCache : Disposable {

  companion object {
    /**
     * Both caches get the same limits: entries live for five minutes and 30 is passed as capacity.
     */
    private val CACHE_TTL = 5.toDuration(DurationUnit.MINUTES)
    private const val CACHE_CAPACITY = 30L
  }

  private val rawCache =
    LightweightEditorCache<RawMLCompletionProposal>(
      capacity = CACHE_CAPACITY,
      ttl = CACHE_TTL
    )
  private val analyzedCache =
    LightweightEditorCache<AnalyzedMLCompletionProposal>(
      capacity = CACHE_CAPACITY,
      ttl = CACHE_TTL
    )

  fun cacheRaw(key: LightweightCacheKey, proposal: RawMLCompletionProposal) {
    rawCache.put(key, proposal)
  }

  /*
    Returns elements sorted by length of prefix, suggestion lengths are not taken into account
   */
  fun getCachedRaw(key: LightweightCacheKey): List<RawMLCompletionProposal> =
    rawCache.getMatching(key)
      .filter { (otherKey, proposal) -> (otherKey.linePrefix + proposal.suggestion).startsWith(key.linePrefix) }
      .entries
      .sortedBy { it.key.linePrefix.length }
      .map { (otherKey, proposal) ->
        val cacheResultTrimmedPrefix = key.linePrefix.removePrefix(otherKey.linePrefix)
        // The trimmed text is what was typed since caching; for example, a cached prefix "val x"
        // with current prefix "val x =" gives " =".
        val trimmedProposal = proposal.trimPrefix(cacheResultTrimmedPrefix)
        // Wraps the trimmed proposal in a new one with cloned details, which then receives the
        // trimmed length.
        RawMLCompletionProposal(
          trimmedProposal.suggestion,
          trimmedProposal.score,
          trimmedProposal.details.clone(useActions = true)
        ).apply {
          // Stores how many typed characters were cut off, for example 2 for " =".
          details.set(MLCompletionProposalsDetails.CACHED_TRIMMED_PREFIX_LENGTH, cacheResultTrimmedPrefix.length)
        }
      }
      .filter { it.suggestion.isNotEmpty() }

  fun cacheAnalyzed(key: LightweightCacheKey, proposal: AnalyzedMLCompletionProposal) {
    analyzedCache.put(key, proposal)
  }

  /**
   * An exact key hit wins. Otherwise the first matching entry with the same line suffix and a
   * non-empty trimmed result is returned, in the order getMatching yields them and without
   * sorting.
   */
  fun getAnalyzed(key: LightweightCacheKey): AnalyzedMLCompletionProposal? {
    analyzedCache.getExact(key)?.let { return it }
    for ((otherKey, proposal) in analyzedCache.getMatching(key)) {
      if ((otherKey.linePrefix + proposal.suggestion).startsWith(key.linePrefix) && key.lineSuffix == otherKey.lineSuffix) {
        val cacheResultTrimmedPrefix = key.linePrefix.removePrefix(otherKey.linePrefix)
        val result = proposal.trimPrefix(cacheResultTrimmedPrefix).takeIf { it.isEmpty().not() }
        if (result != null) {
          return result
        }
      }
    }
    return null
  }

  fun invalidate() {
    rawCache.clear()
    analyzedCache.clear()
  }

  // A proposal counts as empty when every symbol of its suggestion is already matched
  private fun AnalyzedMLCompletionProposal.isEmpty(): Boolean {
    if (suggestion.isEmpty()) return true
    // A missing MATCHED_SYMBOLS_INDICES entry counts as zero matches, so suggestion "abc" is empty
    // only with three or more indices.
    val matchedChars = details.get(MLCompletionProposalsDetails.MATCHED_SYMBOLS_INDICES)?.size ?: 0
    return suggestion.length <= matchedChars
  }

  override fun dispose() = invalidate()
}
