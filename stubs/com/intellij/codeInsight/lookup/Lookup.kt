// Stand-in for the IntelliJ Platform host: the completion popup (lookup), its items, events and manager.
package com.intellij.codeInsight.lookup

import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import java.util.EventListener
import javax.swing.Icon

interface Lookup {
  val editor: Editor
  val project: Project
  val isCompletion: Boolean
  val currentItem: LookupElement?
  fun addLookupListener(listener: LookupListener)
  fun removeLookupListener(listener: LookupListener)
}

abstract class LookupElement {
  abstract val lookupString: String

  open fun renderElement(presentation: LookupElementPresentation) {
    presentation.itemText = lookupString
  }

  override fun toString() = lookupString
}

/** A plain item: its text and icon. */
class LookupElementBuilder private constructor(override val lookupString: String, private val icon: Icon?) : LookupElement() {
  override fun renderElement(presentation: LookupElementPresentation) {
    super.renderElement(presentation)
    presentation.icon = icon
  }

  companion object {
    @JvmStatic fun create(lookupString: String) = LookupElementBuilder(lookupString, null)
  }
}

class LookupElementPresentation {
  var itemText: String? = null
  var icon: Icon? = null
}

class LookupEvent(val lookup: Lookup, val item: LookupElement?)

interface LookupListener : EventListener {
  fun currentItemChanged(event: LookupEvent) {}
  fun itemSelected(event: LookupEvent) {}
  fun lookupCanceled(event: LookupEvent) {}
}

/** Topic of the project listeners told when the active lookup changes. */
interface LookupManagerListener : EventListener {
  fun activeLookupChanged(oldLookup: Lookup?, newLookup: Lookup?)
}

/** Shows at most one lookup in a project and tells its `LookupManagerListener`s when that one changes. */
class LookupManager(private val project: Project) {
  @Volatile var activeLookup: LookupImpl? = null
    private set

  /** Shows [items] for the [prefix] typed before the caret; the first item becomes the current one. */
  fun showLookup(editor: Editor, items: List<LookupElement>, prefix: String): LookupImpl {
    hideActiveLookup()
    val lookup = LookupImpl(project, editor, items, prefix)
    activeLookup = lookup
    changed(null, lookup)
    lookup.currentItem = items.firstOrNull()
    return lookup
  }

  fun hideActiveLookup() {
    activeLookup?.hide()
  }

  internal fun closed(lookup: LookupImpl) {
    if (activeLookup !== lookup) return
    activeLookup = null
    changed(lookup, null)
  }

  private fun changed(old: Lookup?, new: Lookup?) = project.listeners(LookupManagerListener::class.java).forEach { it.activeLookupChanged(old, new) }

  companion object {
    @JvmStatic fun getInstance(project: Project): LookupManager = project.getService(LookupManager::class.java)

    /** The active lookup when it belongs to [editor]. */
    @JvmStatic fun getActiveLookup(editor: Editor?): LookupImpl? =
      editor?.project?.let { getInstance(it).activeLookup }?.takeIf { it.editor === editor }
  }
}
