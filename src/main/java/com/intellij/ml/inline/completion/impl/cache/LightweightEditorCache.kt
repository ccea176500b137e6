package com.intellij.ml.inline.completion.impl.cache

import kotlin.time.Duration

/**
 * The cache where the key holds hashes of the document outside the current line
 * together with the current line's text around the caret and the file path
 */
class LightweightEditorCache<V : Any>(capacity: Long, ttl: Duration) {
  /**
   * The ttl is truncated to whole minutes, so 90 seconds gives 1 minute.
   */
  private val cache = Caching.default<LightweightCacheKey, V>(capacity, ttl.inWholeMinutes)

  fun getExact(key: LightweightCacheKey): V? = cache.getIfPresent(key)

  /**
   * Scans every entry and returns each stored key that the query key extends.
   */
  fun getMatching(key: LightweightCacheKey): Map<LightweightCacheKey, V> = cache.asMap().filter { key.matches(it.key) }

  fun put(key: LightweightCacheKey, value: V) = cache.put(key, value)

  fun clear() = cache.invalidateAll()
}
