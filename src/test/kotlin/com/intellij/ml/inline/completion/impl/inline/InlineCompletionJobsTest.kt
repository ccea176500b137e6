/*
 * Drives the plugin's inline completion jobs end to end in Java editors of an opened project, with
 * the diagnostics mock supplying each proposal. JavaEditor wraps an editor and its inline
 * completion handler; every action waits until the handler is idle, so the shown elements can be
 * read right after. Tests cover typing and direct calls, settings that turn features off,
 * comments, accepting with imports, multiline splitting, typing over a suggestion, and cache
 * reuse. After each test the mock is cleared and settings go back to defaults.
 */
package com.intellij.ml.inline.completion.impl.inline

import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionGrayTextElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionSkipTextElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionTextElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionVirtualLineEndingElement
import com.intellij.ide.plugins.PluginHost
import com.intellij.codeInsight.inline.completion.shortcut.InlineCompletionShortcutHintElement
import com.intellij.ml.inline.completion.impl.cache.MLInlineCompletionCacheController
import com.intellij.ml.inline.completion.impl.configuration.MLCompletionSettings
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionDiagnosticsMockService
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.testFramework.LightVirtualFile
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** A Java file of the project open in an editor, with the caret where `<caret>` stands. */
internal class JavaEditor(project: Project, textWithCaret: String, name: String = "T${counter++}.java") {
  /**
   * The marker is removed from the file text; the caret is placed where it stood.
   */
  val document = FileDocumentManager.getInstance().getDocument(LightVirtualFile(name, textWithCaret.replace("<caret>", "")))
  val editor = EditorFactory.getInstance().createEditor(document, project) as EditorImpl
  val handler = InlineCompletion.getHandlerOrNull(editor)!!

  init {
    // The marker's index is also the caret's offset in the stripped text, since only text after it
    // moved; a text without the marker gives -1.
    editor.caretModel.moveToOffset(textWithCaret.indexOf("<caret>"))
  }

  /**
   * Each action waits until the handler is idle so assertions see the settled suggestion.
   */
  fun type(text: String) = editor.type(text).also { handler.waitUntilIdle() }
  fun call() = handler.invokeEvent(InlineCompletionEvent.DirectCall(editor)).also { handler.waitUntilIdle() }
  fun accept() = handler.insert().also { handler.waitUntilIdle() }

  /** The shown text: skip elements in [], virtual line endings in <>. */
  val shown: String
    get() = handler.shownElements.joinToString("") {
      when (it) {
        is InlineCompletionSkipTextElement -> "[${it.text}]"
        is InlineCompletionVirtualLineEndingElement -> "<${it.text}>"
        else -> it.text
      }
    }

  private companion object {
    /**
     * Gives each default editor its own file name: T0.java, T1.java, and so on.
     */
    var counter = 0
  }
}

/** The plug-in's jobs in a Java editor, started from plugin.xml as the IDE starts it. */
class InlineCompletionJobsTest {
  /**
   * Each test instance opens its own project, since JUnit 5 creates a new instance per test
   * method.
   */
  private val project = PluginHost.openProject("inline-jobs")
  private val mock = MLCompletionDiagnosticsMockService.getInstance()

  @AfterEach
  fun reset() {
    mock.clearMock()
    // Loading a fresh State undoes whatever the previous test switched off.
    MLCompletionSettings.getInstance().loadState(MLCompletionSettings.State())
  }

  /**
   * Returns the live state object; assigning its fields changes the settings in use at once.
   */
  private val settings get() = MLCompletionSettings.getInstance().state

  @Test
  fun `typing shows the pipeline's suggestion with skip elements, coloured names and the hint`() {
    val editor = JavaEditor(project, CALL_SITE)
    mock.addMockResponse(" + g(x + 1));", 0.9)
    editor.type("x")
    // The ");" already after the caret appears as a skip element instead of being inserted again.
    assertEquals(" + g(x + 1)[);]", editor.shown)
    val elements = editor.handler.shownElements
    // Only the names g and x are coloured text elements; the rest stays gray.
    assertEquals(listOf("g", "x"), elements.filter { it.javaClass == InlineCompletionTextElement::class.java }.map { it.text })
    // The shortcut hint is appended after the suggestion.
    assertTrue(elements.last() is InlineCompletionShortcutHintElement)
  }

  @Test
  fun `settings switch off typing, colours, the hint and multi-line`() {
    settings.triggerOnTypings = false
    settings.useHighlighter = false
    settings.inlineHintState.isEnabled = false
    settings.multiLineAllowed = false
    val editor = JavaEditor(project, CALL_SITE)
    mock.addMockResponse(" + g(x + 1));", 0.9)
    editor.type("x")
    assertEquals("", editor.shown)
    editor.call()
    // With colours and the hint off, a direct call shows only gray text followed by the skip
    // element.
    assertEquals(listOf(InlineCompletionGrayTextElement::class, InlineCompletionSkipTextElement::class), editor.handler.shownElements.map { it::class })

    val block = JavaEditor(project, "class T {\n  void f(int x) {\n    <caret>\n  }\n}\n")
    mock.clearMock()
    mock.addMockResponse("if (x > 0) {\n      f(x - 1);\n    }", 0.9)
    block.call()
    // With multi-line off, only the first line shows, its closing brace as a virtual line ending.
    assertEquals("if (x > 0) {<}>", block.shown)
  }

  @Test
  fun `a comment skips completion`() {
    val editor = JavaEditor(project, "class T {\n  void f(int x) {\n    // note <caret>\n  }\n}\n")
    mock.addMockResponse("about x", 0.9)
    editor.type("x")
    assertEquals("", editor.shown)
  }

  @Test
  fun `accepting inserts, moves the caret before the suffix and imports the class`() {
    // Opening Names.java in package util gives the suggestion a class to import.
    JavaEditor(project, "package util;\n\npublic class Names {\n  public static String upper(String s) { return s; }\n}\n", "Names.java")
    val editor = JavaEditor(project, "package demo;\n\nclass T {\n  void f(String x) {\n    <caret>\n  }\n}\n")
    mock.addMockResponse("String s = Names.upper(x", 0.9)
    editor.call()
    assertEquals("String s = Names.upper(x)", editor.shown)
    editor.accept()
    // The import is added after accepting, not with the insertion, so the test waits for it.
    val text = waitFor { editor.document.text.takeIf { "import util.Names;" in it } }
    assertTrue("    String s = Names.upper(x)\n" in text)
    // The caret stops after "upper(x", before the ")" added as suffix.
    assertEquals(text.indexOf("upper(x") + "upper(x".length, editor.editor.caretModel.offset)
  }

  @Test
  fun `accepting imports the JDK classes it uses`() {
    val editor = JavaEditor(project, "class T {\n  void f() {\n    <caret>\n  }\n}\n")
    mock.addMockResponse("List<String> names = new ArrayList<>();", 0.9)
    editor.call()
    editor.accept()
    val text = waitFor { editor.document.text.takeIf { "import java.util.ArrayList;" in it } }
    // Both JDK classes are imported, List first.
    assertTrue(text.startsWith("import java.util.List;\nimport java.util.ArrayList;\n"), text)
  }

  @Test
  fun `where several lines do not fit the first line is shown, and the rest after accepting it`() {
    val editor = JavaEditor(project, "class T {\n  void f(int x) {\n    <caret>\n    f(0);\n  }\n}\n")
    // The existing "f(0);" after the caret line means the whole block does not fit, so it is split
    // after the first line.
    mock.addMockResponse("f (x > 0) {\n      f(x - 1);\n    }", 0.9)
    editor.type("i")
    assertEquals("f (x > 0) {<}>", editor.shown)
    editor.accept()
    assertTrue("    if (x > 0) {}\n" in editor.document.text)
    // After the first line is accepted, the remaining lines are offered as the next suggestion.
    assertEquals("\n      f(x - 1);\n    ", waitFor { editor.shown.ifEmpty { null } })
    editor.accept()
    assertTrue("    if (x > 0) {\n      f(x - 1);\n    }\n    f(0);" in editor.document.text)

    // the first line is kept up to its last opener closed on a later line
    val call = JavaEditor(project, "class T {\n  void f(Runnable r) {\n    <caret>\n    f(null);\n  }\n}\n")
    mock.clearMock()
    mock.addMockResponse("un(() -> {\n      f(null);\n    });", 0.9)
    call.type("r")
    // The first line ends at the lambda's "{", its last opener that is closed on a later line.
    assertEquals("un(() -> {<}>", call.shown)
  }

  @Test
  fun `typing over keeps the suggestion in step, a typed closer it holds is skipped, other typing drops it`() {
    val editor = JavaEditor(project, "class T {\n  int g(int a) { return a; }\n  void f(int x) {\n    int y = g<caret>\n  }\n}\n")
    mock.addMockResponse("(x + 1);", 0.9)
    editor.call()
    assertEquals("(x + 1);", editor.shown)
    editor.type("(")
    // Typing "(" consumes the suggestion's first character; the ")" is shown as a skip element.
    assertEquals("x + 1[)];", editor.shown)
    mock.clearMock()
    // "z" departs from the suggestion, and with the mock cleared nothing new is offered.
    editor.type("z")
    assertEquals("", editor.shown)
  }

  @Test
  fun `a typed quote keeps a string suggestion in step as a typed bracket does`() {
    val editor = JavaEditor(project, "class T {\n  void f() {\n    String s = <caret>\n  }\n}\n")
    mock.addMockResponse("\"hello\";", 0.9)
    editor.call()
    editor.type("\"")
    // The typed quote is handled like a typed bracket: the closing quote becomes a skip element.
    assertEquals("hello[\"];", editor.shown)
    editor.accept()
    assertTrue("    String s = \"hello\";\n" in editor.document.text)
  }

  @Test
  fun `a proposal is reused from the caches as the user types ahead, and the controller empties them`() {
    val editor = JavaEditor(project, "class T {\n  int getValue() { return 1; }\n  void f() {\n    int y = <caret>\n  }\n}\n")
    mock.addMockResponse("getValue();", 0.9)
    editor.call()
    // With the mock cleared, whatever shows next can only come from the caches.
    mock.clearMock()
    editor.handler.hide()
    editor.type("g")
    // Typing "g" matches the cached "getValue();", which is served with "g" cut off.
    assertEquals("etValue();", editor.shown)
    editor.handler.hide()
    MLInlineCompletionCacheController.invalidateAllCaches()
    editor.type("e")
    // After invalidateAllCaches neither cache nor mock has a proposal.
    assertEquals("", editor.shown)
  }

  private fun <T : Any> waitFor(value: () -> T?): T {
    // Polls 200 times at 20 ms, about four seconds, then tries once more before failing.
    repeat(200) { value()?.let { return it }; Thread.sleep(20) }
    return value() ?: fail("Timed out")
  }

  private companion object {
    const val CALL_SITE = "class T {\n  int g(int a) { return a; }\n  void f(int x) {\n    g(<caret>);\n  }\n}\n"
  }
}
