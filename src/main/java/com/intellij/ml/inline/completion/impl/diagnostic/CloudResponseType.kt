/*
 * Classifies string values into a fixed set of response kinds, with UNKNOWN as the fallback.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

enum class CloudResponseType {
  RESPONSE,
  SKIP,
  RANDOM_PASS,
  FILTERED_TO_SINGLE_LINE,
  DUPLICATE_LINES_TRUNCATED,
  /**
   * UNKNOWN has no matching string and is returned only as the fallback.
   */
  UNKNOWN;

  companion object {
    /**
     * Matches exact, case-sensitive strings; for example "CompletionGenerationSkip" gives SKIP,
     * while null or any other value gives UNKNOWN.
     */
    fun fromValue(value: String?): CloudResponseType {
      return when (value) {
        "CompletionGenerationSkip" -> SKIP
        "CompletionGenerationResponse" -> RESPONSE
        "CompletionGenerationFilteredToSingleLine" -> FILTERED_TO_SINGLE_LINE
        "CompletionGenerationRandomPass" -> RANDOM_PASS
        "CompletionGenerationDuplicateLinesTruncated" -> DUPLICATE_LINES_TRUNCATED
        else -> UNKNOWN
      }
    }
  }
}
