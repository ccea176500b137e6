package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.postprocessing.transformer.DiagnosableProposalTransformer

/** What one transformer did. */
internal data class Mapper(val mapperDiagnostics: DiagnosableProposalTransformer.MapperDiagnostics) : SessionMessagePayload()
