package com.intellij.ml.inline.completion.impl.inline.lookup

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementPresentation
import com.intellij.ml.inline.completion.impl.inline.MLInlineCompletionProvider

/** The popup item of the one-line ML proposal. */
internal class MLCompletionLookupElement(val item: MLCompletionLookupItemProvider.LookupItem) : LookupElement() {
  /**
   * The completion is the lookup string, so the popup filters and inserts by it.
   */
  override val lookupString: String get() = item.completion

  override fun renderElement(presentation: LookupElementPresentation) {
    presentation.itemText = item.completion
    presentation.icon = item.icon
  }

  companion object {
    /**
     * True for any ML item, whichever provider it serves.
     */
    fun isInstance(item: LookupElement?): Boolean = item is MLCompletionLookupElement

    /** Whether [item] is the ML item of an extension that serves [provider]. */
    fun isInstanceFor(item: LookupElement?, provider: MLInlineCompletionProvider): Boolean =
      (item as? MLCompletionLookupElement)?.item?.isApplicableProvider?.invoke(provider) == true
  }
}
