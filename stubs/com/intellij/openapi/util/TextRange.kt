// Stand-in for the IntelliJ Platform host: a half-open range of offsets in a text.
package com.intellij.openapi.util

data class TextRange(val startOffset: Int, val endOffset: Int) {
  init {
    require(startOffset in 0..endOffset) { "Invalid range [$startOffset, $endOffset)" }
  }

  val length: Int get() = endOffset - startOffset
  val isEmpty: Boolean get() = startOffset == endOffset

  fun contains(offset: Int): Boolean = offset in startOffset until endOffset
  fun contains(range: TextRange): Boolean = containsRange(range.startOffset, range.endOffset)
  fun containsRange(start: Int, end: Int): Boolean = startOffset <= start && end <= endOffset
  fun shiftRight(delta: Int): TextRange = TextRange(startOffset + delta, endOffset + delta)
  fun substring(text: String): String = text.substring(startOffset, endOffset)
  fun subSequence(text: CharSequence): CharSequence = text.subSequence(startOffset, endOffset)

  override fun toString(): String = "($startOffset,$endOffset)"

  companion object {
    @JvmStatic
    fun from(offset: Int, length: Int): TextRange = TextRange(offset, offset + length)

    @JvmStatic
    fun create(startOffset: Int, endOffset: Int): TextRange = TextRange(startOffset, endOffset)
  }
}
