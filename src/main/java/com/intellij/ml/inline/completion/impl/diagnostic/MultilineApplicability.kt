/*
 * Session payload carrying the result of the multi-line applicability check.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.inline.MultiLineApplicabilityResult

internal data class MultilineApplicability(val result: MultiLineApplicabilityResult) : SessionMessagePayload()
