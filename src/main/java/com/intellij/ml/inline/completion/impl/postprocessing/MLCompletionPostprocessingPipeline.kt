/*
 * Runs raw ML completion proposals through a fixed sequence of stages and returns at most one
 * analyzed proposal. run applies every raw transformer to each proposal and keeps only the
 * representative of each group of similar proposals. It then filters those representatives,
 * analyzes up to maxSuggestionsForAnalysis survivors and filters the analyzed results again.
 * Finally it hands the first survivor to the filter model. Each stage reports its data and timing
 * through the session logger, and transformation and filtering run inside read actions. Filtering
 * maps each proposal to the filters that rejected it, and selection decides from that list.
 */
package com.intellij.ml.inline.completion.impl.postprocessing

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionRequest
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.diagnostic.AnalyzedFilteringCompleted
import com.intellij.ml.inline.completion.impl.diagnostic.FilteredAnalyzed
import com.intellij.ml.inline.completion.impl.diagnostic.FilteredRaw
import com.intellij.ml.inline.completion.impl.diagnostic.Grouped
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.ml.inline.completion.impl.diagnostic.Mapper
import com.intellij.ml.inline.completion.impl.diagnostic.Mappings
import com.intellij.ml.inline.completion.impl.diagnostic.PipelineStartsWith
import com.intellij.ml.inline.completion.impl.diagnostic.PreviewContext
import com.intellij.ml.inline.completion.impl.diagnostic.ProposalForFilterModel
import com.intellij.ml.inline.completion.impl.diagnostic.RawFilteringCompleted
import com.intellij.ml.inline.completion.impl.diagnostic.ResultProposals
import com.intellij.ml.inline.completion.impl.postprocessing.analyzer.SequentialProposalsAnalyzer
import com.intellij.ml.inline.completion.impl.postprocessing.filter.ProposalFilter
import com.intellij.ml.inline.completion.impl.postprocessing.grouper.RawProposalsGrouper
import com.intellij.ml.inline.completion.impl.postprocessing.transformer.DiagnosableProposalTransformer
import com.intellij.ml.inline.completion.impl.postprocessing.transformer.ProposalTransformer
import com.intellij.ml.inline.completion.impl.relevance.FilterModelProcessing
import com.intellij.openapi.application.readAction
import com.intellij.util.concurrency.annotations.RequiresReadLock
import java.time.Instant
import kotlin.time.Duration
import kotlin.time.measureTimedValue

class MLCompletionPostprocessingPipeline(
  softFilters: List<ProposalFilter>,
  private val hardFilters: List<ProposalFilter>,
  private val muteFilters: Boolean,
  private val rawTransformers: List<ProposalTransformer>,
  private val grouper: RawProposalsGrouper,
  private val analyzer: SequentialProposalsAnalyzer,
  private val maxSuggestionsForAnalysis: Int,
  private val filterModelProcessing: FilterModelProcessing,
  private val sessionLogger: MLCompletionSessionEventsReporter
) {
  /**
   * Soft filters are checked before hard ones. Only membership in hardFilters decides whether a
   * rejection is hard, so the order here affects only the order of rejecting filters in each
   * result list.
   */
  private val filters = softFilters + hardFilters

  private suspend fun transform(proposals: List<RawMLCompletionProposal>): List<RawMLCompletionProposal> {
    // The fold feeds each transformer the previous transformer's output, so transformers [a, b]
    // yield b(a(p)). An empty transformer list leaves every proposal unchanged.
    val (transformed, transformationTime) = measureTimedValue {
      readAction {
        proposals.map { proposal ->
          rawTransformers.fold(proposal) { p, t ->
            t.transform(p)
          }
        }
      }
    }

    // Logging happens after the whole batch is transformed, so the reported duration covers all
    // proposals and all transformers together.
    onTransformationsFinished(proposals, transformed, transformationTime)
    return transformed
  }

  private fun onTransformationsFinished(originalProposals: List<RawMLCompletionProposal>,
                                        transformedProposals: List<RawMLCompletionProposal>,
                                        duration: Duration) {
    sessionLogger.fire(Mappings(originalProposals, transformedProposals, duration))
    // Only transformers implementing the diagnosable interface report, once each, after the full
    // batch has passed through them.
    rawTransformers.filterIsInstance<DiagnosableProposalTransformer>().forEach {
      sessionLogger.fire(Mapper(it.provideDiagnostics()))
    }
  }

  private fun group(proposals: List<RawMLCompletionProposal>): List<RawMLCompletionProposal> {
    val (groups, grouperTime) = measureTimedValue { grouper.groupSimilar(proposals) }
    sessionLogger.fire(Grouped(groups, grouperTime))
    // Grouping returns a map from a representative proposal to its group, and only the keys
    // continue down the pipeline. The grouped members appear only in the Grouped event.
    return groups.keys.toList()
  }

  /**
   * With muteFilters on, a proposal rejected only by a soft filter survives, while one rejected by
   * a soft and a hard filter is dropped. With muteFilters off, any rejection drops the proposal.
   */
  private fun hasHardFailure(filters: List<ProposalFilter>) = filters.any { filter -> filter in hardFilters }

  // A proposal is kept if no filter rejected it, or if filters are muted and only soft filters rejected it
  private fun <T : MLCompletionProposal> selectValidProposals(results: Map<T, List<ProposalFilter>>): List<T> =
    results.filterValues { it.isEmpty() || (muteFilters && !hasHardFailure(it)) }.keys.toList()

  private suspend fun filterRawProposals(groupedProposals: List<RawMLCompletionProposal>): Map<RawMLCompletionProposal, List<ProposalFilter>> {
    val (filteredProposals, filterRawTime) = measureTimedValue {
      readAction {
        filterRaw(groupedProposals)
      }
    }
    // FilteredRaw has already been fired inside filterRaw, so each raw filtering pass emits two
    // events: the results, then the results with their timing.
    sessionLogger.fire(RawFilteringCompleted(filteredProposals, filterRawTime))
    return filteredProposals
  }

  @RequiresReadLock
  private fun filterRaw(proposals: List<RawMLCompletionProposal>): Map<RawMLCompletionProposal, List<ProposalFilter>> {
    // Every filter is checked against every proposal with no short-circuit, so each result lists
    // all rejecting filters, not just the first.
    return proposals.processWith(filters) { filter, proposal -> filter.checkRaw(proposal) }
      .also { sessionLogger.fire(FilteredRaw(it)) }
  }

  private suspend fun analyzeProposals(rawProposals: List<RawMLCompletionProposal>): List<AnalyzedMLCompletionProposal> {
    // Proposals are capped in the order produced by grouping and selection, so later proposals are
    // never analyzed. A zero cap yields an empty list, and a negative cap makes take throw.
    val proposalsForAnalysis = rawProposals.take(maxSuggestionsForAnalysis)
    return analyzer.analyze(proposalsForAnalysis)
  }

  private suspend fun filterAnalyzedProposals(analyzedProposals: List<AnalyzedMLCompletionProposal>): Map<AnalyzedMLCompletionProposal, List<ProposalFilter>> {
    val (filteredProposals, filterAnalyzedTime) = measureTimedValue { readAction { filterAnalyzed(analyzedProposals) } }
    sessionLogger.fire(AnalyzedFilteringCompleted(filteredProposals, filterAnalyzedTime))
    return filteredProposals
  }

  @RequiresReadLock
  private fun filterAnalyzed(proposals: List<AnalyzedMLCompletionProposal>): Map<AnalyzedMLCompletionProposal, List<ProposalFilter>> {
    return proposals.processWith(filters) { filter, proposal -> filter.checkAnalyzed(proposal) }
      .also { sessionLogger.fire(FilteredAnalyzed(it)) }
  }

  private fun <T : MLCompletionProposal> List<T>.processWith(
    filters: Iterable<ProposalFilter>,
    filteringPredicate: (ProposalFilter, T) -> Boolean
  ): Map<T, List<ProposalFilter>> {
    // associateWith keeps list order and maps each proposal to the filters whose predicate
    // returned false. An empty list therefore means the proposal passed. Equal proposals collapse
    // into one key, and the last one's result wins.
    return associateWith { proposal ->
      filters.filter { filter ->
        !filteringPredicate(filter, proposal)
      }
    }
  }

  private suspend fun processFilterModel(filteredAnalyzed: List<AnalyzedMLCompletionProposal>, request: MLCompletionRequest<*>): AnalyzedMLCompletionProposal? {
    // Only the first surviving analyzed proposal is considered, and the rest are discarded. An
    // empty list returns null without firing any event.
    val completion = filteredAnalyzed.firstOrNull() ?: return null
    val document = request.parameters.editor.document
    sessionLogger.fire(
      ProposalForFilterModel(
        proposal = completion,
        documentAtCompletion = document,
        offsetAtCompletion = request.parameters.offset,
        fetchedFile = request.parameters.file
      )
    )
    // When the filter model rejects the candidate, the whole run yields no result.
    return if (filterModelProcessing.run(completion, request)) completion else null
  }

  suspend fun run(proposals: List<RawMLCompletionProposal>, request: MLCompletionRequest<*>): List<AnalyzedMLCompletionProposal> {
    // Empty input returns before any stage runs, so no pipeline events are fired.
    if (proposals.isEmpty()) return emptyList()

    onPipelineStart(proposals, request)
    val transformed = transform(proposals)
    val groupedProposals = group(transformed)
    val filteredRaw = filterRawProposals(groupedProposals)
    val validAfterRawProposals = selectValidProposals(filteredRaw)
    val analyzedProposals = analyzeProposals(validAfterRawProposals)
    val filteredAfterAnalyze = filterAnalyzedProposals(analyzedProposals)
    val validAfterAnalyzed = selectValidProposals(filteredAfterAnalyze)
    val filterModelResult = processFilterModel(validAfterAnalyzed, request)
    // The result list holds at most one proposal, and ResultProposals is fired only when one
    // survives.
    return filterModelResult?.let { result ->
      listOf(result).also {
        sessionLogger.fire(ResultProposals(it, Instant.now()))
      }
    } ?: emptyList()
  }

  private suspend fun onPipelineStart(
    proposals: List<RawMLCompletionProposal>,
    request: MLCompletionRequest<*>
  ) {
    // The file text is split at the request offset, so text "abc" with offset 1 gives prefix "a"
    // and suffix "bc". An offset outside 0..length makes substring throw.
    val context = readAction {
      val text = request.parameters.file.text
      val offset = request.parameters.offset
      PreviewContext(
        prefix = text.substring(0, offset),
        suffix = text.substring(offset),
        language = request.language
      )
    }

    sessionLogger.fire(PipelineStartsWith(proposals = proposals, previewContext = context))
  }

  @Deprecated("Will be inlined soon")
  suspend fun runForExactMatchCached(proposal: AnalyzedMLCompletionProposal): AnalyzedMLCompletionProposal {
    // Every stage is skipped, and the given proposal is reported as the result with the current
    // time and returned unchanged.
    sessionLogger.fire(ResultProposals(listOf(proposal), Instant.now()))
    return proposal
  }
}
