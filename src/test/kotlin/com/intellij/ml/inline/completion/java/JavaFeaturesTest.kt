/*
 * Checks three Java kit services against small files. multilineSupporter decides whether a
 * multi-line suggestion suits the caret position. stringLiteralSupporter recognises string
 * literals, quotes and comments. The fixture context reports which bracket offsets after the caret
 * already have partners.
 */
package com.intellij.ml.inline.completion.java

import com.intellij.ml.inline.completion.impl.postprocessing.JavaCaretFixture
import com.intellij.psi.util.PsiUtilCore
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class JavaFeaturesTest {
  /**
   * Asks multilineSupporter about the PSI leaf found at the caret offset.
   */
  private fun multiline(text: String): Boolean = JavaCaretFixture(text).run {
    read { kit.multilineSupporter.isMultilineSuitable(PsiUtilCore.getElementAtOffset(file, offset), editor.document, offset) }
  }

  @Test
  fun `multiline suits the places its comments name and not an unfinished declaration or a wrong class header`() {
    assertTrue(multiline("class X {\n  public int a;\n  public void f1()<caret>\n}\n"))
    assertTrue(multiline("class ClassName {\n  private Object o<caret>\n}\n"))
    assertTrue(multiline("class X {\n  public static void main(String[] args) {\n    for (int i = 0; i < args.length; i++) {}}<caret>\n}\n"))
    // Text that is no class at all still suits multi-line.
    assertTrue(multiline("Cannot make android application\npr<caret>\n"))
    assertTrue(multiline("class <caret>{\n}\n"), "an unfinished class: the error after `class` is lifted")
    assertTrue(multiline("class X {\n  void f()<caret> {\n  }\n}\n"), "a method header before its empty body")
    assertFalse(multiline("class X {\n  void f()<caret> {\n    return;\n  }\n}\n"), "a body with code follows")
    // A declaration split over two lines, type on one and name on the next, does not suit.
    assertFalse(multiline("class X {\n  void test() {\n    String\n    somenameht<caret>\n  }\n}\n"))
    // A misspelt class keyword before { does not suit.
    assertFalse(multiline("clas<caret>{\n  class C{}\n}\n"))
  }

  @Test
  fun `string literals, characters, text blocks and comments are told apart`() {
    val fixture = JavaCaretFixture("class A {\n  String s = \"ab\"; char c = 'x';\n  String t = \"\"\"\n    tb\"\"\"; // note<caret>\n}\n")
    val supporter = fixture.kit.stringLiteralSupporter
    fun at(snippet: String, shift: Int = 0) = fixture.read { fixture.file.findElementAt(fixture.file.text.indexOf(snippet) + shift)!! }
    val string = at("\"ab\"")
    assertTrue(supporter.isStringElement(string))
    // One character into the literal, getQuote returns the quote; at the literal's start offset
    // itself it returns null.
    assertEquals("\"", supporter.getQuote(string, string.textRange.startOffset + 1)?.quote)
    assertNull(supporter.getQuote(string, string.textRange.startOffset))
    // For 'x', start plus 2 is the closing quote, and getQuote returns the single quote.
    assertEquals("'", supporter.getQuote(at("'x'"), at("'x'").textRange.startOffset + 2)?.quote)
    // The first """ in the file opens the text block, whose leaf is not a string element.
    assertFalse(supporter.isStringElement(at("\"\"\"")))
    // Shift 3 puts the offset on the n of note, past the slashes and the space.
    assertTrue(supporter.isComment(at("// note", 3)))
    assertFalse(supporter.isComment(string))
  }

  @Test
  fun `brackets after the caret are paired through the brace matcher, a stray one is not`() {
    val context = JavaCaretFixture("class A { void f() { g(<caret>)) } }\n").context()
    // Offsets count from the caret after g(: 0 is the ) closing g(, 3 and 5 are the braces closing
    // f and A; the second ) at 1 has no opener and is left out.
    assertEquals(setOf(0, 3, 5), context.afterOffset.alreadyPairedBracketsOffsets)
  }
}
