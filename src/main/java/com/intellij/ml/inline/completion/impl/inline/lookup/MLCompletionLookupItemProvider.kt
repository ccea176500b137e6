/*
 * Turns a cached, analyzed ML inline-completion proposal into a one-line lookup item for the
 * editor. Each implementation supplies an icon, a test for which inline providers it serves, and
 * the cache service it reads. The instance `provide` goes through three checks, then reads the
 * cache: the editor must have a virtual file, the first matching inline provider must be enabled,
 * and a proposal must be cached. The companion object looks up the registered extensions in list
 * order to choose which provider answers.
 */
package com.intellij.ml.inline.completion.impl.inline.lookup

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionProvider
import com.intellij.codeInsight.inline.completion.TypingEvent
import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.cache.LightweightCacheKey
import com.intellij.ml.inline.completion.impl.cache.MLInlineCompletionCache
import com.intellij.ml.inline.completion.impl.inline.MLInlineCompletionProvider
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import javax.swing.Icon

abstract class MLCompletionLookupItemProvider {
    abstract val icon: Icon

    protected abstract fun isApplicableInlineProvider(provider: InlineCompletionProvider): Boolean
    protected abstract fun getCacheService(project: Project): MLInlineCompletionCache

    fun provide(editor: Editor, project: Project): LookupItem? {
        if (!isApplicable(editor) || !isEnabled(editor)) return null
        val cacheService = getCacheService(project)
        // The cache lookup is keyed by the editor's current state, so the result reflects where
        // the caret is now.
        val key = LightweightCacheKey.ofBlocking(editor)
        // No analyzed proposal cached for this key means no lookup item.
        val proposal = cacheService.getAnalyzed(key) ?: return null
        val text = firstLine(proposal)
        return LookupItem(text, icon, ::isApplicableInlineProvider)
    }

    private fun isEnabled(editor: Editor): Boolean {
        val provider = InlineCompletionProvider.extensions()
            .firstOrNull { isApplicableInlineProvider(it) }
            ?: return false
        return provider.isEnabled(editor.getFakeTypingEvent())
    }

    // Simulated newline typed at the caret, used to ask the inline provider whether it is enabled
    private fun Editor.getFakeTypingEvent(): InlineCompletionEvent.DocumentChange {
        // The range covers one character starting at the caret offset, matching the single "\n"
        // being simulated.
        val range = TextRange.from(caretModel.offset, 1)
        return InlineCompletionEvent.DocumentChange(
            TypingEvent.NewLine("\n", range),
            this
        )
    }

    private fun firstLine(proposal: AnalyzedMLCompletionProposal): String {
        // Joins suggestion and suffix, then cuts at the first newline. For example, suggestion
        // "foo(a)\nbar" with suffix "" gives "foo(a)". If there is no newline, the whole text is
        // kept, and empty input gives "".
        return (proposal.suggestion + proposal.suffix).takeWhile { it != '\n' }
    }

    private fun isApplicable(editor: Editor): Boolean {
        return editor.virtualFile != null
    }

    /**
     * Carries the predicate along so callers can later check which inline providers the item
     * belongs to.
     */
    data class LookupItem(val completion: String, val icon: Icon, val isApplicableProvider: (InlineCompletionProvider) -> Boolean)

    companion object {
        private val EP_NAME = ExtensionPointName<MLCompletionLookupItemProvider>(
            "com.intellij.ml.inline.completion.lookupItemProvider")

        fun provide(editor: Editor, project: Project): LookupItem? {
            // Extensions are tried in registration order, and the first non-null item wins. Later
            // providers are not called once one answers.
            for (it in EP_NAME.extensionList) {
                val item = it.provide(editor, project)
                if (item != null) {
                    return item
                }
            }
            return null
        }

        fun getForInlineProvider(provider: InlineCompletionProvider): MLCompletionLookupItemProvider? {
            return EP_NAME.extensionList.firstOrNull { it.isApplicableInlineProvider(provider) }
        }

        /**
         * Returns the first registered provider regardless of applicability, or null when none is
         * registered.
         */
        fun any(): MLCompletionLookupItemProvider? {
            return EP_NAME.extensionList.firstOrNull()
        }
    }
}
