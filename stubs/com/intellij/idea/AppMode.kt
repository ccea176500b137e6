// Stand-in for the IntelliJ Platform host: the mode the IDE was started in.
package com.intellij.idea

object AppMode {
  /** True when the IDE runs as the host of remote development (system property `idea.remote.dev.host`). */
  @JvmStatic fun isRemoteDevHost(): Boolean = System.getProperty("idea.remote.dev.host").toBoolean()
}
