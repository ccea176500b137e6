// Stand-in for the IntelliJ Platform host: text attributes, effects and the markup model's range highlighters.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.editor.Document
import java.awt.Color
import java.awt.Font

enum class EffectType { LINE_UNDERSCORE, WAVE_UNDERSCORE, BOLD_LINE_UNDERSCORE, BOLD_DOTTED_LINE, STRIKEOUT, BOXED, ROUNDED_BOX, SEARCH_MATCH, SLIGHTLY_WIDER_BOX }

enum class HighlighterTargetArea { EXACT_RANGE, LINES_IN_RANGE }

class TextAttributes(
  var foregroundColor: Color? = null,
  var backgroundColor: Color? = null,
  var effectColor: Color? = null,
  var effectType: EffectType? = null,
  @JvmField var fontType: Int = Font.PLAIN,
) : Cloneable {
  /** Effects drawn besides the main one. */
  val additionalEffects: MutableMap<EffectType, Color> = LinkedHashMap()

  fun withAdditionalEffect(type: EffectType, color: Color) {
    additionalEffects[type] = color
  }

  public override fun clone(): TextAttributes =
    TextAttributes(foregroundColor, backgroundColor, effectColor, effectType, fontType).also { it.additionalEffects += additionalEffects }

  override fun equals(other: Any?) = other is TextAttributes && foregroundColor == other.foregroundColor &&
    backgroundColor == other.backgroundColor && effectColor == other.effectColor && effectType == other.effectType &&
    fontType == other.fontType && additionalEffects == other.additionalEffects

  override fun hashCode() = listOf(foregroundColor, backgroundColor, effectColor, effectType, fontType).hashCode()
}

class RangeHighlighter(val startOffset: Int, val endOffset: Int, val layer: Int, val textAttributes: TextAttributes?, val targetArea: HighlighterTargetArea)

open class MarkupModel(val document: Document) {
  /**
   * The highlighter is not kept in the model, so nothing paints it, unlike the platform's markup
   * model, which stores and draws it.
   */
  fun addRangeHighlighter(start: Int, end: Int, layer: Int, attributes: TextAttributes?, area: HighlighterTargetArea): RangeHighlighter {
    require(start in 0..end && end <= document.textLength) { "Bad range $start..$end" }
    return RangeHighlighter(start, end, layer, attributes, area)
  }
}
