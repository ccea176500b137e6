/*
 * Exercises the ML completion diagnostics tool window through its Swing components in freshly
 * opened projects: the Completions log, a step list's renderer, the Full log pane and the Mock
 * tab. Components are found by walking the component tree and filtering by type, so each test
 * depends on how many lists, buttons and fields a tab holds. Events come from the reporters, the
 * logger and the mock service. tearDown clears the mock and closes every project registered with
 * the test's disposable.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui

import com.intellij.ide.plugins.PluginHost
import com.intellij.ml.inline.completion.MessageBundle
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.cache.DefaultMLInlineCompletionCache
import com.intellij.ml.inline.completion.impl.cache.LightweightCacheKey
import com.intellij.ml.inline.completion.impl.diagnostic.ClientSelected
import com.intellij.ml.inline.completion.impl.diagnostic.GrpcChannelState
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionDiagnosticsMockService
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionNativeServerEventsReporter
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.ml.inline.completion.impl.diagnostic.mlCompletionLogger
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.MLCompletionLogItem
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.SideTabs
import com.intellij.ml.inline.completion.impl.id.NativeServerId
import com.intellij.ml.inline.completion.impl.inline.JavaEditor
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.components.JBTextField
import java.awt.Component
import java.awt.Container
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JTextPane
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertLinesMatch
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class DiagnosticsWindowsTest {
  /**
   * Parent of every project the tests open; disposing it after each test closes them.
   */
  private val disposable = Disposer.newDisposable()

  @BeforeEach
  fun enable() {
    // Set before each test opens its project, so the diagnostics window exists when it is looked
    // up.
    System.setProperty("ml.completion.diagnostics", "true")
  }

  @AfterEach
  fun tearDown() {
    // The mock service outlives the test, so a leftover mocked response would answer completions
    // in the next test.
    MLCompletionDiagnosticsMockService.getInstance().clearMock()
    Disposer.dispose(disposable)
  }

  /**
   * Pre-order walk: the component first, then each child's subtree in child order.
   */
  private fun Component.tree(): Sequence<Component> =
    sequenceOf(this) + ((this as? Container)?.components?.asSequence()?.flatMap { it.tree() } ?: emptySequence())

  private inline fun <reified T : Component> Component.all(): List<T> = tree().filterIsInstance<T>().toList()

  /** The tab [name] of a new project's tool window "ML Completion Diagnostics", shown as the window shows it. */
  private fun diagnosticsTab(project: Project, name: String): JComponent {
    val window = ToolWindowManager.getInstance(project).getToolWindow("ML Completion Diagnostics")!!
    window.contentManager.component.addNotify()
    // single throws unless exactly one tab carries the name.
    return window.contentManager.contents.single { it.displayName == name }.component
  }

  private fun openProject(name: String) = PluginHost.openProject(name).also { Disposer.register(disposable, it) }

  /**
   * Polls every 20 ms and throws IllegalStateException once 60 seconds pass with the condition
   * still false.
   */
  private fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out" }
      Thread.sleep(20)
    }
  }

  @Test
  fun `completions log keeps one item per request, at most 50, and shows the selected request's tabs`() {
    val project = openProject("log")
    val tabs = diagnosticsTab(project, "Completions")
    // Fifty earlier requests with ids -50..-1; together with the real call below that makes 51,
    // one more than the log keeps.
    for (id in -50L..-1L) MLCompletionSessionEventsReporter(id, null).fire(ClientSelected("earlier"))
    val editor = JavaEditor(project, "class T {\n  int g(int a) { return a; }\n  void f(int x) {\n    g(<caret>);\n  }\n}\n")
    MLCompletionDiagnosticsMockService.getInstance().addMockResponse("x + 1);", 0.9)
    // The mock answers "x + 1);" with score 0.9, so the newest item should show one proposal
    // proposed and shown.
    editor.call()

    // The first list is the requests list; the list at index 1 holds the selected request's steps.
    val requests = tabs.all<JBList<*>>().first()
    // the newest request is selected, and its last filled step; the step is selected after the item is updated
    waitUntil { tabs.all<JBList<*>>().getOrNull(1)?.selectedValue == SideTabs.TabID("result") }
    assertEquals(50, requests.model.size)
    val newest = requests.model.getElementAt(0) as MLCompletionLogItem
    assertEquals(listOf("mock", MLCompletionLogItem.State.SUCCEEDED, 1, 1),
                 listOf(newest.client, newest.state, newest.results.proposed, newest.results.shown))
    // Of 51 requests, the oldest id -50 is dropped, leaving -49 at the bottom (index 49) under the
    // newest at index 0.
    assertEquals(-49L, (requests.model.getElementAt(49) as MLCompletionLogItem).id)
  }

  @Test
  fun `drawing a step's row shows its enabled state and binds no listener to it`() {
    var listeners = 0
    // A step whose enabled property always reads false and counts every listener bound to it; it
    // has no component.
    val step = object : SideTabs.TabComponent {
      override val title = "Result"
      override val isEnabled = object : ObservableProperty<Boolean> {
        override fun get() = false
        override fun afterChange(listener: (Boolean) -> Unit) { listeners++ }
      }
      override val component = null
    }
    val steps = SideTabs().apply { insert(step) }.component.all<JBList<SideTabs.TabID>>().single()
    repeat(3) {
      // Rendering the same row three times must read the property each time and report the row
      // disabled.
      assertFalse(steps.cellRenderer.getListCellRendererComponent(steps, SideTabs.TabID("result"), 0, false, false)!!.isEnabled)
    }
    // Zero listeners shows the renderer reads the value on each draw instead of subscribing.
    assertEquals(0, listeners)
  }

  @Test
  fun `full log prints a timestamped line for every text event`() {
    val window = diagnosticsTab(openProject("full-log"), "Full log")
    // Only the logger line and the server event line are expected; the ClientSelected session
    // event adds no line.
    mlCompletionLogger<DiagnosticsWindowsTest>().info("model loaded")
    MLCompletionSessionEventsReporter(7, null).fire(ClientSelected("mock"))
    MLCompletionNativeServerEventsReporter(NativeServerId("local-server")).fire(GrpcChannelState("READY"))
    val text = window.all<JTextPane>().single().text
    // Each line starts with a bracketed timestamp that the regex leaves open.
    assertLinesMatch(listOf("\\[ .+ \\] model loaded", "\\[ .+ \\] .*local-server.*READY.*"), text.trimEnd().lines())
  }

  @Test
  fun `mock window sets the mocked proposal while the banner shows, and resets it (with the caches too)`() {
    val project = openProject("mock")
    val mock = diagnosticsTab(project, "Mock")
    val service = MLCompletionDiagnosticsMockService.getInstance()
    // Buttons are found by their localized text, so a renamed bundle key breaks the lookup.
    fun button(key: String) = mock.all<JButton>().single { it.text == MessageBundle.message(key) }
    val banner = mock.all<SimpleColoredComponent>().single()
    val reset = button("ml.completion.diagnostics.mock.button.reset.mock")
    // Before anything is mocked the banner is hidden and reset is disabled.
    assertFalse(banner.isVisible || reset.isEnabled)

    mock.all<JBTextArea>().single().text = "println()"
    // The field is read as a percentage: 75 becomes score 0.75.
    mock.all<JBTextField>().single().text = "75"
    button("ml.completion.diagnostics.mock.button.add").doClick(0)
    assertEquals(listOf("println()" to 0.75), service.getMockedResponse()?.map { it.suggestion to it.score })
    assertTrue(banner.isVisible && reset.isEnabled)
    val editor = JavaEditor(project, "class T {\n  void f() {\n    <caret>\n  }\n}\n").apply { call() }
    // A direct call in a fresh editor shows the mocked proposal.
    assertEquals("println()", editor.shown)

    val cache = DefaultMLInlineCompletionCache.getInstance(project)
    val key = LightweightCacheKey(1, 2, "x = ", "", "/A.java")
    cache.cacheRaw(key, RawMLCompletionProposal("foo()", 0.5))
    // A raw proposal is cached before the plain reset, to show that this reset leaves the cache
    // alone.
    reset.doClick(0)
    assertNull(service.getMockedResponse())
    assertFalse(banner.isVisible || reset.isEnabled)
    assertEquals(1, cache.getCachedRaw(key).size)

    // The text area and field still hold "println()" and 75, so this adds the same mock again.
    button("ml.completion.diagnostics.mock.button.add").doClick(0)
    // This button clears the mock and the plugin caches, emptying the entry cached above.
    button("ml.completion.diagnostics.mock.button.reset.mock.and.plugin.caches").doClick(0)
    assertNull(service.getMockedResponse())
    assertEquals(0, cache.getCachedRaw(key).size)
  }
}
