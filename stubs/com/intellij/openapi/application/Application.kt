// Stand-in for the IntelliJ Platform host: the application, its EDT and the read/write lock.
package com.intellij.openapi.application

import com.intellij.openapi.components.ServiceContainer
import com.intellij.openapi.util.Computable
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import java.awt.EventQueue
import java.util.concurrent.Executor
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

class Application {
  private val services = ServiceContainer(null)
  private val lock = ReentrantReadWriteLock()

  /** An early-access build, where every ML session is logged: the stand-in's system property `idea.eap`, false by default. */
  val isEAP: Boolean get() = java.lang.Boolean.getBoolean("idea.eap")
  val isDispatchThread: Boolean get() = EventQueue.isDispatchThread()
  val isReadAccessAllowed: Boolean get() = lock.readHoldCount > 0 || lock.isWriteLockedByCurrentThread

  fun <T : Any> getService(serviceClass: Class<T>): T = services.get(serviceClass)

  fun invokeLater(runnable: Runnable) = EventQueue.invokeLater(runnable)

  fun invokeAndWait(runnable: Runnable) {
    if (isDispatchThread) runnable.run() else EventQueue.invokeAndWait(runnable)
  }

  fun <T> runReadAction(computable: Computable<T>): T = lock.read { computable.compute() }

  /** Runs on the EDT, as in the IDE; a caller on another thread waits for it. */
  fun <T> runWriteAction(computable: Computable<T>): T {
    check(lock.readHoldCount == 0 || lock.isWriteLockedByCurrentThread) { "Write action inside a read action" }
    if (!isDispatchThread) {
      var result: Result<T>? = null
      invokeAndWait { result = runCatching { runWriteAction(computable) } }
      return result!!.getOrThrow()
    }
    return lock.write { computable.compute() }
  }
}

object ApplicationManager {
  private val application = Application()

  @JvmStatic
  fun getApplication(): Application = application
}

fun <T> runReadAction(block: () -> T): T = ApplicationManager.getApplication().runReadAction(Computable(block))

fun <T> runWriteAction(block: () -> T): T = ApplicationManager.getApplication().runWriteAction(Computable(block))

/**
 * The read lock is taken in place on the calling thread, unlike the platform's suspending
 * readAction, which is cancelled and restarted when a write action starts.
 */
suspend fun <T> readAction(block: () -> T): T = runReadAction(block)

suspend fun <T> writeAction(block: () -> T): T = withContext(Dispatchers.EDT) { runWriteAction(block) }

private val edtDispatcher: CoroutineDispatcher = Executor { EventQueue.invokeLater(it) }.asCoroutineDispatcher()

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher get() = edtDispatcher
