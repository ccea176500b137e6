/*
 * Opens a Java file in the core-test project with the caret at the <caret> marker. It exposes the
 * editor, caret offset, PSI file and a JavaMLCompletionKit, which the post-processing and Java
 * tests hand to the code they check.
 */
package com.intellij.ml.inline.completion.impl.postprocessing

import com.intellij.ide.plugins.PluginHost
import com.intellij.ml.inline.completion.impl.inline.JavaEditor
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionProposalsContext
import com.intellij.ml.inline.completion.java.JavaMLCompletionKit
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile

/** A Java file open in an editor, with the caret where `<caret>` stands, and the Java kit. */
internal class JavaCaretFixture(textWithCaret: String) {
  val kit = JavaMLCompletionKit()
  private val javaEditor = JavaEditor(PluginHost.openProject("core-test"), textWithCaret)
  val editor: Editor = javaEditor.editor
  /**
   * Read once at construction; later caret moves do not change this value.
   */
  val offset: Int = editor.caretModel.offset
  val file: PsiFile = PsiDocumentManager.getInstance(editor.project!!).getPsiFile(javaEditor.document)

  /**
   * Builds a new context on each call from the fixed offset.
   */
  fun context(): MLCompletionProposalsContext = MLCompletionProposalsContext(kit, editor, offset, file)

  /**
   * Runs the block under a read action, which PSI access needs; tests wrap every PSI-reading call
   * in it.
   */
  fun <T> read(block: () -> T): T = runReadAction(block)
}
