package com.intellij.ml.inline.completion.impl.inline

import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupEvent
import com.intellij.codeInsight.lookup.LookupListener
import com.intellij.codeInsight.lookup.LookupManagerListener
import com.intellij.openapi.application.runReadAction
import com.intellij.util.application

/**
 * Listens to lookup insertions and triggers a manual call for ML completion.
 *
 * This allows ML completion suggestions to continue after a user inserts
 * a regular lookup item.
 */
internal class MLCompletionLookupManagerInsertItemListener : LookupManagerListener {
  /**
   * Attaches a new listener to every new lookup, and nothing to a null one.
   */
  override fun activeLookupChanged(oldLookup: Lookup?, newLookup: Lookup?) {
    newLookup?.addLookupListener(Listener())
  }

  private class Listener : LookupListener {
    override fun itemSelected(event: LookupEvent) {
      // Only completion lookups count. The lookup and its editor are read under a read action.
      val editor = runReadAction {
        event.lookup?.editor?.takeIf { event.lookup.isCompletion }
      } ?: return

      application.invokeLater {
        val handler = InlineCompletion.getHandlerOrNull(editor) ?: return@invokeLater

        // Asks every provider, and retries until a session is actually created.
        InlineCompletionEvent.ManualCall
          .createForProviders(editor, MLCompletionManualCallPurpose.LookupItemInserted)
          .invokeUntilSessionCreated(handler)
      }
    }
  }
}
