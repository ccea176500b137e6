/*
 * Common view of a proposal: its text, score and typed details.
 */
package com.intellij.ml.inline.completion.impl

interface MLCompletionProposal {
  val suggestion: String
  val score: Double
  val details: DetailsHolder
}
