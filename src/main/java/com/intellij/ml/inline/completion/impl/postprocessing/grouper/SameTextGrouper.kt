package com.intellij.ml.inline.completion.impl.postprocessing.grouper

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal

/** Groups the proposals whose valuable text is equal. */
object SameTextGrouper : RawProposalsGrouper {
  /**
   * Closing brackets, quotes, `;` and `,`; opening brackets stay valuable.
   */
  private const val NOT_VALUABLE = ")]}\"'`;,"

  /**
   * groupBy keeps first-occurrence order, so each key is the earliest proposal of its group.
   * "foo()" and "foo( );" both reduce to "foo(" and share a group.
   */
  override fun groupSimilar(proposals: List<RawMLCompletionProposal>): Map<RawMLCompletionProposal, List<RawMLCompletionProposal>> =
    proposals.groupBy { filterValuable(it.suggestion) }.values.associateBy { it.first() }

  /** Drops whitespace and what only closes or separates: closing brackets, quotes, `;` and `,`. */
  fun filterValuable(text: String): String = text.filterNot { it.isWhitespace() || it in NOT_VALUABLE }
}
