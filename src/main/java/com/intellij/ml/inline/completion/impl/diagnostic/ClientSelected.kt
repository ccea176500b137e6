/*
 * Session message payload holding a nullable name annotated @NlsSafe.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.openapi.util.NlsSafe

internal data class ClientSelected(val name: @NlsSafe String?) : SessionMessagePayload()
