package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import java.time.Instant

/** The proposals the pipeline gives out. */
internal data class ResultProposals(val proposals: List<AnalyzedMLCompletionProposal>, val timestamp: Instant) : SessionMessagePayload()
