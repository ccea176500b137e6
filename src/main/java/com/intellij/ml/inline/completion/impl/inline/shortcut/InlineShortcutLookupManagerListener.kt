/*
 * Refreshes the inline-completion shortcut hint inlays when the code-completion lookup opens or
 * closes, but only in the LookupItemWhenCollision UX mode. In Independent mode it does nothing.
 * When a lookup closes, the old lookup's editor is read inside a read action and the hints at the
 * end of the caret line are updated at once. When a lookup opens, a one-shot LookupListener is
 * attached that updates the hints on the first current-item change.
 */
package com.intellij.ml.inline.completion.impl.inline.shortcut

import com.intellij.codeInsight.inline.completion.shortcut.InlineCompletionShortcutHintRendererBase
import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupEvent
import com.intellij.codeInsight.lookup.LookupListener
import com.intellij.codeInsight.lookup.LookupManagerListener
import com.intellij.ml.inline.completion.impl.MLCompletionUxMode
import com.intellij.ml.inline.completion.impl.configuration.MLCompletionSettings
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl

@Suppress("UNUSED_LAMBDA_EXPRESSION")
class InlineShortcutLookupManagerListener : LookupManagerListener {
  /**
   * Updates the shortcut hint inlays placed after the end of the caret's line.
   */
  private fun repaintInlays(editor: Editor) {
    // Only EditorImpl is handled, so any other Editor implementation is left as it is.
    if (editor !is EditorImpl) return
    val line = editor.caretModel.logicalPosition.line
    val inlays = editor.inlayModel.getAfterLineEndElementsForLogicalLine(line)
    for (inlay in inlays) {
      // Other after-line-end inlays on the same line are skipped, so only shortcut hint renderers
      // are asked to update.
      if (inlay.renderer !is InlineCompletionShortcutHintRendererBase) continue
      inlay.update()
    }
  }

  private class Listener(private val repaint: () -> Unit) : LookupListener {
    /**
     * This flag limits each listener, and so each lookup, to at most one repaint; later
     * current-item changes are ignored.
     */
    private var isRepainted = false
    override fun currentItemChanged(event: LookupEvent) {
      if (isRepainted){
        return
      }
      isRepainted = true
      repaint()
    }
  }

  override fun activeLookupChanged(oldLookup: Lookup?, newLookup: Lookup?) {
    val mode = MLCompletionSettings.getInstance().uxMode()
    when (mode) {
      MLCompletionUxMode.Independent -> {
        // pass
      }
      MLCompletionUxMode.LookupItemWhenCollision -> {
        if (newLookup == null) {
          val editor = runReadAction {
            oldLookup?.editor
          } ?: return
          repaintInlays(editor)
        } else {
          val editor = runReadAction {
            newLookup.editor
          }
          // The repaint is deferred until the new lookup first changes its current item, rather
          // than happening when the lookup is created.
          newLookup.addLookupListener(Listener {
            repaintInlays(editor)
          })
        }
      }
    }
  }
}
