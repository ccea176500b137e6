/*
 * Builds a form for injecting mock completion responses into the diagnostics mock service. The
 * text area and percentage field write through bound atomic properties. "Add" sends the text and
 * the score scaled to 0.0–1.0, then sets mockApplied. That flag enables both reset buttons and
 * shows a large banner. Both resets clear the mock, and the second also invalidates all plugin
 * caches. The form is wrapped in a scroll pane that is exposed as component.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.mock

import com.intellij.ml.inline.completion.MessageBundle
import com.intellij.ml.inline.completion.impl.cache.MLInlineCompletionCacheController
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionDiagnosticsMockService
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.PANEL_PADDING
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.JBColor
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.bindIntText
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.rows
import java.awt.Color
import javax.swing.JComponent
import javax.swing.ScrollPaneConstants

internal class MockWindow : Disposable {
  /**
   * Drives enabledIf on the reset buttons and visibleIf on the banner; only this window's buttons
   * change it, so it reflects actions taken here.
   */
  private val mockApplied = AtomicBooleanProperty(false)
  private val suggestion = AtomicProperty("")
  /**
   * Percentage that defaults to 100, which is sent as probability 1.0.
   */
  private val score = AtomicProperty(100)

  private val mainPane: JComponent
  val component: JComponent get() = mainPane
  override fun dispose() {}

  init {
    val dialogPanel: DialogPanel = panel {
      row {
        textArea()
          .rows(7)
          .bindText(suggestion)
          .applyToComponent {
            font = EditorColorsManager.getInstance().globalScheme.getFont(EditorFontType.PLAIN)
            emptyText.text = MessageBundle.message("ml.completion.diagnostics.mock.response.title")
          }
          .resizableColumn()
          .align(AlignX.FILL)
      }
      row {
        // The field accepts 0..100 and writes into score, so the scaled value stays within
        // 0.0–1.0.
        intTextField(0..100).bindIntText(score).label(MessageBundle.message("ml.completion.diagnostics.mock.response.probability.label"))
      }
      row {
        button(MessageBundle.message("ml.completion.diagnostics.mock.button.add")) {
          // The score is divided by 100.0, so 75 is sent as 0.75.
          MLCompletionDiagnosticsMockService.getInstance().addMockResponse(suggestion.get(), score.get() / 100.0)
          mockApplied.set(true)
        }
        button(MessageBundle.message("ml.completion.diagnostics.mock.button.reset.mock")) {
          MLCompletionDiagnosticsMockService.getInstance().clearMock()
          mockApplied.set(false)
        }.enabledIf(mockApplied)
        // Clears the mock and resets the flag first, then invalidates caches.
        button(MessageBundle.message("ml.completion.diagnostics.mock.button.reset.mock.and.plugin.caches")) {
          MLCompletionDiagnosticsMockService.getInstance().clearMock()
          mockApplied.set(false)
          MLInlineCompletionCacheController.invalidateAllCaches()
        }.enabledIf(mockApplied)
      }
      row {
        cell(createMockedSign()).visibleIf(mockApplied)
      }
    }
    dialogPanel.border = PANEL_PADDING
    // mainPane is assigned once here, and component returns it.
    mainPane = dialogPanel.scrollable()
  }

  // Large banner shown while a mock is active; each letter gets a shade derived from the previous one.
  private fun createMockedSign(): SimpleColoredComponent {
    val component = SimpleColoredComponent()
    val scheme = EditorColorsManager.getInstance().globalScheme
    component.font = scheme.getFont(EditorFontType.CONSOLE_BOLD).deriveFont(100f)
    val text = "MOCKED"
    // The start colour is the same for light and dark themes.
    var prev: JBColor = JBColor(Color(204, 102, 255), Color(204, 102, 255))
    for (c in text) {
      component.append(c.toString(), SimpleTextAttributes(SimpleTextAttributes.STYLE_BOLD, prev))
      // Each next colour uses prev.darker() for the light variant and prev.brighter() for the dark
      // variant, so all six letters shift step by step from the first.
      prev = JBColor(prev.darker(), prev.brighter())
    }
    return component
  }

  /**
   * The vertical bar appears only when the form is taller than the view, and horizontal scrolling
   * is never offered.
   */
  private fun DialogPanel.scrollable(): JComponent = JBScrollPane(this).apply {
    this.verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
    this.horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
  }
}
