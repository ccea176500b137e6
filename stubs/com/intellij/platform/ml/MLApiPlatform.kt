// Stand-in for the IntelliJ Platform host: the ML API platform and its tiers.
package com.intellij.platform.ml

/** A kind of object an ML session works on (a proposal, a file, ...). */
abstract class Tier<T : Any> {
  open val name: String get() = javaClass.simpleName

  override fun toString(): String = name
}

/** The ML API platform: the tiers it knows. */
class MLApiPlatform(val tiers: List<Tier<*>>)
