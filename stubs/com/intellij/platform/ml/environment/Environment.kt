// Stand-in for the IntelliJ Platform host: the instances of tiers that an ML call sees.
package com.intellij.platform.ml.environment

import com.intellij.platform.ml.Tier

class Environment(private val instances: Map<Tier<*>, Any>) {
  @Suppress("UNCHECKED_CAST")
  operator fun <T : Any> get(tier: Tier<T>): T = instances[tier] as T? ?: throw NoSuchElementException("No instance of $tier")

  companion object {
    fun of(vararg instances: Pair<Tier<*>, Any>): Environment = Environment(mapOf(*instances))
  }
}
