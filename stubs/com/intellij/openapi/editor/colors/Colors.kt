// Stand-in for the IntelliJ Platform host: colour schemes, text attribute keys and editor fonts.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.editor.DefaultLanguageHighlighterColors as D
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color
import java.awt.Font
import java.util.concurrent.ConcurrentHashMap

enum class EditorFontType(val style: Int) { PLAIN(Font.PLAIN), BOLD(Font.BOLD), ITALIC(Font.ITALIC), CONSOLE_PLAIN(Font.PLAIN), CONSOLE_BOLD(Font.BOLD) }

/** A key named once; without its own attributes in a scheme it falls back to [fallbackAttributeKey]. */
class TextAttributesKey private constructor(val externalName: String, val fallbackAttributeKey: TextAttributesKey?) {
  override fun toString() = externalName

  companion object {
    private val keys = ConcurrentHashMap<String, TextAttributesKey>()

    @JvmStatic @JvmOverloads
    fun createTextAttributesKey(name: String, fallback: TextAttributesKey? = null): TextAttributesKey =
      keys.computeIfAbsent(name) { TextAttributesKey(name, fallback) }
  }
}

interface TextAttributesScheme {
  fun getAttributes(key: TextAttributesKey?): TextAttributes?
}

open class EditorColorsScheme(val name: String, private val fontName: String = Font.MONOSPACED, private val fontSize: Int = 13) : TextAttributesScheme {
  private val attributes = ConcurrentHashMap<TextAttributesKey, TextAttributes>()

  override fun getAttributes(key: TextAttributesKey?): TextAttributes? =
    key?.let { attributes[it] ?: getAttributes(it.fallbackAttributeKey) }

  fun setAttributes(key: TextAttributesKey, value: TextAttributes) {
    attributes[key] = value
  }

  fun getFont(type: EditorFontType): Font = Font(fontName, type.style, fontSize)
}

class EditorColorsManager {
  /** The stand-in's own plain scheme: a colour for each of the common language keys, statics in italics. */
  val globalScheme: EditorColorsScheme = EditorColorsScheme("Default").apply {
    fun put(key: TextAttributesKey, color: Color, font: Int = Font.PLAIN) = setAttributes(key, TextAttributes(color, fontType = font))
    put(D.IDENTIFIER, Color.BLACK)
    put(D.INSTANCE_FIELD, Color.MAGENTA)
    put(D.STATIC_FIELD, Color.MAGENTA, Font.ITALIC)
    put(D.FUNCTION_DECLARATION, Color.BLUE)
  }

  companion object {
    private val instance = EditorColorsManager()
    @JvmStatic fun getInstance(): EditorColorsManager = instance
  }
}
