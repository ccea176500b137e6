package com.intellij.ml.inline.completion.impl.kit

/** The quote that opens a string literal. */
data class Quote(val quote: String)
