/*
 * Builds a Caffeine cache that holds at most total entries and evicts any entry not read or
 * written for the given number of minutes.
 */
package com.intellij.ml.inline.completion.impl.cache

import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine
import java.util.concurrent.TimeUnit

object Caching {
  fun <K : Any, V : Any> default(total: Long = 100L, minutes: Long = 5L): Cache<K, V> {
    return Caffeine.newBuilder().maximumSize(total).expireAfterAccess(minutes, TimeUnit.MINUTES).build()
  }
}
