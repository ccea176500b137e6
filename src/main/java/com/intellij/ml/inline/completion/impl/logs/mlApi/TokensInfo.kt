package com.intellij.ml.inline.completion.impl.logs.mlApi

/** The tokens a generation produced, with the log-probability of each. */
data class TokensInfo(val tokens: List<String>, val logProbabilities: List<Double>)
