/*
 * Serves inline completion for languages that have a kit, which here means only Java. The request
 * is checked against the kit's skip rules and applicability. It is then answered from the analyzed
 * cache, or raw proposals from the raw cache or the Mock service are run through a post-processing
 * pipeline on the task executor, and the results fill the caches. Progress is reported through the
 * request's session logger. The insert handler and update manager share the same kit lookup and
 * project cache.
 */
package com.intellij.ml.inline.completion.impl.inline

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionProviderID
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestion
import com.intellij.lang.Language
import com.intellij.lang.java.JavaLanguage
import com.intellij.ml.inline.completion.execution.MLCompletionTask
import com.intellij.ml.inline.completion.execution.MLCompletionTaskExecutor
import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionParameters
import com.intellij.ml.inline.completion.impl.MLCompletionRequest
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.cache.DefaultMLInlineCompletionCache
import com.intellij.ml.inline.completion.impl.cache.LightweightCacheKey
import com.intellij.ml.inline.completion.impl.cache.MLInlineCompletionCache
import com.intellij.ml.inline.completion.impl.diagnostic.AddCachedProposals
import com.intellij.ml.inline.completion.impl.diagnostic.ClientSelected
import com.intellij.ml.inline.completion.impl.diagnostic.CompletionInvoked
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionDiagnosticsMockService
import com.intellij.ml.inline.completion.impl.diagnostic.MultilineApplicability
import com.intellij.ml.inline.completion.impl.diagnostic.PluginCacheType
import com.intellij.ml.inline.completion.impl.diagnostic.SkipReason
import com.intellij.ml.inline.completion.impl.diagnostic.mlCompletionLogger
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.ml.inline.completion.impl.kit.MultilinePolicyType
import com.intellij.ml.inline.completion.impl.postprocessing.MLCompletionPostprocessingPipeline
import com.intellij.ml.inline.completion.impl.postprocessing.analyzer.SequentialProposalsAnalyzer
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionProposalsContext
import com.intellij.ml.inline.completion.impl.postprocessing.grouper.SameTextGrouper
import com.intellij.ml.inline.completion.impl.postprocessing.transformer.MatchTextAfterCaretTransformer
import com.intellij.ml.inline.completion.impl.postprocessing.transformer.TrimByUnbalancedCloseEnclosureTransformer
import com.intellij.ml.inline.completion.impl.relevance.FilterModelProcessing
import com.intellij.ml.inline.completion.java.JavaMLCompletionKit
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import java.time.Instant
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

/**
 * The plug-in's inline completion provider: proposals come from the caches or the Mock service and go through the
 * post-processing pipeline of the language's kit.
 */
internal class DefaultMLInlineCompletionProvider : MLInlineCompletionProvider() {
  override val id: InlineCompletionProviderID = ID
  /**
   * Both are created once per provider and bound to its ID.
   */
  private val insertHandler = DefaultMLCompletionInsertHandler(ID)
  private val updateManager = DefaultMLCompletionSuggestionUpdateManager(ID)

  override fun getInsertHandler(): MLCompletionInsertHandler = insertHandler
  override fun getSuggestionUpdateManager(): MLCompletionSuggestionUpdateManager = updateManager
  override fun defaultDebounce(request: InlineCompletionRequest): Duration = DEBOUNCE

  /**
   * Enabled only when getEditorIfEnabledFor finds an editor for the event.
   */
  override fun isEnabled(event: InlineCompletionEvent): Boolean = getEditorIfEnabledFor(event) != null

  override suspend fun getSuggestionDebounced(request: InlineCompletionRequest): InlineCompletionSuggestion {
    // A file whose language has no kit gets no suggestion.
    val kit = kitFor(request.file.language) ?: return InlineCompletionSuggestion.Empty
    val mlRequest = readAction { Request(kit, MLCompletionParameters.fromRequest(request)) }
    val reporter = mlRequest.sessionLogger
    // Invocation is reported before any check, so skipped requests still appear in the session
    // log.
    reporter.fire(CompletionInvoked(request, Instant.now(), null))
    // A non-null skip reason from the kit is logged and ends the request with an empty suggestion.
    readAction { kit.skipLocation.getSkipReason(mlRequest.parameters) }?.let {
      reporter.fire(SkipReason(it))
      return InlineCompletionSuggestion.Empty
    }
    // Checked after the skip reason, so a request that fails here logs no reason.
    if (!readAction { MLCompletionInlineCompletionUtils.isApplicableRequest(request) }) return InlineCompletionSuggestion.Empty

    val cache = DefaultMLInlineCompletionCache.getInstance(request.file.project)
    // The key is built from the editor and end offset, and the lookups and the storing below all
    // use this same key.
    val key = LightweightCacheKey.of(request.editor, request.endOffset)
    val pipeline = createPipeline(mlRequest)
    // An analyzed hit skips the executor and is handed to runForExactMatchCached instead of being
    // analyzed again.
    val cached = cache.getAnalyzed(key)
    val result = if (cached != null) {
      reporter.fire(AddCachedProposals(listOf(cached), PluginCacheType.Analyzed))
      pipeline.runForExactMatchCached(cached)
    }
    else {
      val cachedRaw = cache.getCachedRaw(key)
      // Raw proposals from the cache come first; when the cache is empty the Mock service is
      // asked, and a null mocked response ends the request.
      val raw = cachedRaw.ifEmpty { MLCompletionDiagnosticsMockService.getInstance().getMockedResponse() } ?: return InlineCompletionSuggestion.Empty
      // ClientSelected with the mock client fires only when the raw cache had nothing.
      if (cachedRaw.isEmpty()) reporter.fire(ClientSelected(MOCK_CLIENT))
      // The pipeline runs as a task with a five-second abort timeout, and a newer task may
      // interrupt it.
      val analyzed = MLCompletionTaskExecutor.getInstance().execute(PipelineTask { pipeline.run(raw, mlRequest) })
      // Only on the mock path is the first raw proposal cached; proposals from the raw cache are
      // reported as a Raw cache hit instead.
      if (cachedRaw.isEmpty()) cache.cacheRaw(key, raw.first())
      else reporter.fire(AddCachedProposals(analyzed, PluginCacheType.Raw))
      // Each analyzed proposal is stored under the same key, which the analyzed lookup above reads
      // on later requests.
      analyzed.forEach { cache.cacheAnalyzed(key, it) }
      // Empty pipeline output ends the request; otherwise the first analyzed proposal is used.
      analyzed.firstOrNull() ?: return InlineCompletionSuggestion.Empty
    }
    LOG.debug("Request ${request.requestId}: \"${result.suggestion}\" from ${if (cached != null) "the analyzed cache" else "the pipeline"}")
    // The UX compatibility check on the chosen proposal produces the final suggestion.
    return result.checkUxCompatibilityAndGetSuggestion(mlRequest)
  }

  /** The global multi-line setting and the kit's policy decide, through the request's policy. */
  override suspend fun canShowMultiLine(request: MLCompletionRequest<*>): Boolean {
    // Asks the request for its SUITABLE policy and logs the outcome before returning it.
    val result = request.multiLinePolicy(MultilinePolicyType.SUITABLE).check()
    request.sessionLogger.fire(MultilineApplicability(result))
    return result.isApplicable
  }

  private suspend fun createPipeline(request: Request): MLCompletionPostprocessingPipeline {
    val kit = request.languageKit
    val parameters = request.parameters
    // Both built-in transformers share this context, built from the request's kit, editor, offset
    // and file.
    val context = MLCompletionProposalsContext(kit, parameters.editor, parameters.offset, parameters.file)
    val configuration = readAction { request.pipelineConfiguration }
    // The built-in transformers are listed before the configuration's additional ones. Mute
    // filters come from the kit's language settings, while soft and hard filters come from the
    // configuration. The analyzer is capped at MAX_SUGGESTIONS_FOR_ANALYSIS, which is five.
    return MLCompletionPostprocessingPipeline(
      softFilters = configuration.additionalSoftFilters,
      hardFilters = configuration.additionalHardFilters,
      muteFilters = kit.languageSettings.muteFilters,
      rawTransformers = listOf(MatchTextAfterCaretTransformer(kit, context), TrimByUnbalancedCloseEnclosureTransformer(kit, context)) +
                        configuration.additionalTransformers,
      grouper = SameTextGrouper,
      analyzer = SequentialProposalsAnalyzer(kit, parameters, request.sessionLogger),
      maxSuggestionsForAnalysis = MAX_SUGGESTIONS_FOR_ANALYSIS,
      filterModelProcessing = FilterModelProcessing(),
      sessionLogger = request.sessionLogger,
    )
  }

  /**
   * The ML request for a language kit, taking its language from the parameters' file language.
   */
  private class Request(kit: MLCompletionLanguageKit, parameters: MLCompletionParameters) :
    MLCompletionRequest<MLCompletionLanguageKit>(kit, parameters, parameters.fileLanguage)

  /**
   * Wraps a pipeline run so the task executor can schedule it.
   */
  private class PipelineTask(private val run: suspend () -> List<AnalyzedMLCompletionProposal>) : MLCompletionTask<List<AnalyzedMLCompletionProposal>> {
    override val abortTimeout: Duration = 5.seconds
    override suspend fun execute(): List<AnalyzedMLCompletionProposal> = run()
    /**
     * A newer request may cancel this run instead of waiting for it.
     */
    override fun canBeInterruptedByNewerTask(): Boolean = true
  }

  companion object {
    private val LOG = mlCompletionLogger<DefaultMLInlineCompletionProvider>()
    val ID: InlineCompletionProviderID = InlineCompletionProviderID("ml.inline.completion")
    /**
     * Client name reported when proposals come from the Mock service.
     */
    private const val MOCK_CLIENT = "mock"
    private const val MAX_SUGGESTIONS_FOR_ANALYSIS = 5
    private val DEBOUNCE = 100.milliseconds
    /**
     * Created on first use and then shared by every caller of kitFor.
     */
    private val javaKit by lazy { JavaMLCompletionKit() }

    /**
     * Only the Java language gets a kit; any other returns null, which the provider, insert
     * handler and update manager all rely on.
     */
    fun kitFor(language: Language): MLCompletionLanguageKit? = if (language == JavaLanguage.INSTANCE) javaKit else null
  }
}

/**
 * Uses the same kit lookup and cache service, and runs its post-insertion work in the project
 * cache service's scope.
 */
internal class DefaultMLCompletionInsertHandler(id: InlineCompletionProviderID) : MLCompletionInsertHandler(id) {
  override fun getLanguageKit(language: Language): MLCompletionLanguageKit? = DefaultMLInlineCompletionProvider.kitFor(language)
  override fun getCoroutineScope(project: Project) = DefaultMLInlineCompletionCache.getInstance(project).coroutineScope
  override fun getCacheService(project: Project): MLInlineCompletionCache = DefaultMLInlineCompletionCache.getInstance(project)
}

/**
 * Uses the same kit lookup and project cache as the provider and insert handler.
 */
internal class DefaultMLCompletionSuggestionUpdateManager(id: InlineCompletionProviderID) : MLCompletionSuggestionUpdateManager(id) {
  override fun getLanguageKit(language: Language): MLCompletionLanguageKit? = DefaultMLInlineCompletionProvider.kitFor(language)
  override fun getCacheService(project: Project): MLInlineCompletionCache = DefaultMLInlineCompletionCache.getInstance(project)
}
