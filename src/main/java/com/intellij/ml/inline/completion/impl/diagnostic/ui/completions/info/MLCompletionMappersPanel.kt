/*
 * Builds a diagnostic tab that shows, for each proposal mapper, a bold title with its timing and
 * how many invocations it changed, followed by one side-by-side diff panel per recorded mapping.
 * Callers fill it step by step: addWholeStepTime updates a bound text row, while addMapper and
 * afterTransformations append a title and its diffs to a vertical panel and enable the tab.
 * MapperTitleRenderer gathers property builders and renders them as "name [p1, p2]".
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.info

import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.ml.inline.completion.impl.MLCompletionProposal
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.PANEL_PADDING
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.SideTabs
import com.intellij.ml.inline.completion.impl.postprocessing.transformer.DiagnosableProposalTransformer
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.NlsSafe
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import kotlin.time.Duration

import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel

internal class MLCompletionMappersPanel(
  @NlsSafe override val title: String,
  private val disposable: CompletionsWindowTabs
) : SideTabs.TabComponent {
  /**
   * The vertical BoxLayout stacks each title above its diffs in the order they were added; nothing
   * here ever removes items.
   */
  private val itemsPanel = JPanel().apply {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
  }
  /**
   * Bound through bindText, so set() updates the label in place; it starts empty, so the row shows
   * no text until addWholeStepTime runs.
   */
  private val wholeStepTimeText = AtomicProperty("")

  override val component = panel {
    row {
      text("").bindText(wholeStepTimeText)
    }
    row {
      cell(itemsPanel)
    }
  }.apply {
    border = PANEL_PADDING
  }
  /**
   * Starts false, and each public add method sets it to true, so the tab becomes enabled only once
   * it has content.
   */
  override val isEnabled = AtomicProperty(false)

  fun addWholeStepTime(duration: Duration) {
    // inWholeMilliseconds truncates, so a duration of 12.8 ms shows as "12ms".
    wholeStepTimeText.set("Whole step time: ${duration.inWholeMilliseconds}ms")
  }

  fun addMapper(mapperDiagnostics: DiagnosableProposalTransformer.MapperDiagnostics) {
    isEnabled.set(true)
    val titleRenderer = MapperTitleRenderer(mapperName = mapperDiagnostics.name)
      .withProperty { append(String.format("%.3f ms", mapperDiagnostics.totalTimeMs), SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES); append(" in total", SimpleTextAttributes.GRAYED_ATTRIBUTES) }
      .withProperty {
        // Only invocations that produced a recorded mapping count as transformed, so 3 mappings
        // over 10 invocations reads "3 out of 10 transformed".
        val transformedNumber = mapperDiagnostics.mappings.size
        val totalNumber = mapperDiagnostics.invocations
        append("$transformedNumber out of $totalNumber", SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
        append(" transformed", SimpleTextAttributes.GRAYED_ATTRIBUTES)
      }
    val renderedMappings = mapperDiagnostics.mappings.map {
      renderMapping(original = it.original, transformed = it.transformed, "Before \"${mapperDiagnostics.name}\"", "After \"${mapperDiagnostics.name}\"")
    }
    addMapper(titleRenderer.render(), renderedMappings)
  }

  fun afterTransformations(original: List<MLCompletionProposal>, transformed: List<MLCompletionProposal>) {
    isEnabled.set(true)
    val titleRenderer = MapperTitleRenderer("After all transformations")
    // zip pairs proposals by index and stops at the shorter list, so extra proposals in either
    // list get no diff panel.
    val renderedMappings = original.zip(transformed).map { (original, transformed) ->
      renderMapping(original, transformed, "Before All", "After All")
    }
    addMapper(titleRenderer.render(), renderedMappings)
  }

  private fun addMapper(title: SimpleColoredComponent, mappings: List<JComponent>) {
    itemsPanel.add(title)
    mappings.forEach(itemsPanel::add)
  }

  private class MapperTitleRenderer(private val mapperName: String) {
    private val propertiesBuilders = mutableListOf<SimpleColoredComponent.() -> Unit>()

    fun withProperty(builder: SimpleColoredComponent.() -> Unit): MapperTitleRenderer {
      propertiesBuilders.add(builder)
      return this
    }

    fun render(): SimpleColoredComponent {
      val component = SimpleColoredComponent()
      component.append(mapperName, SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
      // With no builders the title is the bare name with no brackets, as for "After all
      // transformations".
      if (propertiesBuilders.isNotEmpty()) {
        component.append(" [")
        propertiesBuilders.forEachIndexed { i, builder ->
          builder(component)
          // The separator goes only between builders, so two builders render as "name [a, b]" with
          // no trailing comma.
          if (i < propertiesBuilders.size - 1) {
            component.append(", ")
          }
        }
        component.append("]")
      }
      return component
    }
  }

  private fun renderMapping(original: MLCompletionProposal, transformed: MLCompletionProposal,
                            title1: String, title2: String): JComponent {
    val contentFactory = DiffContentFactory.getInstance()
    val originalContent = contentFactory.create(original.suggestion)
    val transformedContent = contentFactory.create(transformed.suggestion)
    val request = SimpleDiffRequest(null, originalContent, transformedContent, title1, title2)
    // Passing the tabs object as the disposable ties each diff panel's lifetime to it; no project
    // or window is supplied.
    val panel = DiffManager.getInstance().createRequestPanel(null, disposable, null)
    panel.setRequest(request)
    return panel.component
  }
}
