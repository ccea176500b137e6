package com.intellij.ml.inline.completion.java.features.correctness

import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.RawEnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.ml.inline.completion.features.correctness.SpecialRange
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiJavaCodeReferenceElement
import com.intellij.psi.SyntaxTraverser

/**
 * Reports each unresolved class reference of the suggestion: acceptable when importing a class fixes it, critical
 * otherwise.
 */
class JavaUnresolvedReferencesEnricher : RawEnrichmentTool() {
  override fun run(
    editor: Editor,
    originalFile: PsiFile,
    suggestionOffset: Int,
    suggestion: String,
    fileWithSuggestion: PsiFile,
    suggestionRange: TextRange
  ): List<SpecialRange> = unresolvedReferences(findTargetElements(fileWithSuggestion, suggestionRange), suggestionRange).map {
    val severity = if (JavaCorrectnessImportClassFix(it).isStillAvailable()) Severity.ACCEPTABLE else Severity.CRITICAL
    CorrectnessError(it.textRange, severity, "unresolved reference ${it.canonicalText}")
  }
}

/** The class references under [roots] that share text with [range] and resolve to nothing. */
internal fun unresolvedReferences(roots: List<PsiElement>, range: TextRange): List<PsiJavaCodeReferenceElement> =
  roots.flatMap { SyntaxTraverser.psiTraverser(it).onRange(range) }
    .filterIsInstance<PsiJavaCodeReferenceElement>()
    .filter { it.resolve() == null }
