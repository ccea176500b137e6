/*
 * Session message payload that holds a list of analyzed proposals together with a PluginCacheType
 * value.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal

internal data class AddCachedProposals(
  val proposals: List<AnalyzedMLCompletionProposal>,
  val pluginCacheType: PluginCacheType,
) : SessionMessagePayload()
