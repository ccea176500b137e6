// Stand-in for the IntelliJ Platform host: the Inline Completion settings page.
package com.intellij.codeInsight.inline.completion.options

import com.intellij.openapi.options.Configurable

class InlineCompletionConfigurable : Configurable {
  override val displayName: String = "Inline Completion"
}
