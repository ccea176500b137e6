/*
 * Checks the closing text MLProposalSuffixComputer appends after a suggestion, with the caret
 * inside a method. The three cases are an open bracket in the suggestion, a block spread over
 * lines, and a closer already standing after the caret.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.analyzer

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.postprocessing.JavaCaretFixture
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MLProposalSuffixComputerTest {
  /**
   * Builds a new fixture on every call; getSuffix runs under a read action, with the suggestion at
   * score 1.0.
   */
  private fun suffix(text: String, suggestion: String): String {
    val fixture = JavaCaretFixture(text)
    val computer = MLProposalSuffixComputer(fixture.kit, fixture.file, fixture.editor, fixture.offset)
    return fixture.read { computer.getSuffix(RawMLCompletionProposal(suggestion, 1.0)) }
  }

  @Test
  fun `closes what the suggestion opens but not what the text before the caret opened`() {
    // foo( is already closed by the ); after the caret, so only the paren of bar(1 is closed.
    assertEquals(")", suffix("class A {\n  void f() {\n    foo(<caret>);\n  }\n}\n", "bar(1"))
  }

  @Test
  fun `a block opened on an earlier line is closed on a new line with that line's indent`() {
    // The suffix starts with a line break and indents } by four spaces, the indent of the if line
    // rather than the six of run();.
    assertEquals("\n    }", suffix("class A {\n  void f() {\n    <caret>\n  }\n}\n", "if (ok) {\n      run();"))
  }

  @Test
  fun `a closer already after the caret that no open before it pairs is not added again`() {
    // The ) after the caret already closes the paren of g(1, so nothing is added.
    assertEquals("", suffix("class A {\n  void f() {\n    <caret>)\n  }\n}\n", "g(1"))
  }
}
