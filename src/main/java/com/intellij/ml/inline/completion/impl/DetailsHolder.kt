package com.intellij.ml.inline.completion.impl

import java.util.concurrent.ConcurrentHashMap

/**
 * Typed details of a proposal. Keys are compared by identity.
 */
class DetailsHolder private constructor(private val values: ConcurrentHashMap<Key<*>, Any>) {
  /**
   * The map is private, so values enter only through set or clone.
   */
  constructor() : this(ConcurrentHashMap())

  /**
   * [restoreOnRetype] tells whether the detail survives when a cached proposal is reused after typing.
   */
  class Key<T>(val restoreOnRetype: Boolean)

  /**
   * The cast holds because each value was stored through set with the same typed key.
   */
  @Suppress("UNCHECKED_CAST")
  operator fun <T> get(key: Key<T>): T? = values[key] as T?

  /** Setting null removes the detail. */
  operator fun <T> set(key: Key<T>, value: T?) {
    // ConcurrentHashMap rejects null values, so null means removal.
    if (value == null) values.remove(key) else values[key] = value
  }

  /**
   * With [useActions] only the details restored on retype are copied.
   */
  fun clone(useActions: Boolean = false): DetailsHolder =
    DetailsHolder(values.filterTo(ConcurrentHashMap()) { !useActions || it.key.restoreOnRetype })
}
