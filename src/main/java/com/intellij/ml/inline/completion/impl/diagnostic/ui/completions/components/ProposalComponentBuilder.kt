/*
 * Builds a Swing panel that shows an inline-completion proposal, an optional description and an
 * optional preview of the proposal inside its surrounding code. Callers chain the setters, each of
 * which returns the same builder, and then call build(), which reads whatever state the setters
 * left. Text viewers pile up in a vertical stack, while the preview and the description hold one
 * value each, and a later call replaces the earlier one.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components

import com.intellij.ml.inline.completion.MessageBundle
import com.intellij.ml.inline.completion.impl.diagnostic.PreviewContext
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.util.TextRange
import com.intellij.ui.dsl.builder.AlignY
import com.intellij.ui.dsl.builder.panel
import java.awt.Dimension
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel

internal class ProposalComponentBuilder(private val disposable: Disposable) {
  private val textComponent: JPanel = JPanel()
    .apply {
      layout = BoxLayout(this, BoxLayout.Y_AXIS)
    }
  private var previewComponent: JComponent? = null
  private var description: String? = null

  /**
   * Each call appends another viewer under the earlier ones, with no highlighted range and a line
   * offset of 0.
   */
  fun setText(text: String, customHighlighting: List<Pair<TextRange, TextAttributes>> = emptyList()): ProposalComponentBuilder {
    val component = createCodeViewerComponent(
      text,
      null,
      PlainTextFileType.INSTANCE,
      0,
      disposable = disposable,
      customHighlighting = customHighlighting,
    ).apply {
      minimumSize = Dimension(300, 50)
    }
    textComponent.add(component)
    return this
  }

  /**
   * Example: with an 8-line prefix, deltaPrefix is 3, so 3 lines are dropped and 5 remain. The
   * proposal is then appended straight onto the last prefix line, followed by its own lines plus 5
   * more lines from the suffix. A null context leaves any earlier preview in place. The viewer is
   * tied to the disposable passed here, not the one given to the constructor.
   */
  fun setPreview(proposal: String, previewContext: PreviewContext?, disposable: Disposable): ProposalComponentBuilder {
    if (previewContext == null) return this
    // Show up to five lines of context before and after the proposal
    val deltaPrefix = previewContext.prefix.lines().size - 5
    val startLineOffset = deltaPrefix.coerceAtLeast(0)
    val prefix = previewContext.prefix.lines().drop(startLineOffset).joinToString("\n")
    val previewText = (proposal + previewContext.suffix).lines().take(5 + proposal.lines().size).joinToString("\n")

    val content = prefix + previewText
    // Shifting by the trimmed prefix length makes the range cover the proposal's characters inside
    // the combined content.
    val proposalRange = TextRange(0, proposal.length).shiftRight(prefix.length)
    val fileType = previewContext.language.associatedFileType ?: PlainTextFileType.INSTANCE
    val component = createCodeViewerComponent(content, proposalRange, fileType, startLineOffset, disposable).apply {
      minimumSize = Dimension(500, 50)
    }
    previewComponent = component
    return this
  }

  fun setDescription(description: String): ProposalComponentBuilder {
    this.description = description
    return this
  }

  /**
   * Puts the text column and the preview column side by side, both aligned to the top. The
   * description row stays empty when no description was set.
   */
  fun build(): JPanel {
    return panel {
      row {
        panel {
          row {
            text(MessageBundle.message("ml.completion.diagnostics.completion.title"))
          }
          row {
            cell(textComponent)
          }
          row {
            description?.let { text(it) }
          }
        }.align(AlignY.TOP)
        if (previewComponent != null) {
          panel {
            row {
              text(MessageBundle.message("ml.completion.diagnostics.preview.title"))
            }
            row {
              cell(previewComponent!!)
            }
          }.align(AlignY.TOP)
        }
      }
    }
  }
}
