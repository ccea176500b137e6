/*
 * Sealed root of the diagnostic events passed to completion event listeners.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

sealed interface MLCompletionEvent
