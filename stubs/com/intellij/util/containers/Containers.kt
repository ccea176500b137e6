// Stand-in for the IntelliJ Platform host: collection helpers.
package com.intellij.util.containers

fun <T> MutableCollection<T>.addIfNotNull(element: T?) {
  if (element != null) add(element)
}

fun <T> List<T>?.nullize(): List<T>? = if (isNullOrEmpty()) null else this
