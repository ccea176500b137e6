/*
 * Builds manual inline completion events that carry a purpose tag, and reads that tag back. The
 * purpose is stored in a new user-data holder under a private key and passed as the event's
 * additional data. create targets one provider id, while createForProviders passes null for the
 * provider set. The two predicates cast any event to a manual call and compare its purpose, so
 * other event kinds and untagged manual calls give false.
 */
package com.intellij.ml.inline.completion.impl.inline

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionProviderID
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase

/**
 * getPurposeOrNull reads through this key, so holders filled under any other key yield null.
 */
private val PURPOSE_KEY: Key<MLCompletionManualCallPurpose> = Key.create("ml.completion.manual.call.purpose")

/**
 * A new holder per event, so the purposes of different events never share state.
 */
private fun purposeData(purpose: MLCompletionManualCallPurpose) = UserDataHolderBase().apply { putUserData(PURPOSE_KEY, purpose) }

/** A manual call of [providerId] for [purpose]. */
fun InlineCompletionEvent.ManualCall.Companion.create(
  editor: Editor,
  providerId: InlineCompletionProviderID,
  purpose: MLCompletionManualCallPurpose,
): InlineCompletionEvent.ManualCall = InlineCompletionEvent.ManualCall(editor, setOf(providerId), purposeData(purpose))

/** A manual call that every provider may answer. */
fun InlineCompletionEvent.ManualCall.Companion.createForProviders(
  editor: Editor,
  purpose: MLCompletionManualCallPurpose,
): InlineCompletionEvent.ManualCall = InlineCompletionEvent.ManualCall(editor, null, purposeData(purpose))

/**
 * Null when the additional data holds no purpose, as for a manual call built without purposeData.
 */
fun InlineCompletionEvent.ManualCall.getPurposeOrNull(): MLCompletionManualCallPurpose? = additionalData.getUserData(PURPOSE_KEY)

fun isShowRemainingMultilineEvent(event: InlineCompletionEvent): Boolean =
  (event as? InlineCompletionEvent.ManualCall)?.getPurposeOrNull() == MLCompletionManualCallPurpose.ShowRemainingMultiline

fun isRemDevLookupFirstLine(event: InlineCompletionEvent): Boolean =
  (event as? InlineCompletionEvent.ManualCall)?.getPurposeOrNull() == MLCompletionManualCallPurpose.RemDevLookupFirstLine
