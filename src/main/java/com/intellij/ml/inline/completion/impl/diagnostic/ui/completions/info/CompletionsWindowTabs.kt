/*
 * Routes the diagnostic messages of a completion session into a column of side tabs, with one tab
 * per pipeline stage, from model context through inference, mapping, grouping, filtering and
 * analysis to the result. The tab strip and its stage panels are built once at construction, and
 * the instance ties itself to the parent's lifetime through Disposer. Each message passed to
 * addMessage on the event dispatch thread is matched by type and handed to the panel of its stage,
 * often together with that stage's duration, and then the tab selection is updated.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.info

import com.intellij.ml.inline.completion.impl.diagnostic.AddCachedProposals
import com.intellij.ml.inline.completion.impl.diagnostic.Analyzed
import com.intellij.ml.inline.completion.impl.diagnostic.AnalyzedFilteringCompleted
import com.intellij.ml.inline.completion.impl.diagnostic.ClientSelected
import com.intellij.ml.inline.completion.impl.diagnostic.CloudFilterModel
import com.intellij.ml.inline.completion.impl.diagnostic.CompletionInvoked
import com.intellij.ml.inline.completion.impl.diagnostic.ContextMessage
import com.intellij.ml.inline.completion.impl.diagnostic.FilterModelMessage
import com.intellij.ml.inline.completion.impl.diagnostic.FilteredAnalyzed
import com.intellij.ml.inline.completion.impl.diagnostic.FilteredRaw
import com.intellij.ml.inline.completion.impl.diagnostic.Grouped
import com.intellij.ml.inline.completion.impl.diagnostic.IncompatibleUxMode
import com.intellij.ml.inline.completion.impl.diagnostic.Mapper
import com.intellij.ml.inline.completion.impl.diagnostic.Mappings
import com.intellij.ml.inline.completion.impl.diagnostic.ModelInferred
import com.intellij.ml.inline.completion.impl.diagnostic.MultilineApplicability
import com.intellij.ml.inline.completion.impl.diagnostic.PipelineStartsWith
import com.intellij.ml.inline.completion.impl.diagnostic.ProposalForFilterModel
import com.intellij.ml.inline.completion.impl.diagnostic.RawFilteringCompleted
import com.intellij.ml.inline.completion.impl.diagnostic.ResultProposals
import com.intellij.ml.inline.completion.impl.diagnostic.SessionMessagePayload
import com.intellij.ml.inline.completion.impl.diagnostic.SilentCompletion
import com.intellij.ml.inline.completion.impl.diagnostic.SkipReason
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.SideTabs
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.util.concurrency.annotations.RequiresEdt
import javax.swing.JComponent
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class CompletionsWindowTabs(
  parentDisposable: Disposable,
) : Disposable {
  /**
   * Registering here ties this object's disposal to the parent's; this block runs before the
   * panels below are built and given this as their parent.
   */
  init {
    Disposer.register(parentDisposable, this)
  }

  private val tabsPanel: SideTabs = SideTabs()
  val component: JComponent = tabsPanel.component
  private val composedContext: MLCompletionContextPanel = MLCompletionContextPanel("Model context", this)
  private val modelInference: MLCompletionProposalsList = MLCompletionProposalsList("Model inference", this)
  private val mappingStep: MLCompletionMappersPanel = MLCompletionMappersPanel("Transform proposals", this)
  private val grouping: MLCompletionProposalsList = MLCompletionProposalsList("Group similar proposal", this)
  private val filteredRaw: MLCompletionProposalsList = MLCompletionProposalsList("Simple filters", this)
  private val analyzed: MLCompletionProposalsList = MLCompletionProposalsList("Advanced analysis", this)
  private val filteredAnalyzed: MLCompletionProposalsList = MLCompletionProposalsList("Advanced filters", this)
  private val filterModelProcessing: MLCompletionProposalsList = MLCompletionProposalsList("Local filter model", this)
  private val resultProposals: MLCompletionProposalsList = MLCompletionProposalsList("Result", this)

  /**
   * Insertion order sets the tab order, which follows the pipeline stages routed below; all panels
   * already exist here because initializers run top to bottom.
   */
  init {
    tabsPanel.insert(composedContext)
    tabsPanel.insert(modelInference)
    tabsPanel.insert(mappingStep)
    tabsPanel.insert(grouping)
    tabsPanel.insert(filteredRaw)
    tabsPanel.insert(analyzed)
    tabsPanel.insert(filteredAnalyzed)
    tabsPanel.insert(filterModelProcessing)
    tabsPanel.insert(resultProposals)
  }

  /**
   * Swing components are updated from here, so callers must be on the event dispatch thread.
   */
  @RequiresEdt
  fun addMessage(message: SessionMessagePayload) {
    // Message types with an empty branch are accepted but shown nowhere; a new type needs a branch
    // here before any tab reflects it.
    when (message) {
      is CompletionInvoked -> {}
      is ContextMessage -> composedContext.addContext(message)
      is ModelInferred -> modelInference.addWholeStepTime(message.duration)
      is ClientSelected -> {}
      is CloudFilterModel -> modelInference.addCloudFilterModelMessage(message)
      is PipelineStartsWith -> modelInference.add(message.proposals, message.previewContext)
      is Mappings -> {
        // Both the proposals before mapping and those after go to the mapping tab, followed by the
        // step's overall time.
        mappingStep.afterTransformations(message.before, message.after)
        mappingStep.addWholeStepTime(message.duration)
      }
      is Mapper -> mappingStep.addMapper(message.mapperDiagnostics)
      is Grouped -> {
        grouping.addGroups(message.groups)
        grouping.addWholeStepTime(message.duration)
      }
      is FilteredRaw -> filteredRaw.addFiltered(message.items)
      is RawFilteringCompleted -> filteredRaw.addWholeStepTime(message.duration)
      is Analyzed -> {
        analyzed.addAnalyzed(message.proposals)
        // Analyzed carries its duration as a plain number read as milliseconds, so 250 becomes a
        // 250 ms Duration like the other steps' times.
        analyzed.addWholeStepTime(message.duration.toDuration(DurationUnit.MILLISECONDS))
      }
      is FilteredAnalyzed -> {
        // Only the filtered items arrive here; the step time comes separately with
        // AnalyzedFilteringCompleted.
        filteredAnalyzed.addFiltered(message.items)
      }
      is AnalyzedFilteringCompleted -> filteredAnalyzed.addWholeStepTime(message.duration)
      is ResultProposals -> {
        resultProposals.add(message.proposals)
      }
      is AddCachedProposals -> {}
      is FilterModelMessage -> {
        // The local filter model's response and its duration go to their own tab, while cloud
        // filter results go to the inference tab.
        filterModelProcessing.addFilterModelResponse(message)
        filterModelProcessing.addWholeStepTime(message.duration)
      }
      is SkipReason -> {}
      is SilentCompletion -> {}
      is ProposalForFilterModel -> {}
      is IncompatibleUxMode -> {}
      is MultilineApplicability -> {
        // Multiline applicability results are shown on the inference tab rather than on a tab of
        // their own.
        modelInference.addMultiLineResult(message.result)
      }
    }
    // Runs after every message, including types whose branch does nothing.
    tabsPanel.selectLastEnabled()
  }

  /**
   * Nothing to release here; the instance is the Disposable parent handed to every stage panel.
   */
  override fun dispose() {
  }
}
