package com.intellij.ml.inline.completion.execution

import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionLogger
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout
import java.util.concurrent.atomic.AtomicReference

@Service
class MLCompletionTaskExecutor(private val cs: CoroutineScope) {
    /**
     * Holds at most one execution; null when idle.
     */
    private val runningExecution: AtomicReference<Execution<*>> = AtomicReference()

    suspend fun <T> execute(newMLCompletionTask: MLCompletionTask<T>): T {
        currentCoroutineContext().ensureActive()
        val newExecution = Execution(
            newMLCompletionTask,
            cs.async(start = CoroutineStart.LAZY) {
                // When the timeout expires, the task is cancelled and await throws
                // TimeoutCancellationException.
                withTimeout(newMLCompletionTask.abortTimeout) {
                    try {
                        newMLCompletionTask.execute()
                    } catch (e: Throwable) {
                        LOG.errorIfNotMessage(e)
                        throw e
                    }
                }
            })
        // Clear the slot only if it still holds this execution, so a newer execution that already
        // replaced it is never removed.
        newExecution.deferred.invokeOnCompletion {
            runningExecution.compareAndSet(newExecution, null)
        }

        // Wait until the running execution is finished or may be interrupted, then take its place
        while (true) {
            currentCoroutineContext().ensureActive()
            val curExecution = runningExecution.get()
            // Take the slot only if it is free, finished or interruptible; otherwise poll every 10
            // ms.
            if ((curExecution == null
                || curExecution.deferred.isCompleted
                || curExecution.task.canBeInterruptedByNewerTask()
                ) && runningExecution.compareAndSet(curExecution, newExecution)
            ) {
                // Cancel the displaced execution and wait for it to finish before starting, so two
                // tasks never run their bodies at once; the displaced caller's await then throws
                // CancellationException. If this caller is cancelled meanwhile, its own execution is
                // cancelled too, so it does not hold the slot unstarted.
                try {
                    curExecution?.deferred?.cancelAndJoin()
                } catch (e: CancellationException) {
                    newExecution.deferred.cancel()
                    throw e
                }
                newExecution.deferred.start()
                return newExecution.deferred.await()
            }
            delay(10)
        }
    }

    companion object {
        private val LOG = MLCompletionLogger(Logger.getInstance(Companion::class.java))

        fun getInstance(): MLCompletionTaskExecutor {
            return service<MLCompletionTaskExecutor>()
        }
    }

    private data class Execution<T>(val task: MLCompletionTask<T>, val deferred: Deferred<T>)
}
