/*
 * Checks how MLCompletionTaskExecutor schedules tasks on one shared scope. A newer task cancels a
 * running task that allows interruption and otherwise waits for it to finish. A caller cancelled
 * while waiting must not block later tasks, and a task outliving its abortTimeout fails with a
 * timeout. CompletableDeferred signals make sure a task is running before the next one is
 * submitted, so the order under test is not left to the scheduler.
 */
package com.intellij.ml.inline.completion.execution

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

class MLCompletionTaskExecutorTest {
  /**
   * SupervisorJob keeps a failing or cancelled task from cancelling the whole scope and so the
   * executor for the following steps; tearDown cancels it all.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val executor = MLCompletionTaskExecutor(scope)

  @AfterEach
  fun tearDown() = scope.cancel()

  /**
   * A task whose body runs as given, with the timeout and interruptibility fixed by the test.
   */
  private class Task<T>(
    override val abortTimeout: Duration,
    private val interruptible: Boolean,
    private val body: suspend () -> T,
  ) : MLCompletionTask<T> {
    override suspend fun execute(): T = body()
    override fun canBeInterruptedByNewerTask(): Boolean = interruptible
  }

  @Test
  fun `a newer task replaces an interruptible one and waits for one that is not`() = runBlocking {
    val started = CompletableDeferred<Unit>()
    // The old task signals that it has started and then suspends until cancelled, so only
    // interruption can end it.
    val old = async { executor.execute(Task(10.seconds, true) { started.complete(Unit); awaitCancellation() }) }
    started.await()
    assertEquals("new", executor.execute(Task(10.seconds, false) { "new" }))
    // Being replaced surfaces to the old caller as a CancellationException, not as a result.
    assertTrue(runCatching { old.await() }.exceptionOrNull() is CancellationException)

    val events = mutableListOf<String>()
    val slowStarted = CompletableDeferred<Unit>()
    // The 200 ms delay keeps the non-interruptible task busy while the next one is submitted;
    // "slow" before "next" proves the second waited.
    val slow = async { executor.execute(Task(10.seconds, false) { slowStarted.complete(Unit); delay(200); events += "slow"; 1 }) }
    slowStarted.await()
    executor.execute(Task(10.seconds, false) { events += "next"; 2 })
    assertEquals(1, slow.await())
    assertEquals(listOf("slow", "next"), events)
  }

  @Test
  fun `a caller cancelled while the displaced task winds down leaves the slot free`() = runBlocking {
    val started = CompletableDeferred<Unit>()
    // On cancellation the finally block still runs 300 ms under NonCancellable, so the displaced
    // task takes time to wind down.
    launch { executor.execute(Task(10.seconds, true) { started.complete(Unit); try { awaitCancellation() } finally { withContext(NonCancellable) { delay(300) } } }) }
    started.await()
    val waiting = launch { executor.execute(Task(10.seconds, false) { "cancelled" }) }
    // 100 ms puts the waiting caller's cancellation inside the 300 ms wind-down.
    delay(100)
    waiting.cancel()
    // The 5-second timeout turns a slot left held by the cancelled caller into a failure instead
    // of a hang.
    assertEquals("next", withTimeout(5.seconds) { executor.execute(Task(10.seconds, false) { "next" }) })
  }

  @Test
  fun `a task is aborted after its timeout`() = runBlocking {
    val start = System.nanoTime()
    // The body never returns, so only the 50 ms abortTimeout can end it.
    val error = runCatching { executor.execute(Task(50.milliseconds, false) { awaitCancellation() }) }.exceptionOrNull()
    assertTrue(error is TimeoutCancellationException, "$error")
    // The elapsed-time bound checks the abort came from the task's timeout, far below 5 seconds.
    assertTrue(System.nanoTime() - start < 5.seconds.inWholeNanoseconds)
  }
}
