/*
 * Declares a singleton ML platform tier typed to AnalyzedMLCompletionProposal instances.
 */
package com.intellij.ml.inline.completion.impl.logs.mlApi

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.platform.ml.Tier

@Deprecated("TODO remove as soon as we will transfer all features")
internal object TierMLCompletionProposal : Tier<AnalyzedMLCompletionProposal>()
