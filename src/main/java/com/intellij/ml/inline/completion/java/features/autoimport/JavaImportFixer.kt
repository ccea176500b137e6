package com.intellij.ml.inline.completion.java.features.autoimport

import com.intellij.ml.inline.completion.features.autoimport.ImportFixer
import com.intellij.ml.inline.completion.java.features.correctness.JavaCorrectnessImportClassFix
import com.intellij.ml.inline.completion.java.features.correctness.unresolvedReferences
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

/**
 * Imports a class for each unresolved reference in the range whose import fix is available. Every import moves
 * the range down and rebuilds the file, so the references are looked up again after each one.
 */
class JavaImportFixer : ImportFixer {
  override fun fixImports(file: PsiFile, editor: Editor, range: TextRange) {
    var current = range
    while (true) {
      val fix = unresolvedReferences(listOf(file), current).map { JavaCorrectnessImportClassFix(it) }
                  .firstOrNull { it.isStillAvailable() } ?: return
      val lengthBefore = file.textLength
      fix.bindReference(fix.getReference(), fix.getClassesToImport(true).first())
      current = current.shiftRight(file.textLength - lengthBefore)
    }
  }
}
