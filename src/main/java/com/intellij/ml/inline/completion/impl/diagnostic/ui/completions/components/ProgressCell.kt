package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components

import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.MLCompletionLogItem
import com.intellij.ui.JBColor
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import javax.swing.JLabel

/**
 * A cell showing the request's state: an ellipsis while it runs, a green check once it succeeded.
 */
internal fun Row.progress(state: MLCompletionLogItem.State): Cell<JLabel> = when (state) {
  // The when is exhaustive over State, so a new state needs a branch here.
  MLCompletionLogItem.State.IN_PROGRESS -> label("\u2026").applyToComponent { toolTipText = "In progress" }
  MLCompletionLogItem.State.SUCCEEDED -> label("\u2713").applyToComponent { foreground = JBColor.GREEN; toolTipText = "Succeeded" }
}
