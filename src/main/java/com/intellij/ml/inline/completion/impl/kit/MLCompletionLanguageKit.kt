package com.intellij.ml.inline.completion.impl.kit

import com.intellij.ml.inline.completion.features.autoimport.ImportFixer
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricher
import com.intellij.ml.inline.completion.impl.postprocessing.MLCompletionPipelineConfigurator
import com.intellij.ml.inline.completion.impl.relevance.RelevanceModelService

/**
 * The language kit defines language-specific logic for ML completion in IDE.
 */
interface MLCompletionLanguageKit {
  /**
   * Returns the import fixer.
   * By default, it returns the [ImportFixer.EMPTY].
   *
   * @see [ImportFixer]
   */
  fun getImportFixer(): ImportFixer

  /**
   * Returns the multiline supporter.
   *
   * @see [MLCompletionMultilineSupporter]
   */
  fun getMultilineSupporter(): MLCompletionMultilineSupporter

  /**
   * Returns the string literal supporter.
   *
   * @see [MLCompletionStringLiteralSupporter]
   */
  fun getStringLiteralSupporter(): MLCompletionStringLiteralSupporter

  /**
   * Returns the enclosures supporter.
   * By default, it returns the [MLCompletionEnclosuresSupporterBase].
   *
   * @see [MLCompletionEnclosuresSupporter]
   */
  fun getEnclosures(): MLCompletionEnclosuresSupporter

  /**
   * Returns the suggestion enricher.
   * By default, it returns the [SuggestionEnricherBase].
   *
   * @see [SuggestionEnricher]
   */
  fun getSuggestionEnricher(): SuggestionEnricher

  /**
   * Returns the pipeline configurator that is used to configure the post-processing pipeline.
   * By default, it returns the [MLCompletionPipelineConfigurator.Empty].
   *
   * @see [MLCompletionPipelineConfigurator]
   */
  fun getPipelineConfigurator(): MLCompletionPipelineConfigurator

  /**
   * Returns the skip location supporter.
   * By default, it returns the [MLCompletionSkipLocationSupporter.Base].
   *
   * @see [MLCompletionSkipLocationSupporter]
   */
  fun getSkipLocation(): MLCompletionSkipLocationSupporter

  /**
   * Returns the model service that is used to filter model-based suggestions.
   * By default, it returns the [RelevanceModelService.EMPTY].
   */
  fun getFilterModelService(): RelevanceModelService

  /**
   * Per-language settings such as the multiline policy and whether filters are muted.
   */
  fun getLanguageSettings() : MLCompletionLanguageSettings
}
