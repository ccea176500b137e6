/*
 * Plugs Java into the ML completion pipeline: the kit supplies Java multiline and string-literal
 * support, an import fixer and a suggestion enricher. The fixer and the unresolved-reference
 * enricher both find class references that resolve to nothing through the shared
 * unresolvedReferences helper. The enricher rates each such reference by whether an import-class
 * fix is available for it. The fixer applies those fixes one at a time until none is left in its
 * range.
 */
package com.intellij.ml.inline.completion.java

import com.intellij.ml.inline.completion.features.autoimport.ImportFixer
import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.RawEnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.ml.inline.completion.features.correctness.SpecialRange
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricher
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricherBase
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKitBase
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageSettings
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.inline.completion.impl.kit.MultilinePolicyType
import com.intellij.ml.inline.completion.java.features.JavaMultilineSupporter
import com.intellij.ml.inline.completion.java.features.JavaStringLiteralSupporter
import com.intellij.ml.inline.completion.java.features.correctness.JavaCorrectnessImportClassFix
import com.intellij.ml.inline.completion.java.features.correctness.JavaNamesHighlighterEnricher
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiJavaCodeReferenceElement
import com.intellij.psi.SyntaxTraverser

class JavaMLCompletionKit : MLCompletionLanguageKitBase() {
  override val multilineSupporter: MLCompletionMultilineSupporter = JavaMultilineSupporter()
  override val stringLiteralSupporter: MLCompletionStringLiteralSupporter = JavaStringLiteralSupporter()
  override val importFixer: ImportFixer = JavaImportFixer()
  /**
   * Name colouring and the unresolved-reference check are two separate tools, handed to
   * SuggestionEnricherBase together in one list.
   */
  override val suggestionEnricher: SuggestionEnricher =
    SuggestionEnricherBase(listOf(JavaNamesHighlighterEnricher(), JavaUnresolvedReferencesEnricher()))

  /**
   * Fixed values for Java: multiline policy SUITABLE and filters not muted; nothing here reads
   * user settings.
   */
  override val languageSettings: MLCompletionLanguageSettings = object : MLCompletionLanguageSettings {
    override val multilinePolicy: MultilinePolicyType = MultilinePolicyType.SUITABLE
    override val muteFilters: Boolean = false
  }
}

/** Imports a class for each unresolved reference in the range that the fix can import; each import moves the range. */
private class JavaImportFixer : ImportFixer {
  /**
   * The range is in file offsets and must cover the inserted text; the file is edited in place,
   * one import per pass.
   */
  override fun fixImports(file: PsiFile, editor: Editor, range: TextRange) {
    var current = range
    while (true) {
      // References are searched again on every pass because each bind edits the file and leaves
      // the previous PSI stale; the loop ends once no available fix remains in the current range.
      val fix = unresolvedReferences(listOf(file), current).map { JavaCorrectnessImportClassFix(it) }.firstOrNull { it.isStillAvailable() } ?: return
      val lengthBefore = file.textLength
      // The first candidate class is bound; no choice is offered to the user.
      fix.bindReference(fix.getReference(), fix.getClassesToImport(true).first())
      // The file's growth is the shift that keeps the range on the same code when the import lands
      // above it, e.g. range 120..150 and a 19-character import line give 139..169.
      current = current.shiftRight(file.textLength - lengthBefore)
    }
  }
}

/** Reports each unresolved class reference: acceptable when importing a class fixes it, critical otherwise. */
private class JavaUnresolvedReferencesEnricher : RawEnrichmentTool() {
  /**
   * References are searched among the target elements of the file that already holds the
   * suggestion, so the reported ranges are offsets in that file.
   */
  override fun run(editor: Editor, originalFile: PsiFile, suggestionOffset: Int, suggestion: String,
                   fileWithSuggestion: PsiFile, suggestionRange: TextRange): List<SpecialRange> =
    unresolvedReferences(findTargetElements(fileWithSuggestion, suggestionRange), suggestionRange).map {
      // ACCEPTABLE marks what accepting can still repair by importing; CRITICAL marks a name no
      // import fix offers.
      val severity = if (JavaCorrectnessImportClassFix(it).isStillAvailable()) Severity.ACCEPTABLE else Severity.CRITICAL
      CorrectnessError(it.textRange, severity, "unresolved reference ${it.canonicalText}")
    }
}

/** The class references under [roots] that share text with [range] and resolve to nothing. */
private fun unresolvedReferences(roots: List<PsiElement>, range: TextRange): List<PsiJavaCodeReferenceElement> =
  roots.flatMap { SyntaxTraverser.psiTraverser(it).onRange(range) }.filterIsInstance<PsiJavaCodeReferenceElement>().filter { it.resolve() == null }
