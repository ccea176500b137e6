/*
 * Checks that trimming text from either end of a proposal keeps its details in step.
 * Matched-symbol indices shift by the removed prefix length and are dropped when they fall in
 * removed text; correctness error ranges shift or drop the same way. An analyzed proposal is
 * trimmed across suggestion and suffix as one text, and a prefix or suffix that does not match
 * returns the same object.
 */
package com.intellij.ml.inline.completion.impl

import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails.MATCHED_SYMBOLS_INDICES
import com.intellij.ml.inline.completion.impl.postprocessing.analyzer.CorrectnessAnalysisState
import com.intellij.openapi.util.TextRange
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class ProposalsTest {
  @Test
  fun `trimming a raw proposal shifts and drops matched indices`() {
    val raw = RawMLCompletionProposal("abcde;", 1.0).apply { details[MATCHED_SYMBOLS_INDICES] = setOf(0, 3, 5) }
    // Removing "ab" drops index 0 and shifts 3→1 and 5→3; removing ";" from the six-character text
    // drops index 5.
    assertEquals(setOf(1, 3), raw.trimPrefix("ab").details[MATCHED_SYMBOLS_INDICES])
    assertEquals(setOf(0, 3), raw.trimSuffix(";").details[MATCHED_SYMBOLS_INDICES])
    assertSame(raw, raw.trimPrefix("x"))
  }

  @Test
  fun `trimming an analyzed proposal works across suggestion and suffix`() {
    val error = CorrectnessError(TextRange(2, 6), Severity.CRITICAL, "unresolved")
    val proposal = AnalyzedMLCompletionProposal("foo(ba", 1.0, "r)", CorrectnessAnalysisState.Analyzed(listOf(error)))
      .apply { details[MATCHED_SYMBOLS_INDICES] = setOf(3, 7) }

    // "foo(bar" is longer than the suggestion "foo(ba", so the trim eats "r" from the suffix as
    // well.
    val trimmed = proposal.trimPrefix("foo(bar")
    assertEquals("" to ")", trimmed.suggestion to trimmed.suffix)
    // In "foo(bar)" index 3 is removed and 7 shifts to 0; the error at 2..6 lies wholly in the
    // removed text and is dropped.
    assertEquals(setOf(0), trimmed.details[MATCHED_SYMBOLS_INDICES])
    assertEquals(emptyList<CorrectnessError>(), trimmed.correctnessState.errors())

    val head = proposal.trimPrefix("fo").trimSuffix("r)")
    assertEquals("o(ba" to "", head.suggestion to head.suffix)
    // After removing "fo", indices 3 and 7 become 1 and 5; dropping the suffix "r)" then removes
    // 5, and the error 2..6 shifts to 0..4.
    assertEquals(setOf(1), head.details[MATCHED_SYMBOLS_INDICES])
    assertEquals(listOf(TextRange(0, 4)), head.correctnessState.errors().map { it.location })
    assertSame(proposal, proposal.trimSuffix("x)"))
  }
}
