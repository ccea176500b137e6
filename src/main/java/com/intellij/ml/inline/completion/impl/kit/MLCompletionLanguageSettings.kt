/*
 * Per-language settings: the multiline policy and whether filters are muted.
 */
package com.intellij.ml.inline.completion.impl.kit

interface MLCompletionLanguageSettings {
  val multilinePolicy : MultilinePolicyType
  val muteFilters : Boolean
}
