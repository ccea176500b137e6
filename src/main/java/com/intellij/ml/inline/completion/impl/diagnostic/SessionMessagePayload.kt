package com.intellij.ml.inline.completion.impl.diagnostic

/**
 * Sealed base of everything a completion session reports.
 */
sealed class SessionMessagePayload
