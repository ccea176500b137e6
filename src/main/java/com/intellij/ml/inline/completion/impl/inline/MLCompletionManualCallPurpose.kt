package com.intellij.ml.inline.completion.impl.inline

/**
 * Describes the purpose of a manual ML completion call.
 */
sealed interface MLCompletionManualCallPurpose {
  /**
   * Used in multiline mode to show remaining multiline suggestions.
   */
  data object ShowRemainingMultiline : MLCompletionManualCallPurpose

  /**
   * Appears when a lookup item is inserted to trigger ML completion.
   */
  data object LookupItemInserted : MLCompletionManualCallPurpose

  /**
   * The lookup's first line in RemDev is the case this purpose marks.
   */
  data object RemDevLookupFirstLine : MLCompletionManualCallPurpose

  /**
   * Appears when an ML Full-Line failed to return a suggestion.
   */
  data object AutoRetry : MLCompletionManualCallPurpose
}
