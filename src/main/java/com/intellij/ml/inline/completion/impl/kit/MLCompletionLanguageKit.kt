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
  val importFixer: ImportFixer

  /**
   * Returns the multiline supporter.
   *
   * @see [MLCompletionMultilineSupporter]
   */
  val multilineSupporter: MLCompletionMultilineSupporter

  /**
   * Returns the string literal supporter.
   *
   * @see [MLCompletionStringLiteralSupporter]
   */
  val stringLiteralSupporter: MLCompletionStringLiteralSupporter

  /**
   * Returns the enclosures supporter.
   * By default, it returns the [MLCompletionEnclosuresSupporterBase].
   *
   * @see [MLCompletionEnclosuresSupporter]
   */
  val enclosures: MLCompletionEnclosuresSupporter

  /**
   * Returns the suggestion enricher.
   * By default, it returns the [SuggestionEnricherBase].
   *
   * @see [SuggestionEnricher]
   */
  val suggestionEnricher: SuggestionEnricher

  /**
   * Returns the pipeline configurator that is used to configure the post-processing pipeline.
   * By default, it returns the [MLCompletionPipelineConfigurator.Empty].
   *
   * @see [MLCompletionPipelineConfigurator]
   */
  val pipelineConfigurator: MLCompletionPipelineConfigurator

  /**
   * Returns the skip location supporter.
   * By default, it returns the [MLCompletionSkipLocationSupporter.Base].
   *
   * @see [MLCompletionSkipLocationSupporter]
   */
  val skipLocation: MLCompletionSkipLocationSupporter

  /**
   * Returns the model service that is used to filter model-based suggestions.
   * By default, it returns the [RelevanceModelService.EMPTY].
   */
  val filterModelService: RelevanceModelService

  /**
   * Per-language settings such as the multiline policy and whether filters are muted.
   */
  val languageSettings : MLCompletionLanguageSettings
}
