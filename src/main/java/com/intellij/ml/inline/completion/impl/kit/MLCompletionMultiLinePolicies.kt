/*
 * Decides whether a completion request may get multi-line suggestions by turning a policy type
 * into a strategy object with a suspend check. Disabled and Enforced return fixed results.
 * Suitable delegates to MLCompletionMultilineUtils.isMultiLineSuitable. Relaxed first enforces
 * multi-line when the line after the caret is blank and otherwise falls back to the same
 * suitability test.
 */
package com.intellij.ml.inline.completion.impl.kit

import com.intellij.ml.inline.completion.impl.MLCompletionRequest
import com.intellij.ml.inline.completion.impl.inline.MLCompletionMultilineUtils
import com.intellij.ml.inline.completion.impl.inline.MultiLineApplicabilityResult
import com.intellij.openapi.util.TextRange

object MLCompletionMultiLinePolicies {
  /**
   * Suitable and Relaxed keep the request for their later check, while the two singleton policies
   * ignore it.
   */
  fun toPolicy(type: MultilinePolicyType, request: MLCompletionRequest<*>): MLCompletionMultiLinePolicy =
    when (type) {
      MultilinePolicyType.DISABLED -> Disabled
      MultilinePolicyType.ENFORCED -> Enforced
      MultilinePolicyType.SUITABLE -> Suitable(request)
      MultilinePolicyType.RELAXED -> Relaxed(request)
    }

  object Disabled : MLCompletionMultiLinePolicy {
    override suspend fun check(): MultiLineApplicabilityResult {
      return MultiLineApplicabilityResult.DISABLED_BY_LANGUAGE_SUPPORTER
    }
  }

  object Enforced : MLCompletionMultiLinePolicy {
    override suspend fun check(): MultiLineApplicabilityResult {
      return MultiLineApplicabilityResult.ENFORCED
    }
  }

  class Suitable(val request: MLCompletionRequest<*>) : MLCompletionMultiLinePolicy {
    override suspend fun check(): MultiLineApplicabilityResult {
      return MLCompletionMultilineUtils.isMultiLineSuitable(request)
    }
  }

  open class Relaxed(val request: MLCompletionRequest<*>) : MLCompletionMultiLinePolicy {
    // On the last line of the document, the current line itself is checked.
    protected fun MLCompletionRequest<*>.isNextLineBlank(): Boolean {
      val currentLine = parameters.editor.document.getLineNumber(parameters.offset)
      val nextLineNumber = (currentLine + 1).coerceAtMost(parameters.editor.document.lineCount - 1)
      // Text between the line's start and end offsets counts as blank when it is empty or only
      // whitespace, so an indented empty line still enforces multi-line.
      return parameters.editor.document.getText(
        TextRange(
          parameters.editor.document.getLineStartOffset(nextLineNumber),
          parameters.editor.document.getLineEndOffset(nextLineNumber)
        )
      ).isBlank()
    }

    override suspend fun check(): MultiLineApplicabilityResult {
      if (request.isNextLineBlank()) {
        return MultiLineApplicabilityResult.ENFORCED
      }
      return MLCompletionMultilineUtils.isMultiLineSuitable(request)
    }
  }
}
