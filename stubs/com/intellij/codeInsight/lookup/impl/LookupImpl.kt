// Stand-in for the IntelliJ Platform host: the lookup with its items, current item and item presentation.
package com.intellij.codeInsight.lookup.impl

import com.intellij.codeInsight.completion.LookupElementListPresenter
import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementPresentation
import com.intellij.codeInsight.lookup.LookupEvent
import com.intellij.codeInsight.lookup.LookupListener
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon

class LookupCellRenderer {
  interface ItemPresentationCustomizer {
    fun customizePresentation(item: LookupElement, presentation: LookupElementPresentation): LookupElementPresentation
    fun customizeEmptyIcon(emptyIcon: Icon): Icon
  }
}

class LookupImpl(override val project: Project, override val editor: Editor, items: List<LookupElement>, val prefix: String) :
  Lookup, LookupElementListPresenter {
  private val listeners = CopyOnWriteArrayList<LookupListener>()
  private val customizers = CopyOnWriteArrayList<LookupCellRenderer.ItemPresentationCustomizer>()
  val items: List<LookupElement> = items.toList()
  /**
   * Fixed here; the real lookup reports true only when code completion opened it.
   */
  override val isCompletion = true
  /** Typed since the lookup opened. */
  override var additionalPrefix = ""
  var isShown = true
    private set

  /** Selecting an item tells the listeners and the editor's inline completion. */
  override var currentItem: LookupElement? = null
    set(value) {
      field = value
      val event = LookupEvent(this, value)
      listeners.forEach { it.currentItemChanged(event) }
      InlineCompletion.getHandlerOrNull(editor)?.invokeEvent(InlineCompletionEvent.LookupChange(event))
    }

  override fun addLookupListener(listener: LookupListener) {
    listeners += listener
  }

  override fun removeLookupListener(listener: LookupListener) {
    listeners -= listener
  }

  fun addPresentationCustomizer(customizer: LookupCellRenderer.ItemPresentationCustomizer) {
    customizers += customizer
  }

  /** How the popup shows [item]: its own rendering, then each customizer's. */
  fun getItemPresentation(item: LookupElement): LookupElementPresentation =
    customizers.fold(LookupElementPresentation().also(item::renderElement)) { presentation, c -> c.customizePresentation(item, presentation) }

  fun getEmptyIcon(icon: Icon): Icon = customizers.fold(icon) { current, c -> c.customizeEmptyIcon(current) }

  /** Replaces the typed prefix with the current item's text and closes the lookup. */
  fun finishLookup() {
    val item = currentItem ?: return hide()
    val caret = editor.caretModel.offset
    // Only the lookup string replaces the typed text; the real lookup also runs the item's insert
    // handler. For example, with prefix "na", "m" typed since and the caret at 20, the range 17 to
    // 20 is replaced.
    runWriteAction { editor.document.replaceString(caret - prefix.length - additionalPrefix.length, caret, item.lookupString) }
    val event = LookupEvent(this, item)
    listeners.forEach { it.itemSelected(event) }
    close()
  }

  fun hide() {
    if (!isShown) return
    val event = LookupEvent(this, null)
    listeners.forEach { it.lookupCanceled(event) }
    close()
  }

  private fun close() {
    isShown = false
    LookupManager.getInstance(project).closed(this)
  }
}
