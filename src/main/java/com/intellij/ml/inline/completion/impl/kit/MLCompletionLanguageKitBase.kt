package com.intellij.ml.inline.completion.impl.kit

import com.intellij.ml.inline.completion.features.autoimport.ImportFixer
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricher
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricherBase
import com.intellij.ml.inline.completion.impl.postprocessing.MLCompletionPipelineConfigurator
import com.intellij.ml.inline.completion.impl.relevance.RelevanceModelService

abstract class MLCompletionLanguageKitBase : MLCompletionLanguageKit {
  override fun getImportFixer(): ImportFixer = ImportFixer.EMPTY

  /**
   * One supporter instance is shared by every call on this kit.
   */
  private val enclosures = MLCompletionEnclosuresSupporterBase()
  override fun getEnclosures(): MLCompletionEnclosuresSupporter = enclosures

  private val suggestionEnricher: SuggestionEnricher = SuggestionEnricherBase()
  override fun getSuggestionEnricher(): SuggestionEnricher = suggestionEnricher

  override fun getPipelineConfigurator(): MLCompletionPipelineConfigurator = MLCompletionPipelineConfigurator.Empty

  /**
   * Lazy because getStringLiteralSupporter is abstract here and must not be called while the base
   * class is still being constructed.
   */
  private val lazySkipLocation: MLCompletionSkipLocationSupporter by lazy {
    MLCompletionSkipLocationSupporter.Base(getStringLiteralSupporter())
  }

  override fun getSkipLocation(): MLCompletionSkipLocationSupporter {
    return lazySkipLocation
  }

  override fun getFilterModelService(): RelevanceModelService = RelevanceModelService.EMPTY
}
