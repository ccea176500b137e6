// Stand-in for the IntelliJ Platform host: a colour with a light and a dark theme variant.
package com.intellij.ui

import java.awt.Color

/** Paints as [regular], or as [dark] when the JVM runs with -Dide.theme.dark=true. */
class JBColor(val regular: Color, val dark: Color) : Color((if (isDark) dark else regular).rgb, true) {
  companion object {
    /**
     * Read at creation only; the platform's colours follow theme changes.
     */
    private val isDark: Boolean get() = java.lang.Boolean.getBoolean("ide.theme.dark")

    @JvmField val RED = JBColor(Color.RED, Color.PINK)
    @JvmField val GREEN = JBColor(Color.GREEN.darker(), Color.GREEN)
    @JvmField val YELLOW = JBColor(Color.ORANGE, Color.YELLOW)
  }
}
