/*
 * Renders a context message as a side tab. The header shows the assembly time and source file,
 * followed by stacked text blocks for the text before the caret, the text after it and each
 * gathered item. The tab starts disabled and turns itself on when a context arrives.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.info

import com.intellij.ml.inline.completion.impl.diagnostic.ContextMessage
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.PANEL_PADDING
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.ProposalComponentBuilder
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.SideTabs
import com.intellij.openapi.Disposable
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.util.NlsSafe
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import javax.swing.BoxLayout
import javax.swing.JPanel

/**
 * Shows the context sent to the model: the text before and after the caret, and each gathered item.
 */
internal class MLCompletionContextPanel(@NlsSafe override val title: String, private val disposable: Disposable) :
  SideTabs.TabComponent {
  /**
   * Starts false and becomes true on the first addContext call.
   */
  override val isEnabled = AtomicProperty(false)
  /**
   * Bound to the header text, so setting it updates the label.
   */
  private val assembleTimeText = AtomicProperty("")
  /**
   * The vertical box layout puts each added block under the previous one.
   */
  private val itemsPanel = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }

  override val component = JBScrollPane(
    panel {
      row {
        text("").bindText(assembleTimeText)
      }
      row {
        cell(itemsPanel)
      }
    }.apply {
      border = PANEL_PADDING
    }
  )

  /**
   * Appends rather than replaces: a second call stacks another set of blocks, while the header
   * shows only the latest message.
   */
  fun addContext(context: ContextMessage) {
    isEnabled.set(true)
    assembleTimeText.set("Assembled in ${context.timeToAssemble.inWholeMilliseconds}ms from ${context.filepath}")
    itemsPanel.add(ProposalComponentBuilder(disposable).setText(context.prefix).setDescription("Before the caret").build())
    itemsPanel.add(ProposalComponentBuilder(disposable).setText(context.suffix).setDescription("After the caret").build())
    // One block per gathered item, labelled with its type and file path.
    context.items.forEach {
      itemsPanel.add(ProposalComponentBuilder(disposable).setText(it.content).setDescription("${it.type}: ${it.filepath}").build())
    }
  }
}
