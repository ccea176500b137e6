// Stand-in for the IntelliJ Platform host: code completion: prefix matchers, contributors and the completion call.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile

abstract class PrefixMatcher(val prefix: String) {
  abstract fun prefixMatches(name: String): Boolean
  abstract fun cloneWithPrefix(prefix: String): PrefixMatcher

  /**
   * Tries only lookupString; the platform's PrefixMatcher accepts an element if any of its
   * getAllLookupStrings matches.
   */
  open fun prefixMatches(element: LookupElement): Boolean = prefixMatches(element.lookupString)
}

/** Matches names that start with the prefix, ignoring case. */
class PlainPrefixMatcher(prefix: String) : PrefixMatcher(prefix) {
  override fun prefixMatches(name: String) = name.startsWith(prefix, ignoreCase = true)
  override fun cloneWithPrefix(prefix: String) = PlainPrefixMatcher(prefix)
}

interface LookupElementListPresenter {
  val additionalPrefix: String
}

class CompletionParameters(val editor: Editor, val originalFile: PsiFile, val offset: Int, val invocationCount: Int = 1) {
  val position get() = originalFile.findElementAt(maxOf(offset - 1, 0))
}

/** Collects the elements its matcher accepts. */
class CompletionResultSet(val prefixMatcher: PrefixMatcher, private val consumer: (LookupElement) -> Unit) {
  fun addElement(element: LookupElement) {
    if (prefixMatcher.prefixMatches(element)) consumer(element)
  }

  fun withPrefixMatcher(matcher: PrefixMatcher) = CompletionResultSet(matcher, consumer)
  fun withPrefixMatcher(prefix: String) = withPrefixMatcher(prefixMatcher.cloneWithPrefix(prefix))
}

abstract class CompletionContributor {
  abstract fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet)

  companion object {
    val EP_NAME = ExtensionPointName<CompletionContributor>("com.intellij.completion.contributor")
  }
}

/** The basic completion call: runs the contributors for the identifier before the caret and shows their items. */
class CodeCompletionHandlerBase {
  /**
   * Takes extra items and returns the shown lookup, or null when no item is left; the platform's
   * invokeCompletion has no such argument and returns nothing.
   */
  fun invokeCompletion(project: Project, editor: Editor, extraItems: List<LookupElement> = emptyList()): LookupImpl? {
    val offset = editor.caretModel.offset
    val text = editor.document.charsSequence
    var start = offset
    while (start > 0 && Character.isJavaIdentifierPart(text[start - 1])) start--
    val prefix = text.substring(start, offset)
    val items = extraItems.filter { it.lookupString.startsWith(prefix, ignoreCase = true) }.toMutableList()
    val file = runReadAction { PsiDocumentManager.getInstance(project).getPsiFile(editor.document) }
    val result = CompletionResultSet(PlainPrefixMatcher(prefix)) { items += it }
    CompletionContributor.EP_NAME.extensionList.forEach { it.fillCompletionVariants(CompletionParameters(editor, file, offset), result) }
    return if (items.isEmpty()) null else LookupManager.getInstance(project).showLookup(editor, items, prefix)
  }
}
