package com.intellij.ml.inline.completion.impl.inline.lookup

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.ml.inline.completion.impl.MLCompletionUxMode
import com.intellij.ml.inline.completion.impl.configuration.MLCompletionSettings

/** In LookupItemWhenCollision mode, offers the cached proposal's first line as one item of the popup. */
internal class MLCompletionLookupContributor : CompletionContributor() {
  override fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
    // In every other UX mode the popup gets no ML item.
    if (MLCompletionSettings.getInstance().uxMode() != MLCompletionUxMode.LookupItemWhenCollision) return
    // An editor without a project has no cache to read, so nothing is offered.
    val project = parameters.editor.project ?: return
    var item: MLCompletionLookupItemProvider.LookupItem? = null
    // Once the first match found the item, adding it matches without asking the providers again.
    val matcher = MLCompletionPrefixMatcher(result.prefixMatcher.prefix, parameters.editor, project, { item != null }) { item = it }
    // The matcher sets the item as a side effect of matching; when the prefix does not match,
    // nothing is added.
    if (!matcher.prefixMatches(result.prefixMatcher.prefix)) return
    // A match that produced no item adds nothing.
    item?.let { result.withPrefixMatcher(matcher).addElement(MLCompletionLookupElement(it)) }
  }
}
