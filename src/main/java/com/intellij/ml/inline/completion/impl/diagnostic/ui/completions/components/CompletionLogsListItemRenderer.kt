/*
 * Renders one completion log entry as a list cell. Each call builds a fresh two-row panel. The
 * first row shows progress state, the client label, and proposed-to-shown result counts. The
 * second row shows the elapsed time. Panel colours follow the list's selection and focus state.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components

import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.MLCompletionLogItem
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.IntelliJSpacingConfiguration
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil

import java.awt.Component
import java.time.Duration

import javax.swing.JList
import javax.swing.ListCellRenderer

/**
 * A single shared renderer; it holds no per-cell state apart from the fixed spacing.
 */
object CompletionLogsListItemRenderer : ListCellRenderer<MLCompletionLogItem> {
  override fun getListCellRendererComponent(list: JList<out MLCompletionLogItem>,
                                            value: MLCompletionLogItem,
                                            index: Int,
                                            isSelected: Boolean,
                                            cellHasFocus: Boolean): Component {
    return panel {
      customizeSpacingConfiguration(spacing) {
        row {
          panel {
            row {
              progress(value.state)
                .gap(RightGap.SMALL)
              // E.g. client "a" with cache type "local" gives "a (local cache)"; a null client
              // reads "unknown client".
              label("${value.client ?: "unknown client"}${value.pluginCacheType?.let { " ($it cache)" } ?: ""}")
            }
            resizableColumn()
          }
          panel {
            row {
              label("${value.results.proposed ?: "?"}").gap(RightGap.SMALL)
              comment("\u2192").gap(RightGap.SMALL)
              label("${value.results.shown ?: "?"}").gap(RightGap.SMALL)
              // The counts row is hidden unless both counts are known, so the "?" fallbacks are
              // not displayed.
              visible(value.results.shown != null && value.results.proposed != null)
            }
          }
        }
        row {
          // E.g. a start 250 ms before finish gives "250ms"; with no start the text is empty.
          comment(
            if (value.start != null && value.finished != null)
              "${Duration.between(value.start, value.finished).toMillis()}ms"
            else ""
          ).align(AlignX.RIGHT)
          // The timing row appears only once the entry has a finish time.
          visible(value.finished != null)
        }
      }
    }.apply {
      border = JBUI.Borders.empty(0, 4)
      // Matching the list colours keeps selected and focused cells visually consistent with other
      // rows.
      background = UIUtil.getListBackground(isSelected, cellHasFocus)
      foreground = UIUtil.getListForeground(isSelected, cellHasFocus)
    }
  }

  /**
   * Narrows the vertical gap between rows to 2 so cells stay compact.
   */
  private val spacing = object : IntelliJSpacingConfiguration() {
    override val verticalComponentGap: Int = 2
  }
}
