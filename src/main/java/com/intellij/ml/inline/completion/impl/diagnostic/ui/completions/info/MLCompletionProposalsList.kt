/*
 * Displays ML completion proposals from different pipeline stages as a diagnostic side tab: raw
 * proposals with probabilities, grouped variants, filtered proposals, correctness-analyzed
 * proposals and filter-model verdicts. The list-appending methods build one Swing component per
 * row and append it to a vertically stacked items panel, so rows appear in call order and are
 * never removed. Most of these methods return early on empty input and otherwise switch the tab
 * on. The summary setters only write observable strings bound to text rows above the list, and
 * those rows stay hidden while their string is blank.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.info

import com.intellij.ml.inline.completion.MessageBundle
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionProposal
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.diagnostic.CloudFilterModel
import com.intellij.ml.inline.completion.impl.diagnostic.FilterModelMessage
import com.intellij.ml.inline.completion.impl.diagnostic.PreviewContext
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.PANEL_PADDING
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.ProposalComponentBuilder
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.SideTabs
import com.intellij.ml.inline.completion.impl.inline.MultiLineApplicabilityResult
import com.intellij.ml.inline.completion.impl.postprocessing.analyzer.CorrectnessAnalysisState
import com.intellij.ml.inline.completion.impl.postprocessing.filter.ProposalFilter
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.markup.EffectType
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.observable.util.transform
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.TextRange
import com.intellij.ui.JBColor
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import javax.swing.BoxLayout
import javax.swing.JPanel
import kotlin.math.roundToInt
import kotlin.time.Duration

/**
 * The disposable is handed to every ProposalComponentBuilder and to setPreview, so the components
 * built here are created against that lifetime.
 */
internal class MLCompletionProposalsList(@NlsSafe override val title: String, private val disposable: Disposable) :
    SideTabs.TabComponent {
    /**
     * Starts false and is set true only by the list-appending methods; the summary setters never
     * change it.
     */
    override val isEnabled = AtomicProperty(false)
    /**
     * Blank means hidden: each summary row's visibleIf checks its string with isNotBlank.
     */
    private val wholeStepTimeText = AtomicProperty("")
    /**
     * The Y_AXIS BoxLayout stacks appended rows top to bottom in the order the add methods are
     * called.
     */
    private val itemsPanel = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    private val cloudModelResponseType = AtomicProperty("")
    private val cloudFilterModelProbability = AtomicProperty("")
    private val multiLineDecision = AtomicProperty("")
    override val component = JBScrollPane(
        panel {
            row {
                text("").bindText(wholeStepTimeText)
            }.visibleIf(wholeStepTimeText.transform { it.isNotBlank() })
            row {
                text("").bindText(cloudModelResponseType)
            }.visibleIf(cloudModelResponseType.transform { it.isNotBlank() })
            row {
                text("").bindText(cloudFilterModelProbability)
            }.visibleIf(cloudFilterModelProbability.transform { it.isNotBlank() })
            row {
                text("").bindText(multiLineDecision)
            }.visibleIf(multiLineDecision.transform { it.isNotBlank() })
            row {
                cell(itemsPanel)
            }
        }.apply {
            border = PANEL_PADDING
        }
    )


    /**
     * Score is scaled to a rounded percent, for example 0.874 becomes 87.4 and shows as
     * "Probability 87%".
     */
    fun add(proposals: List<MLCompletionProposal>, previewContext: PreviewContext? = null) {
        if (proposals.isEmpty()) return
        isEnabled.set(true)
        proposals.map {
            ProposalComponentBuilder(disposable).setText(it.suggestion)
                .setPreview(it.suggestion, previewContext, disposable)
                .setDescription("Probability ${(it.score * 100).roundToInt()}%")
                .build()
        }.forEach(itemsPanel::add)
    }

    /**
     * Each key gives one plain row, followed by its group members indented four spaces in gray;
     * members whose text equals the key's are skipped, so a key "foo()" with ["foo()", "foo(x)"]
     * yields two rows.
     */
    fun addGroups(groups: Map<RawMLCompletionProposal, List<RawMLCompletionProposal>>) {
        if (groups.isEmpty()) return
        isEnabled.set(true)
        val components = groups.flatMap { entry ->
            listOf(SimpleColoredComponent().apply { append(entry.key.suggestion) }) + entry.value.filter { it.suggestion != entry.key.suggestion }.map {
                SimpleColoredComponent().apply {
                    append("    " + it.suggestion, detailsTextAttributes)
                }
            }
        }
        components.forEach(itemsPanel::add)
    }

    /**
     * A proposal with any filter is struck out in red over its whole text, and only the first
     * filter's debug description is shown; an empty filter list leaves the text unstyled with an
     * empty description.
     */
    fun <T : MLCompletionProposal> addFiltered(items: Map<T, List<ProposalFilter>>) {
        if (items.isEmpty()) return
        isEnabled.set(true)
        items.map { (proposal, filters) ->
            val firstFilteredBy = filters.firstOrNull()
            ProposalComponentBuilder(disposable)
                .setText(
                    proposal.suggestion,
                    if (filters.isEmpty()) emptyList() else listOf(
                        TextRange(0, proposal.suggestion.length) to redStrikeoutAttributes
                    )
                )
                .setDescription(firstFilteredBy?.debugDescription ?: "")
                .build()
        }.forEach(itemsPanel::add)
    }

    fun addAnalyzed(proposals: List<AnalyzedMLCompletionProposal>) {
        if (proposals.isEmpty()) return
        isEnabled.set(true)
        proposals.map { analyzedProposal ->
            if (analyzedProposal.correctnessState is CorrectnessAnalysisState.Unknown) ProposalComponentBuilder(disposable).setText(analyzedProposal.suggestion)
                .setDescription(MessageBundle.message("ml.completion.diagnostics.no.semantic.correctness.information"))
                .build() else {
                val analysisErrors = analyzedProposal.correctnessState.errors()
                // One underline color per character; critical errors override acceptable ones
                val colorArray =
                    Array<JBColor>(analyzedProposal.suggestion.length) { JBColor.GREEN }
                // Locations are half-open ranges used directly as indices into colorArray, so an
                // error at 3 until 5 recolors characters 3 and 4 and must lie within the
                // suggestion's length.
                analysisErrors.filter { it.severity == Severity.ACCEPTABLE }
                    .flatMap {
                        it.location.startOffset until it.location.endOffset
                    }.forEach { colorArray[it] = JBColor.YELLOW }
                analysisErrors.filter { it.severity == Severity.CRITICAL }
                    .flatMap {
                        it.location.startOffset until it.location.endOffset
                    }.forEach { colorArray[it] = JBColor.RED }
                // Each character gets its own one-character range with a wavy underline in its
                // color; with no errors the whole text is green and the description, joined with
                // ", ", is empty.
                ProposalComponentBuilder(disposable).setText(
                    analyzedProposal.suggestion,
                    colorArray.mapIndexed { index, color ->
                        TextRange(index, index + 1) to TextAttributes().apply {
                            effectType = EffectType.WAVE_UNDERSCORE
                            effectColor = color
                        }
                    }
                ).setDescription(analysisErrors.joinToString { it.debugName }).build()
            }
        }.forEach(itemsPanel::add)
    }

    /**
     * Unlike the other list methods this has no empty-input guard and always enables the tab; a
     * failed verdict strikes out the full suggestion.
     */
    fun addFilterModelResponse(message: FilterModelMessage) {
        isEnabled.set(true)
        itemsPanel.add(
            ProposalComponentBuilder(disposable)
                .setText(
                    message.proposal.suggestion,
                    if (message.pass) emptyList() else listOf(
                        TextRange(
                            0,
                            message.proposal.suggestion.length
                        ) to redStrikeoutAttributes
                    )
                )
                .setDescription(message.response.toString())
                .build()
        )
    }

    /**
     * Overwrites any earlier value, and inWholeMilliseconds drops the sub-millisecond part, so
     * 12.9 ms shows as 12ms.
     */
    fun addWholeStepTime(duration: Duration) {
        wholeStepTimeText.set("Whole step time: ${duration.inWholeMilliseconds}ms")
    }

    /**
     * Both rows are written together, so calling this again replaces both earlier values.
     */
    fun addCloudFilterModelMessage(model: CloudFilterModel) {
        cloudModelResponseType.set("Response type: ${model.responseType}")
        cloudFilterModelProbability.set("Cloud filter model probability: ${model.probability}")
    }

    fun addMultiLineResult(result: MultiLineApplicabilityResult) {
        multiLineDecision.set("MultiLine decision: ${result.name}")
    }

    /**
     * Both attribute objects are shared by every row built in this class rather than created per
     * row.
     */
    private companion object {
        val redStrikeoutAttributes = TextAttributes().apply {
            effectType = EffectType.STRIKEOUT
            effectColor = JBColor.RED
        }
        val detailsTextAttributes: SimpleTextAttributes = SimpleTextAttributes.GRAYED_ATTRIBUTES
    }
}
