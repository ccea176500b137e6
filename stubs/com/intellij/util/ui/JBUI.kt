// Stand-in for the IntelliJ Platform host: borders, fonts and the look-and-feel colours of lists and labels.
package com.intellij.util.ui

import java.awt.Color
import java.awt.Font
import javax.swing.JComponent
import javax.swing.UIManager
import javax.swing.border.EmptyBorder

/**
 * Insets stay in raw pixels here; the platform's JBEmptyBorder scales them to the UI scale.
 */
class JBEmptyBorder(top: Int, left: Int, bottom: Int, right: Int) : EmptyBorder(top, left, bottom, right)

object JBUI {
  object Borders {
    fun empty(topAndBottom: Int, leftAndRight: Int) = JBEmptyBorder(topAndBottom, leftAndRight, topAndBottom, leftAndRight)
  }
}

class JBFont private constructor(font: Font) : Font(font) {
  companion object {
    private fun label(): Font = UIManager.getFont("Label.font") ?: Font(Font.DIALOG, Font.PLAIN, 13)

    /** The largest heading font: the label font, bold, at 25 points. */
    fun h0(): JBFont = JBFont(label().deriveFont(Font.BOLD, 25f))
  }
}

/** The text shown by an empty component, e.g. a text area that holds nothing yet. */
class StatusText {
  var text: String = ""
}

object UIUtil {
  enum class ComponentStyle(val scale: Float) { LARGE(1.15f), REGULAR(1f), SMALL(0.85f), MINI(0.75f) }

  fun applyStyle(style: ComponentStyle, component: JComponent) {
    val font = component.font ?: UIManager.getFont("Label.font") ?: return
    component.font = font.deriveFont(font.size2D * style.scale)
  }

  private fun color(key: String, fallback: Color): Color = UIManager.getColor(key) ?: fallback

  fun getListBackground(isSelected: Boolean, hasFocus: Boolean): Color = when {
    !isSelected -> color("List.background", Color.WHITE)
    hasFocus -> color("List.selectionBackground", Color.BLUE)
    else -> color("List.selectionInactiveBackground", Color.LIGHT_GRAY)
  }

  fun getListForeground(isSelected: Boolean, hasFocus: Boolean): Color =
    if (isSelected && hasFocus) color("List.selectionForeground", Color.WHITE) else color("List.foreground", Color.BLACK)

  fun getInactiveTextColor(): Color = color("Label.disabledForeground", Color.GRAY)
}
