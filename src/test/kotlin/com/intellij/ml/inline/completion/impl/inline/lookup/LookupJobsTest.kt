/*
 * Checks how an ML proposal behaves alongside the code completion popup. In
 * LookupItemWhenCollision mode it becomes a popup item, and the inline text follows the popup's
 * selection. An open popup also limits what inline suggestions may show. Suggestions come from the
 * diagnostics mock: each test queues responses before it types or calls. reset runs after every
 * test; it hides any popup, clears the mock and loads a fresh settings State, so modes and queued
 * responses do not leak between tests.
 */
package com.intellij.ml.inline.completion.impl.inline.lookup

import com.intellij.codeInsight.completion.CodeCompletionHandlerBase
import com.intellij.codeInsight.inline.completion.shortcut.InlineCompletionShortcutHintRendererBase
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.ide.plugins.PluginHost
import com.intellij.ml.inline.completion.impl.MLCompletionUxMode
import com.intellij.ml.inline.completion.impl.configuration.MLCompletionSettings
import com.intellij.ml.inline.completion.impl.diagnostic.IncompatibleUxMode
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionDiagnosticsMockService
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionEvent
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionEventListener
import com.intellij.ml.inline.completion.impl.diagnostic.SessionMessage
import com.intellij.ml.inline.completion.impl.diagnostic.addMLCompletionEventsListener
import com.intellij.ml.inline.completion.impl.inline.JavaEditor
import com.intellij.openapi.util.Disposer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The ML item in the completion popup, and the popup's effect on inline suggestions. */
class LookupJobsTest {
  /**
   * JUnit Jupiter builds a new test instance for each test method by default, so every test opens
   * this project anew.
   */
  private val project = PluginHost.openProject("lookup-jobs")
  private val mock = MLCompletionDiagnosticsMockService.getInstance()
  /**
   * A getter rather than a stored value, so every read asks the settings service for its state
   * afresh, including after reset has loaded a new State.
   */
  private val settings get() = MLCompletionSettings.getInstance().state

  @AfterEach
  fun reset() {
    LookupManager.getInstance(project).hideActiveLookup()
    mock.clearMock()
    MLCompletionSettings.getInstance().loadState(MLCompletionSettings.State())
  }

  /**
   * The caret follows return and a space, so the identifier prefix before it is empty and any
   * proposal completes the returned expression.
   */
  private fun returnSite() = JavaEditor(project, "class T {\n  int size(String name) {\n    return <caret>;\n  }\n}\n")

  /**
   * Offers name as an extra item; the handler keeps extra items whose lookup string starts with
   * the identifier before the caret, ignoring case, and returns null when no item is left, which
   * the !! turns into a failure.
   */
  private fun popup(editor: JavaEditor) =
    CodeCompletionHandlerBase().invokeCompletion(project, editor.editor, listOf(LookupElementBuilder.create("name")))!!

  @Test
  fun `the cached proposal is one item of the popup, selecting it shows it, another item drops it, choosing it after typing replaces all typed`() {
    // The mode under which a proposal cached by typing reappears as an item when the popup opens.
    settings.uxMode = MLCompletionUxMode.LookupItemWhenCollision
    val editor = returnSite()
    mock.addMockResponse("ame.length()", 0.9)
    editor.type("n")
    // Cleared before the popup opens, so the ML item can only come from the proposal cached while
    // typing n.
    mock.clearMock()
    val lookup = popup(editor)
    val item = lookup.items.single { MLCompletionLookupElement.isInstance(it) }
    val presentation = lookup.getItemPresentation(item)
    // The item text joins the typed prefix with the cached completion: n + ame.length() =
    // name.length().
    assertEquals("name.length()", presentation.itemText)
    assertNotNull(presentation.icon)
    lookup.currentItem = item
    // Selection changes are handled asynchronously, so the test waits for the handler to go idle
    // before reading the shown text.
    editor.handler.waitUntilIdle()
    assertEquals("ame.length()", editor.shown)
    // Selecting the plain name item instead removes the inline text.
    lookup.currentItem = lookup.items.first { it.lookupString == "name" }
    editor.handler.waitUntilIdle()
    assertEquals("", editor.shown)

    editor.type("a") // the open popup takes it into its prefix
    lookup.currentItem = item
    // The prefix is now na; finishing with the ML item must still leave name.length() once,
    // replacing both typed letters rather than adding to them.
    lookup.finishLookup()
    assertTrue("    return name.length();\n" in editor.document.text, editor.document.text)
  }

  @Test
  fun `a foreign popup item makes the proposal incompatible`() {
    settings.uxMode = MLCompletionUxMode.LookupItemWhenCollision
    // Collects the payloads of SessionMessage events only; other event types are ignored.
    val payloads = mutableListOf<Any>()
    val disposable = Disposer.newDisposable()
    addMLCompletionEventsListener(object : MLCompletionEventListener {
      override fun onEvent(event: MLCompletionEvent) {
        if (event is SessionMessage) payloads += event.payload
      }
    }, disposable)
    val editor = returnSite()
    // Selects the popup's only item, the regular name entry, before any response is queued, so the
    // call below runs while a non-ML item is current.
    popup(editor).currentItem = LookupManager.getActiveLookup(editor.editor)!!.items.single()
    mock.addMockResponse("name.length()", 0.9)
    editor.call()
    // Disposed before the assertions, so a failing assertion does not leave the listener
    // registered for later tests.
    Disposer.dispose(disposable)
    assertEquals("", editor.shown)
    assertTrue(IncompatibleUxMode in payloads)
  }

  @Test
  fun `inserting a regular item asks the providers again`() {
    val editor = returnSite()
    val lookup = popup(editor)
    lookup.currentItem = lookup.items.single()
    // Queued only after the popup is open, so inline text shown after insertion must come from a
    // new request made on insert; .length() continues the inserted name.
    mock.addMockResponse(".length()", 0.9)
    lookup.finishLookup()
    editor.handler.waitUntilIdle()
    assertEquals(".length()", editor.shown)
  }

  @Test
  fun `the shortcut hint follows the popup`() {
    settings.uxMode = MLCompletionUxMode.LookupItemWhenCollision
    val editor = returnSite()
    mock.addMockResponse("ame.length()", 0.9)
    editor.type("n")
    val hint = editor.editor.inlayModel.getAfterLineEndElementsForLogicalLine(2).map { it.renderer }
      .filterIsInstance<InlineCompletionShortcutHintRendererBase>().single()
    val withoutPopup = hint.shownText
    // Opened without extra items; the handler returns null if no contributor supplies an item for
    // the prefix n, and the !! then fails.
    val lookup = CodeCompletionHandlerBase().invokeCompletion(project, editor.editor)!!
    assertNotEquals(withoutPopup, hint.shownText) // the plug-in repainted the hint for the open popup
    lookup.hide()
    assertEquals(withoutPopup, hint.shownText)
  }

  @Test
  fun `in Independent mode an open popup keeps suggestions to one line`() {
    val typed = JavaEditor(project, "class T {\n  void f(int x) {\n    <caret>\n  }\n}\n")
    // The popup is opened before typing, so the suggestion produced by typing i arrives while it
    // is open.
    popup(typed)
    mock.addMockResponse("f (x > 0) {\n      f(x - 1);\n    }", 0.9)
    typed.type("i")
    // The typed i plus the response's f (x > 0) { gives if (x > 0) {; only that first line is
    // shown, followed by <}>.
    assertEquals("f (x > 0) {<}>", typed.shown)
    LookupManager.getInstance(project).hideActiveLookup()

    val called = JavaEditor(project, "class T {\n  void f(int x) {\n    <caret>\n  }\n}\n")
    mock.clearMock()
    mock.addMockResponse("if (x > 0) {\n      f(x - 1);\n    }", 0.9)
    called.call()
    // No popup is open at call time here, so all three lines are shown first.
    assertEquals("if (x > 0) {\n      f(x - 1);\n    }", called.shown)
    val lookup = popup(called)
    lookup.currentItem = lookup.items.first()
    called.handler.waitUntilIdle()
    // Opening the popup and selecting its first item afterwards reduces the same suggestion to its
    // first line.
    assertEquals("if (x > 0) {<}>", called.shown)
  }
}
