package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.kit.SkipLocationReason

/** Completion was skipped at the caret for [reason]. */
internal data class SkipReason(val reason: SkipLocationReason) : SessionMessagePayload()

/** The session computed proposals without showing them. */
internal data object SilentCompletion : SessionMessagePayload()
