/*
 * Supplies defaults for most of the language kit. These are no import fixing, the base enclosure
 * supporter, the base suggestion enricher, an empty pipeline configurator and the empty relevance
 * model. The skip-location supporter is built from the subclass's string literal supporter.
 * Subclasses must still provide the multiline and string literal supporters and the language
 * settings.
 */
package com.intellij.ml.inline.completion.impl.kit

import com.intellij.ml.inline.completion.features.autoimport.ImportFixer
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricher
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricherBase
import com.intellij.ml.inline.completion.impl.postprocessing.MLCompletionPipelineConfigurator
import com.intellij.ml.inline.completion.impl.relevance.RelevanceModelService

abstract class MLCompletionLanguageKitBase : MLCompletionLanguageKit {
  override val importFixer: ImportFixer get() = ImportFixer.EMPTY

  /**
   * Created once per kit when it is constructed. Unlike the getter-based defaults, it is still
   * built even when a subclass overrides it.
   */
  override val enclosures: MLCompletionEnclosuresSupporter = MLCompletionEnclosuresSupporterBase()

  override val suggestionEnricher: SuggestionEnricher = SuggestionEnricherBase()

  override val pipelineConfigurator: MLCompletionPipelineConfigurator get() = MLCompletionPipelineConfigurator.Empty

  /**
   * Lazy because stringLiteralSupporter is abstract here and must not be called while the base
   * class is still being constructed.
   */
  private val lazySkipLocation: MLCompletionSkipLocationSupporter by lazy {
    MLCompletionSkipLocationSupporter.Base(stringLiteralSupporter)
  }

  /**
   * Returns the same instance on every call after the first access has built it.
   */
  override val skipLocation: MLCompletionSkipLocationSupporter get() {
    return lazySkipLocation
  }

  override val filterModelService: RelevanceModelService get() = RelevanceModelService.EMPTY
}
