/*
 * Checks which characters of a suggestion MLCompletionSkipTextMatcher matches to text already
 * after the caret. The result is read from the MATCHED_SYMBOLS_INDICES detail, which is null when
 * nothing matched.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.enclosure

import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails.MATCHED_SYMBOLS_INDICES
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.postprocessing.JavaCaretFixture
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MLCompletionSkipTextMatcherTest {
  private fun matched(text: String, suggestion: String): Set<Int>? {
    val fixture = JavaCaretFixture(text)
    // The matcher is built under a read action from the fixture's context; performMatching then
    // runs outside it.
    val matcher = fixture.read { MLCompletionSkipTextMatcher(fixture.kit, fixture.context()) }
    return matcher.performMatching(RawMLCompletionProposal(suggestion, 1.0)).details[MATCHED_SYMBOLS_INDICES]
  }

  @Test
  fun `the text after the caret is matched to the closers the suggestion does not pair itself`() {
    // In bar(1));, index 5 is the ) closing bar( itself; 6 and 7, the second ) and the ;, stand
    // for the ); already after the caret.
    assertEquals(setOf(6, 7), matched("class A {\n  void f() {\n    foo(<caret>);\n  }\n}\n", "bar(1));"))
    // bar(1) closes only its own paren, so nothing matches and the detail is null.
    assertEquals(null, matched("class A {\n  void f() {\n    foo(<caret>);\n  }\n}\n", "bar(1)"))
  }

  @Test
  fun `a closer on a following line is matched across the line break, whitespace alone is given back`() {
    val text = "class A {\n  void f() {\n    if (ok) {<caret>\n    }\n  }\n}\n"
    // The text after the caret is a line break, four spaces and }; the matched indices are the
    // suggestion's line break and first four spaces, 0 to 4, and its } at 16.
    assertEquals(setOf(0, 1, 2, 3, 4, 16), matched(text, "\n      x();\n    }"))
    // Without the closing brace only whitespace could match, and that yields no match at all.
    assertEquals(null, matched(text, "\n      x();"))
  }
}
