/*
 * Decides whether the ML completion lookup item should appear for the current editor, and reports
 * the chosen item through the `setItem` callback. While an inline session belongs to a non-ML
 * provider, nothing matches. An ML session that already has elements is served by the item
 * provider tied to that session's provider. Otherwise the matcher falls back to the first
 * registered provider that yields an item. The item text is the typed prefix plus the lookup's
 * additional prefix, followed by the proposal's first line.
 */
package com.intellij.ml.inline.completion.impl.inline.lookup

import com.intellij.codeInsight.completion.LookupElementListPresenter
import com.intellij.codeInsight.completion.PrefixMatcher
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSession
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.ml.inline.completion.impl.inline.MLInlineCompletionProvider
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

/**
 * Matcher that matches whenever an ML completion lookup item is available for the editor.
 */
class MLCompletionPrefixMatcher(
    prefix: String,
    private val editor: Editor,
    private val project: Project,
    private val forceMatch: () -> Boolean,
    private val setItem: (MLCompletionLookupItemProvider.LookupItem?) -> Unit
) : PrefixMatcher(prefix) {

    override fun cloneWithPrefix(prefix: String): PrefixMatcher {
        // Clones share the same editor, project and callbacks, so each clone reports into the same
        // item sink.
        return MLCompletionPrefixMatcher(prefix, editor, project, forceMatch, setItem)
    }

    override fun prefixMatches(name: String): Boolean {
        // A forced match returns without calling setItem, leaving the previously reported item in
        // place.
        if (forceMatch()) return true

        val session = InlineCompletionSession.getOrNull(editor)
        if (session != null) {
            val currentProvider = session.provider
            if (currentProvider !is MLInlineCompletionProvider) {
                setItem(null)
                return false
            }
            // A session with no elements yet falls through to the general lookup below, not to the
            // session-specific one.
            if (session.context.state.elements.isNotEmpty()) {
                val item = getLookupItem(session)
                setItem(item)
                return item != null
            }
        }

        val item = MLCompletionLookupItemProvider.provide(editor, project)
        // For example, prefix "pri", an additional prefix "n" and first line "tln(x)" give
        // "println(x)".
        val lookupItem = item?.withCompletion { getLookupPrefix() + it }
        setItem(lookupItem)
        return lookupItem != null
    }

    private fun getLookupPrefix(): String {
        // Without an active lookup that is a LookupElementListPresenter, only the matcher's own
        // prefix is used.
        val lookup = LookupManager.getActiveLookup(editor) as? LookupElementListPresenter ?: return prefix
        val additionalPrefix = lookup.additionalPrefix
        return prefix + additionalPrefix
    }

    private fun getLookupItem(session: InlineCompletionSession): MLCompletionLookupItemProvider.LookupItem? {
        val itemProvider = MLCompletionLookupItemProvider.getForInlineProvider(session.provider) ?: return null
        val editor = session.editor
        // The project comes from the session's request file, not from the matcher's `project`
        // field.
        val project = session.request.file.project
        return itemProvider.provide(editor, project)?.withCompletion { getLookupPrefix() + it }
    }

    private fun MLCompletionLookupItemProvider.LookupItem.withCompletion(transform: (String) -> String): MLCompletionLookupItemProvider.LookupItem {
        // The data-class copy keeps the icon and applicability predicate and replaces only the
        // text.
        return copy(completion = transform(completion))
    }
}
