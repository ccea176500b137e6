// Stand-in for the IntelliJ Platform host (UAST): a set of classes checked by exact membership.
package org.jetbrains.uast.util

interface ClassSet<out T> {
  fun contains(element: Class<out @UnsafeVariance T>?): Boolean
}

fun <T> classSetOf(vararg classes: Class<out T>): ClassSet<T> = object : ClassSet<T> {
  private val set = classes.toSet()
  override fun contains(element: Class<out T>?): Boolean = element in set
}
