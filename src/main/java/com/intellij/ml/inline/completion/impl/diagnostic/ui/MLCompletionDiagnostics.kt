package com.intellij.ml.inline.completion.impl.diagnostic.ui

/**
 * The diagnostics views collect events only when the IDE runs with `-Dml.completion.diagnostics=true`.
 */
fun isMLCompletionDiagnosticsEnabled(): Boolean = System.getProperty("ml.completion.diagnostics").toBoolean()
