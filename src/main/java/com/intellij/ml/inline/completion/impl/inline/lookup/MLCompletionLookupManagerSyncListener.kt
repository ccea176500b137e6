/*
 * Attaches a presentation customizer to each lookup that becomes active, so ML completion elements
 * render their own presentation. For every other element, the renderer's presentation passes
 * through unchanged. Empty icon slots take the icon of the first registered ML lookup item
 * provider when one exists.
 */
package com.intellij.ml.inline.completion.impl.inline.lookup

import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementPresentation
import com.intellij.codeInsight.lookup.LookupManagerListener
import com.intellij.codeInsight.lookup.impl.LookupCellRenderer
import com.intellij.codeInsight.lookup.impl.LookupImpl
import javax.swing.Icon

/**
 * Customizes the presentation of ML completion elements in every newly activated lookup.
 */
class MLCompletionLookupManagerSyncListener : LookupManagerListener {
    override fun activeLookupChanged(oldLookup: Lookup?, newLookup: Lookup?) {
        // A null newLookup (lookup closed) or any other Lookup implementation is skipped, since
        // only LookupImpl accepts customizers.
        if (newLookup is LookupImpl) {
            newLookup.addPresentationCustomizer(MLCompletionLookupItemUpdater())
        }
    }

    private class MLCompletionLookupItemUpdater : LookupCellRenderer.ItemPresentationCustomizer {
        override fun customizePresentation(item: LookupElement, presentation: LookupElementPresentation): LookupElementPresentation {
            if (MLCompletionLookupElement.isInstance(item)) {
                // A fresh presentation is filled by the element itself, discarding whatever the
                // renderer already put into `presentation`.
                val mlPresentation = LookupElementPresentation()
                item.renderElement(mlPresentation)
                return mlPresentation
            } else {
                return presentation
            }
        }

        override fun customizeEmptyIcon(emptyIcon: Icon): Icon {
            // Falls back to the given empty icon when no provider is registered.
            return MLCompletionLookupItemProvider.any()?.icon ?: emptyIcon
        }
    }
}
