/*
 * Checks SameTextGrouper. groupSimilar keys each group by its first proposal in input order and
 * lists the members in that order. filterValuable drops the characters that do not count toward
 * similarity.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.grouper

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SameTextGrouperTest {
  @Test
  fun `proposals differing only in closers and separators form one group under the first`() {
    val a = RawMLCompletionProposal("foo(bar);", 0.5)
    val b = RawMLCompletionProposal("baz()", 0.4)
    val c = RawMLCompletionProposal("foo( bar )", 0.3)
    val groups = SameTextGrouper.groupSimilar(listOf(a, b, c))
    // c reduces to the same text as a, so only a and b start groups.
    assertEquals(listOf(a, b), groups.keys.toList())
    assertEquals(listOf(a, c), groups[a])
    // From foo("", 'x'); only foo(x is kept: the quotes, comma, space, closer and semicolon all
    // go, while the opener stays.
    assertEquals("foo(x", SameTextGrouper.filterValuable("foo(\"\", 'x');"))
  }
}
