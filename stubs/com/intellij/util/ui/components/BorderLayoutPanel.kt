// Stand-in for the IntelliJ Platform host: a panel laid out by a BorderLayout.
package com.intellij.util.ui.components

import java.awt.BorderLayout
import javax.swing.JPanel

open class BorderLayoutPanel : JPanel(BorderLayout())
