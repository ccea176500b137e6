// Stand-in for the IntelliJ Platform host: threading contracts and their checks.
package com.intellij.util.concurrency

import com.intellij.util.application

object ThreadingAssertions {
  @JvmStatic
  fun assertReadAccess() = check(application.isReadAccessAllowed) { "Read access is allowed only inside a read action" }
}
