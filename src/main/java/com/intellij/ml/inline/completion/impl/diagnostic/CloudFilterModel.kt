/*
 * Session message payload with a nullable CloudResponseType and a nullable probability.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

internal data class CloudFilterModel(
  val responseType: CloudResponseType?,
  val probability: Double?,
) : SessionMessagePayload()
