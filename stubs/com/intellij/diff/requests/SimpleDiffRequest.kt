// Stand-in for the IntelliJ Platform host: a request to compare two contents.
package com.intellij.diff.requests

import com.intellij.diff.DocumentContent

class SimpleDiffRequest(val title: String?, content1: DocumentContent, content2: DocumentContent, title1: String?, title2: String?) {
  val contents: List<DocumentContent> = listOf(content1, content2)
  val contentTitles: List<String?> = listOf(title1, title2)
}
