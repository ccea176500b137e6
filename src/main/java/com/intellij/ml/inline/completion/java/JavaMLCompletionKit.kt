package com.intellij.ml.inline.completion.java

import com.intellij.ml.inline.completion.features.autoimport.ImportFixer
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricher
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricherBase
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKitBase
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageSettings
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.inline.completion.impl.kit.MultilinePolicyType
import com.intellij.ml.inline.completion.java.features.JavaMultilineSupporter
import com.intellij.ml.inline.completion.java.features.JavaStringLiteralSupporter
import com.intellij.ml.inline.completion.java.features.autoimport.JavaImportFixer
import com.intellij.ml.inline.completion.java.features.correctness.JavaNamesHighlighterEnricher
import com.intellij.ml.inline.completion.java.features.correctness.JavaUnresolvedReferencesEnricher

/**
 * The language kit of Java: multiline suitability from the PSI, string literals, imports of unresolved classes,
 * and suggestions analysed for their names' colours and unresolved references.
 */
class JavaMLCompletionKit : MLCompletionLanguageKitBase() {
  override val multilineSupporter: MLCompletionMultilineSupporter = JavaMultilineSupporter()
  override val stringLiteralSupporter: MLCompletionStringLiteralSupporter = JavaStringLiteralSupporter()
  override val importFixer: ImportFixer = JavaImportFixer()
  override val suggestionEnricher: SuggestionEnricher =
    SuggestionEnricherBase(listOf(JavaNamesHighlighterEnricher(), JavaUnresolvedReferencesEnricher()))

  override val languageSettings: MLCompletionLanguageSettings = object : MLCompletionLanguageSettings {
    override val multilinePolicy: MultilinePolicyType = MultilinePolicyType.SUITABLE
    override val muteFilters: Boolean = false
  }
}
