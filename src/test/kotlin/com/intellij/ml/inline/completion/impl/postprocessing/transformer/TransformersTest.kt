/*
 * Checks two proposal transformers on one line inside a method body.
 * MatchTextAfterCaretTransformer marks the suggestion characters that match the text after the
 * caret and records every proposal it changes. TrimByUnbalancedCloseEnclosureTransformer cuts a
 * suggestion before a closer the suggestion did not open. Each transformer is built and run under
 * the fixture's read action.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.transformer

import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails.MATCHED_SYMBOLS_INDICES
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.postprocessing.JavaCaretFixture
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class TransformersTest {
  /**
   * Wraps the given line into a method body; the line must hold the <caret> marker.
   */
  private fun fixture(line: String) = JavaCaretFixture("class A {\n  void f() {\n    $line\n  }\n}\n")

  @Test
  fun `matching the text after the caret marks the skipped closers and records the mapping`() {
    val fixture = fixture("foo(<caret>);")
    val transformer = fixture.read { MatchTextAfterCaretTransformer(fixture.kit, fixture.context()) }
    val unmatched = RawMLCompletionProposal("bar", 1.0)
    val proposal = RawMLCompletionProposal("bar);", 1.0)
    val result = fixture.read { transformer.transform(proposal) }
    // In bar);, index 3 is ) and 4 is ;, the two characters already present after the caret.
    assertEquals(setOf(3, 4), result.details[MATCHED_SYMBOLS_INDICES])
    // A proposal with nothing to match comes back as the same object.
    assertSame(unmatched, fixture.read { transformer.transform(unmatched) })
    // Only the changed proposal is recorded in the diagnostics mappings, as the original of its
    // mapping.
    assertEquals(listOf(proposal), transformer.provideDiagnostics().mappings.map { it.original })
  }

  @Test
  fun `a suggestion is cut before a closer that the text already closes or nothing opened`() {
    val closed = fixture("foo(<caret>);")
    val trim = closed.read { TrimByUnbalancedCloseEnclosureTransformer(closed.kit, closed.context()) }
    // With ); after the caret, bar) + baz() is cut before its first ), which would close foo(
    // rather than anything in the suggestion.
    assertEquals("bar", closed.read { trim.transform(RawMLCompletionProposal("bar) + baz()", 1.0)) }.suggestion)
    // In a[0}] the } has no opener, so the cut falls before it, even though the ] after it would
    // close [.
    assertEquals("a[0", closed.read { trim.transform(RawMLCompletionProposal("a[0}]", 1.0)) }.suggestion)

    val open = fixture("foo(<caret>")
    val keep = open.read { TrimByUnbalancedCloseEnclosureTransformer(open.kit, open.context()) }
    val proposal = RawMLCompletionProposal("bar) + 1;", 1.0)
    // With nothing after the caret, the ) is needed to close foo(, so the proposal comes back
    // unchanged as the same object.
    assertSame(proposal, open.read { keep.transform(proposal) })
  }
}
