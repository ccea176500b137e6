/*
 * Turns an analyzed ML completion proposal into an inline completion suggestion, and decides
 * whether a request is worth serving at all. toSuggestion builds its elements through
 * getInlineCompletionElements (gray or highlighted text, skip markers, shortcut hints), then cuts
 * them to the first line when the multi-line checker rejects the request. The caret shift and
 * first-line info ride along as user data on the suggestion, for use when it is inserted.
 */
package com.intellij.ml.inline.completion.impl.inline

import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionGrayTextElement
import com.intellij.codeInsight.inline.completion.shortcut.InlineCompletionChooseShortcutElement
import com.intellij.codeInsight.inline.completion.shortcut.InlineCompletionShortcutHintElement
import com.intellij.codeInsight.inline.completion.shortcut.InlineCompletionShortcutHintState
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSingleSuggestion
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestion
import com.intellij.codeInsight.inline.completion.utils.InlineCompletionSkipElementUtils
import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails
import com.intellij.ml.inline.completion.impl.MLCompletionRequest
import com.intellij.ml.inline.completion.impl.configuration.MLCompletionSettings
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionProposalsContext
import com.intellij.ml.inline.completion.impl.postprocessing.grouper.SameTextGrouper
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.coroutineToIndicator
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.concurrency.annotations.RequiresReadLock
import kotlinx.coroutines.flow.asFlow
import org.jetbrains.annotations.VisibleForTesting

internal object MLCompletionInlineCompletionUtils {

  @RequiresReadLock
  fun isApplicableRequest(request: InlineCompletionRequest): Boolean {
    // A request qualifies only when the text from its end offset to the end of that line leaves
    // nothing after SameTextGrouper.filterValuable.
    ProgressManager.checkCanceled()
    val endOffset = request.endOffset
    val after = TextRange(endOffset, request.document.getLineEndOffset(request.document.getLineNumber(endOffset)))
    return SameTextGrouper.filterValuable(request.document.getText(after)).isEmpty()
  }

  suspend fun AnalyzedMLCompletionProposal.toSuggestion(
    request: MLCompletionRequest<*>,
    multiLineChecker: suspend (MLCompletionRequest<*>) -> Boolean,
  ): InlineCompletionSuggestion {
    val editor = request.parameters.editor

    var elements = getInlineCompletionElements(editor)
    var firstLineModeInfo = MLCompletionFirstLineModeInfo(this, null)
    // After inserting suggestion plus suffix, the caret moves back over the suffix, so a suffix
    // ")" gives -1.
    var caretShiftAfterInsertion = -suffix.length

    // Trimming happens only for multi-line text that the checker rejects for this request.
    if (suggestion.contains('\n') && !multiLineChecker(request)) {
      // coroutineToIndicator runs the blocking context setup under an indicator tied to this
      // coroutine, so cancelling the coroutine cancels it.
      val context = coroutineToIndicator {
        MLCompletionProposalsContext(request.languageKit, request.parameters.editor, request.parameters.offset, request.parameters.file)
      }

      val firstLineResult = with(MLCompletionMultilineUtils) { elements.extractFirstLine(context) }
      elements = firstLineResult.line
      // Only the extracted first line is shown in this mode, so no caret shift back over the
      // suffix is applied.
      caretShiftAfterInsertion = 0
      firstLineModeInfo = firstLineModeInfo.copy(extractedFirstLine = firstLineResult)
    }

    val userData = UserDataHolderBase().also {
      it.putUserData(MLCompletionInsertHandler.CARET_SHIFT_AFTER_INSERTION_KEY, caretShiftAfterInsertion)
      it.putUserData(MLCompletionFirstLineModeInfo.KEY, firstLineModeInfo)
    }

    return InlineCompletionSingleSuggestion.build(userData, elements.asFlow())
  }

  @VisibleForTesting
  suspend fun AnalyzedMLCompletionProposal.getInlineCompletionElements(
    editor: Editor,
  ): List<InlineCompletionElement> {
    // The suffix is rendered together with the suggestion, which is why toSuggestion shifts the
    // caret back by its length.
    val text = suggestion + suffix

    val elements = if (MLCompletionSettings.getInstance().state.useHighlighter) {
      // The caret offset and the editor are read inside one read action, so highlighting sees a
      // consistent snapshot.
      readAction {
        val caretOffset = editor.caretModel.offset
        MLCompletionHighlighterUtils.highlight(editor, caretOffset, text, correctnessState.highlights())
      }
    }
    else {
      listOf(InlineCompletionGrayTextElement(text))
    }

    return buildList {
      // The matched indices are sorted ascending before skip elements are placed, and a missing
      // entry adds none.
      val skipElementsOffsets = details[MLCompletionProposalsDetails.MATCHED_SYMBOLS_INDICES]?.toList()?.sorted() ?: emptyList()
      InlineCompletionSkipElementUtils.insertSkipElementsAt(elements, skipElementsOffsets).forEach { add(it) }
      // With the hint setting off, only the text and skip elements are returned.
      if (!MLCompletionSettings.getInstance().state.inlineHintState.isEnabled) return@buildList

      val lineNumber = readAction { editor.document.getLineNumber(editor.caretModel.offset) }
      // The choose-shortcut element appears only in SHOW_CHOICE state, while the hint element is
      // always added after it, flagged by whether the suggestion alone, without the suffix, spans
      // lines.
      if (InlineCompletionShortcutHintState.getState() == InlineCompletionShortcutHintState.SHOW_CHOICE) {
        add(InlineCompletionChooseShortcutElement(lineNumber))
      }
      add(InlineCompletionShortcutHintElement(lineNumber, suggestion.contains('\n')))
    }
  }
}
