// Stand-in for the IntelliJ Platform host (UAST): a set of classes checked by exact membership.
package org.jetbrains.uast.util

interface ClassSet<out T> {
  fun contains(element: Class<out @UnsafeVariance T>?): Boolean
}

private class ClassSetImpl<out T>(private val classes: Set<Class<out T>>) : ClassSet<T> {
  override fun contains(element: Class<out @UnsafeVariance T>?): Boolean = element in classes
}

fun <T> classSetOf(vararg classes: Class<out T>): ClassSet<T> = ClassSetImpl(classes.toSet())
