// Stand-in for the IntelliJ Platform host: the IDE log, written through java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

abstract class Logger {
  abstract val isDebugEnabled: Boolean
  abstract fun debug(message: String)
  abstract fun info(message: String)
  abstract fun warn(message: String, t: Throwable? = null)
  abstract fun error(message: String?, t: Throwable? = null)
  fun error(t: Throwable) = error(t.message, t)

  private class JulLogger(name: String) : Logger() {
    private val log = java.util.logging.Logger.getLogger(name)
    override val isDebugEnabled: Boolean get() = log.isLoggable(Level.FINE)
    override fun debug(message: String) = log.fine(message)
    override fun info(message: String) = log.info(message)
    override fun warn(message: String, t: Throwable?) = log.log(Level.WARNING, message, t)
    // Only logs at SEVERE, while in the IDE an error also reaches the IDE's fatal-error reporter.
    override fun error(message: String?, t: Throwable?) = log.log(Level.SEVERE, message, t)
  }

  companion object {
    @JvmStatic
    fun getInstance(name: String): Logger = JulLogger(name)

    @JvmStatic
    fun getInstance(cls: Class<*>): Logger = getInstance("#" + cls.name)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

@Suppress("UnusedReceiverParameter")
inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)
