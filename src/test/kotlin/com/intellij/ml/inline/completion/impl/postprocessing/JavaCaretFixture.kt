package com.intellij.ml.inline.completion.impl.postprocessing

import com.intellij.ide.highlighter.JavaFileType
import com.intellij.ide.plugins.PluginHost
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionProposalsContext
import com.intellij.ml.inline.completion.java.JavaMLCompletionKit
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.testFramework.LightVirtualFile

/** A Java file open in an editor, with the caret where `<caret>` stands. */
internal class JavaCaretFixture(textWithCaret: String) {
  val kit = JavaMLCompletionKit()
  val offset: Int = textWithCaret.indexOf(CARET)
  val editor: Editor
  val file: PsiFile

  init {
    val project = PluginHost.openProject("core-test")
    val document = FileDocumentManager.getInstance().getDocument(
      LightVirtualFile("A${counter++}.java", JavaFileType.INSTANCE, textWithCaret.replace(CARET, "")))
    editor = EditorFactory.getInstance().createEditor(document, project)
    editor.caretModel.moveToOffset(offset)
    file = PsiDocumentManager.getInstance(project).getPsiFile(document)
  }

  fun context(): MLCompletionProposalsContext = MLCompletionProposalsContext(kit, editor, offset, file)

  fun <T> read(block: () -> T): T = runReadAction(block)

  private companion object {
    const val CARET = "<caret>"
    var counter = 0
  }
}
