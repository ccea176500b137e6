/*
 * Checks the Java kit on suggestion text. suggestionEnricher.enrich colours the names in a
 * suggestion and rates unresolved names by severity. importFixer.fixImports must not add an import
 * that clashes with one already present. The asserted ranges count within the suggestion string,
 * not within the file.
 */
package com.intellij.ml.inline.completion.java

import com.intellij.ide.highlighter.JavaFileType
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.ml.inline.completion.impl.postprocessing.JavaCaretFixture
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.TextRange
import com.intellij.testFramework.LightVirtualFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class JavaCorrectnessTest {
  /** A project file declaring `com.acme.Util`, kept open while the test runs. */
  private val util = FileDocumentManager.getInstance().getDocument(
    LightVirtualFile("Util.java", JavaFileType.INSTANCE, "package com.acme;\n\npublic class Util {}\n"))

  @Test
  fun `names in the suggestion are coloured by what they declare or refer to`() {
    val fixture = JavaCaretFixture("class A {\n  int count;\n  <caret>\n}\n")
    val state = fixture.read { fixture.kit.suggestionEnricher.enrich(fixture.editor, fixture.file, fixture.offset, "void inc() { count++; }") }
    val scheme = EditorColorsManager.getInstance().globalScheme
    // In void inc() { count++; }, inc spans 5 to 8 and is coloured as a method declaration; count
    // spans 13 to 18 and, since A declares int count, as an instance field.
    assertEquals(
      listOf(TextRange(5, 8) to scheme.getAttributes(DefaultLanguageHighlighterColors.FUNCTION_DECLARATION),
             TextRange(13, 18) to scheme.getAttributes(DefaultLanguageHighlighterColors.INSTANCE_FIELD)),
      state.highlights().map { it.range to it.attributes })
  }

  @Test
  fun `an unresolved class that a project class can import is acceptable, another one critical`() {
    // The package app puts com.acme.Util in another package, so an import could bring it in.
    val fixture = JavaCaretFixture("package app;\n\nclass A {\n  void f() {\n    <caret>\n  }\n}\n")
    val state = fixture.read { fixture.kit.suggestionEnricher.enrich(fixture.editor, fixture.file, fixture.offset, "Util u = new Nope();") }
    // In Util u = new Nope();, Util at 0 to 4 is acceptable because a project class can be
    // imported; Nope at 13 to 17 matches no class and is critical.
    assertEquals(listOf(TextRange(0, 4) to Severity.ACCEPTABLE, TextRange(13, 17) to Severity.CRITICAL),
                 state.errors().map { it.location to it.severity })
  }

  @Test
  fun `the import fixer imports no second class of a name that an import already claims`() {
    // com.other.Util is already imported, so com.acme.Util must not be added.
    val text = "package app;\n\nimport com.other.Util;\n\nclass A {\n  void f() {\n    Util u = null;<caret>\n  }\n}\n"
    val fixture = JavaCaretFixture(text)
    // fixImports may change the document, so it runs in a write action, over the range from Util u
    // up to the caret.
    runWriteAction { fixture.kit.importFixer.fixImports(fixture.file, fixture.editor, TextRange(text.indexOf("Util u"), fixture.offset)) }
    // The document must equal the input minus the caret marker, meaning no import was added.
    assertEquals(text.replace("<caret>", ""), fixture.editor.document.text)
  }
}
