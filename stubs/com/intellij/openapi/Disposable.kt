// Stand-in for the IntelliJ Platform host: a resource released through Disposer.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
