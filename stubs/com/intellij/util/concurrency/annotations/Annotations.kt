// Stand-in for the IntelliJ Platform host: threading contract markers.
package com.intellij.util.concurrency.annotations

annotation class RequiresEdt

annotation class RequiresReadLock
