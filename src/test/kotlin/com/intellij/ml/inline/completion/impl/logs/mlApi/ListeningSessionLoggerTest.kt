/*
 * Checks which filter-model ML sessions reach the IDE log and what each line says. A
 * java.util.logging handler on the logger named # plus MLEventLogger's class name records every
 * message, so the assertions compare exact log lines. The first test runs a real completion with
 * idea.eap set. The second calls logMLSession directly, with the strategy from
 * buildFilterModelListeningLoggingStrategy and session trees built by hand. reset removes the
 * handler, the property and the mock responses, so each test starts as a release host.
 */
package com.intellij.ml.inline.completion.impl.logs.mlApi

import com.intellij.ide.plugins.PluginHost
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionDiagnosticsMockService
import com.intellij.ml.inline.completion.impl.inline.JavaEditor
import com.intellij.ml.inline.completion.impl.relevance.RelevanceModelResponse
import com.intellij.ml.inline.completion.impl.relevance.RelevanceModelResponse.Decision
import com.intellij.platform.ml.logs.MLEventLogger
import com.intellij.platform.ml.logs.logMLSession
import com.intellij.platform.ml.session.AnalysedTierData
import com.intellij.platform.ml.session.SessionTree
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

/** The filter model's ML sessions, which the host logs to the IDE log through the plug-in's strategy. */
class ListeningSessionLoggerTest {
  private val logged = mutableListOf<String>()
  /**
   * The platform names a class logger # followed by the class name; the handler must sit on
   * exactly this logger to see the messages.
   */
  private val ideLog = Logger.getLogger("#" + MLEventLogger::class.java.name)
  /**
   * Registered through also while the test instance is built, so it receives every record of the
   * test; reset detaches it.
   */
  private val handler = object : Handler() {
    override fun publish(record: LogRecord) {
      logged += record.message
    }

    override fun flush() {}
    override fun close() {}
  }.also(ideLog::addHandler)

  @AfterEach
  fun reset() {
    ideLog.removeHandler(handler)
    // Only the EAP test sets this property; clearing it lets the next test run as a release host.
    System.clearProperty("idea.eap")
    MLCompletionDiagnosticsMockService.getInstance().clearMock()
  }

  @Test
  fun `on an EAP host a completion logs its filter-model session with the model's decision`() {
    System.setProperty("idea.eap", "true")
    val editor = JavaEditor(PluginHost.openProject("session-logging"), "class T {\n  void f(int x) {\n    int y = <caret>\n  }\n}\n")
    MLCompletionDiagnosticsMockService.getInstance().addMockResponse("x + 1;", 0.9)
    editor.call()
    assertEquals("x + 1;", editor.shown)
    // Exactly one line, carrying decision DISABLED and no score, even though the suggestion was
    // shown.
    assertEquals(listOf("ML session: prediction={decision=DISABLED}"), logged)
  }

  @Test
  fun `on a release host only the model's random passes are logged, one prediction a session`() {
    // One empty tier data serves root and leaves alike; the expected lines mention only the
    // leaves' decisions and score.
    val data = AnalysedTierData(emptyList())
    // Builds a root holding one leaf per given decision, each with score -0.5, and logs it through
    // the filter-model strategy.
    fun logSession(vararg decisions: Decision) = logMLSession(buildFilterModelListeningLoggingStrategy(), SessionTree.RootContainer(
      Unit, data, decisions.map { SessionTree.Leaf<Unit, AnalysedTierData, RelevanceModelResponse>(Unit, data, RelevanceModelResponse(it, -0.5)) }))
    logSession(Decision.PASS)
    logSession(Decision.FILTER)
    // PASS and FILTER sessions write nothing.
    assertEquals(emptyList<String>(), logged)

    logSession(Decision.RANDOM_PASS)
    assertEquals(listOf("ML session: prediction={decision=RANDOM_PASS, score=-0.5}"), logged)
    // A session with two predictions is rejected with IllegalArgumentException; runCatching
    // captures it so the type can be checked.
    assertTrue(runCatching { logSession(Decision.RANDOM_PASS, Decision.PASS) }.exceptionOrNull() is IllegalArgumentException)
  }
}
