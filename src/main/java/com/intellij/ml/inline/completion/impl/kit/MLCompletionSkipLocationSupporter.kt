package com.intellij.ml.inline.completion.impl.kit

import com.intellij.ml.inline.completion.impl.MLCompletionParameters
import com.intellij.util.concurrency.annotations.RequiresReadLock

/**
 * Tells whether completion is skipped at the caret, and why.
 */
interface MLCompletionSkipLocationSupporter {
  /** Null when completion goes on. */
  @RequiresReadLock
  fun getSkipReason(parameters: MLCompletionParameters): SkipLocationReason?

  /**
   * Skips comments: the element at the caret, or the one just before it when the caret ends it (the end of a line
   * comment, not of a closed block comment).
   */
  open class Base(private val stringLiteralSupporter: MLCompletionStringLiteralSupporter) : MLCompletionSkipLocationSupporter {
    override fun getSkipReason(parameters: MLCompletionParameters): SkipLocationReason? {
      val position = parameters.position
      // The element that ends exactly at the caret. It is null at offset 0 or when the caret is
      // inside that element.
      val before = parameters.offset.takeIf { it > 0 }?.let { parameters.file.findElementAt(it - 1) }
        ?.takeIf { it.textRange.endOffset == parameters.offset }
      val inComment = stringLiteralSupporter.isComment(position) ||
                      before != null && stringLiteralSupporter.isComment(before) && !before.text.endsWith("*/")
      return if (inComment) SkipLocationReason.COMMENT else null
    }
  }
}
