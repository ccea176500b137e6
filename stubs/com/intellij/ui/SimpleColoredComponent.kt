// Stand-in for the IntelliJ Platform host: a component painting a line of text fragments, each with its own style.
package com.intellij.ui

import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import javax.swing.JComponent
import javax.swing.UIManager

class SimpleTextAttributes(val style: Int, val fgColor: Color?) {
  companion object {
    const val STYLE_PLAIN = Font.PLAIN
    const val STYLE_BOLD = Font.BOLD
    @JvmField val REGULAR_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, null)
    @JvmField val REGULAR_BOLD_ATTRIBUTES = SimpleTextAttributes(STYLE_BOLD, null)
    /**
     * This stub uses a fixed Color.GRAY; the platform's grayed attributes take the look-and-feel
     * colour for inactive text.
     */
    @JvmField val GRAYED_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, Color.GRAY)
  }
}

open class SimpleColoredComponent : JComponent() {
  class Fragment(val text: String, val attributes: SimpleTextAttributes)

  private val fragments = mutableListOf<Fragment>()

  init {
    font = UIManager.getFont("Label.font") ?: Font(Font.DIALOG, Font.PLAIN, 13)
  }

  override fun toString(): String = fragments.joinToString("") { it.text }

  @JvmOverloads
  fun append(fragment: String, attributes: SimpleTextAttributes = SimpleTextAttributes.REGULAR_ATTRIBUTES) {
    fragments += Fragment(fragment, attributes)
    revalidate()
    repaint()
  }

  private fun fontOf(fragment: Fragment): Font = font.deriveFont(fragment.attributes.style)

  override fun getPreferredSize(): Dimension {
    if (isPreferredSizeSet) return super.getPreferredSize()
    val width = fragments.sumOf { getFontMetrics(fontOf(it)).stringWidth(it.text) }
    val insets = insets
    return Dimension(width + insets.left + insets.right, getFontMetrics(font).height + insets.top + insets.bottom)
  }

  override fun getMinimumSize(): Dimension = preferredSize

  override fun paintComponent(g: Graphics) {
    if (isOpaque) {
      g.color = background
      g.fillRect(0, 0, width, height)
    }
    var x = insets.left
    for (fragment in fragments) {
      g.font = fontOf(fragment)
      g.color = fragment.attributes.fgColor ?: foreground
      g.drawString(fragment.text, x, insets.top + g.fontMetrics.ascent)
      x += g.fontMetrics.stringWidth(fragment.text)
    }
  }
}
