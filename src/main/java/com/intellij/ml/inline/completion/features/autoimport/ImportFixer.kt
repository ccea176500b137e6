package com.intellij.ml.inline.completion.features.autoimport

import com.intellij.openapi.application.writeAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Adds the imports that the references inside an inserted range need.
 */
interface ImportFixer {
  /** Runs under a write action. */
  fun fixImports(file: PsiFile, editor: Editor, range: TextRange)

  /**
   * EMPTY fits callers that need an ImportFixer but should add no imports.
   */
  companion object {
    /** Imports nothing. */
    val EMPTY: ImportFixer = object : ImportFixer {
      override fun fixImports(file: PsiFile, editor: Editor, range: TextRange) = Unit
    }
  }
}

/**
 * Fixes the imports of the references inside [range] in [coroutineScope], after the insertion has finished.
 */
fun runAutoImportAsync(autoImporter: ImportFixer, coroutineScope: CoroutineScope, file: PsiFile, editor: Editor, range: TextRange): Job =
  coroutineScope.launch {
    // The write action is taken inside the launched coroutine, so the imports change after this
    // function returns. The returned Job lets the caller wait for it or cancel it.
    writeAction { autoImporter.fixImports(file, editor, range) }
  }
