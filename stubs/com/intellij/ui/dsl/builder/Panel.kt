// Stand-in for the IntelliJ Platform host: the UI DSL, a Swing panel of rows, each row a line of cells.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.UIUtil
import java.awt.Component
import java.awt.GridBagConstraints
import java.awt.GridBagConstraints as G
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.ActionEvent
import javax.swing.Box
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.UIManager
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.AbstractDocument
import javax.swing.text.AttributeSet
import javax.swing.text.DocumentFilter
import javax.swing.text.JTextComponent

fun panel(init: Panel.() -> Unit): DialogPanel = DialogPanel().also { Panel(it, IntelliJSpacingConfiguration(), null).init() }

/** Lays [parts] out in a grid line (a row of cells, or a panel's rows); a filler takes the free space when no part does. */
private fun layOut(container: JPanel, horizontal: Boolean, parts: List<Pair<Component, GridBagConstraints>>) {
  container.removeAll()
  parts.forEachIndexed { i, (component, c) ->
    if (horizontal) c.gridx = i else c.gridy = i
    container.add(component, c)
  }
  if (parts.none { (_, c) -> if (horizontal) c.weightx > 0 else c.weighty > 0 }) {
    container.add(Box.createGlue(), GridBagConstraints().apply {
      if (horizontal) { gridx = parts.size; weightx = 1.0 } else { gridy = parts.size; weighty = 1.0 }
    })
  }
  container.revalidate()
  container.repaint()
}

class Panel internal constructor(private val container: JPanel, private var spacing: SpacingConfiguration, private val cell: Cell<JPanel>?) {
  private val rows = mutableListOf<Row>()

  fun row(init: Row.() -> Unit): Row = Row(this, spacing).also { rows += it; it.init(); relayout() }

  /** A row holding a nested panel. */
  fun panel(init: Panel.() -> Unit): Row = row { panel(init) }

  fun customizeSpacingConfiguration(spacingConfiguration: SpacingConfiguration, init: Panel.() -> Unit) {
    val old = spacing
    spacing = spacingConfiguration
    try { init() } finally { spacing = old }
  }

  fun resizableColumn(): Panel = apply { cell?.resizableColumn() }
  fun align(align: Align): Panel = apply { cell?.align(align) }

  internal fun relayout() = layOut(container, false, rows.mapIndexed { i, row ->
    row.component to GridBagConstraints().apply {
      fill = GridBagConstraints.BOTH
      weightx = 1.0
      weighty = if (row.resizable) 1.0 else 0.0
      insets = Insets(if (i == 0) 0 else row.spacing.verticalComponentGap, 0, 0, 0)
    }
  })
}

class Row internal constructor(private val parent: Panel, internal val spacing: SpacingConfiguration) {
  /**
   * Each row lays out its cells in its own GridBagLayout, so cells of different rows do not line
   * up in columns. In the UI DSL, all rows share one grid.
   */
  internal val component = JPanel(GridBagLayout()).apply { isOpaque = false }
  private val cells = mutableListOf<Cell<*>>()
  internal var resizable = false

  fun <T : JComponent> cell(component: T): Cell<T> = Cell(component, this).also { cells += it; relayout() }

  fun label(text: String): Cell<JLabel> = cell(JLabel(text))

  /**
   * Text is plain here unless it starts with <html>. The UI DSL treats every text() string as
   * HTML, so tags and entities take effect there.
   */
  fun text(text: String): Cell<JTextComponent> = cell(textPane(text))

  fun comment(text: String): Cell<JTextComponent> = cell(textPane(text).apply {
    foreground = UIUtil.getInactiveTextColor()
    font = font.deriveFont(font.size2D * UIUtil.ComponentStyle.SMALL.scale)
  })

  fun button(text: String, action: (ActionEvent) -> Unit): Cell<JButton> = cell(JButton(text).apply { addActionListener(action) })

  fun textArea(): Cell<JBTextArea> = cell(JBTextArea())

  /** A text field that only takes whole numbers (within [range] when given). */
  fun intTextField(range: IntRange? = null): Cell<JBTextField> = cell(JBTextField().apply {
    // This stub refuses any edit that would leave text that is not a number, or a number outside
    // range. The UI DSL's intTextField accepts such input and reports a validation error instead.
    columns = 6
    (document as AbstractDocument).documentFilter = object : DocumentFilter() {
      private fun accepts(text: String) = text.isEmpty() || text.toIntOrNull()?.let { range == null || it in range } == true
      override fun insertString(fb: FilterBypass, offset: Int, string: String, attr: AttributeSet?) =
        replace(fb, offset, 0, string, attr)
      override fun remove(fb: FilterBypass, offset: Int, length: Int) = replace(fb, offset, length, "", null)
      override fun replace(fb: FilterBypass, offset: Int, length: Int, text: String?, attrs: AttributeSet?) {
        val old = fb.document.getText(0, fb.document.length)
        if (accepts(old.substring(0, offset) + text.orEmpty() + old.substring(offset + length))) super.replace(fb, offset, length, text, attrs)
      }
    }
  })

  fun panel(init: Panel.() -> Unit): Panel {
    val container = JPanel(GridBagLayout()).apply { isOpaque = false }
    return Panel(container, spacing, cell(container)).also { it.init(); it.relayout() }
  }

  fun visible(isVisible: Boolean): Row = apply { component.isVisible = isVisible }

  fun visibleIf(property: ObservableProperty<Boolean>): Row = apply { follow(property) { component.isVisible = it } }

  fun resizableRow(): Row = apply { resizable = true; parent.relayout() }

  /** Read-only text: HTML when it says so (as a Swing label takes it), else plain, which is much cheaper to create. */
  private fun textPane(text: String): JTextComponent =
    (if (text.startsWith("<html>")) JEditorPane("text/html", text) else JTextArea(text)).apply {
      isEditable = false
      isOpaque = false
      border = null
      font = UIManager.getFont("Label.font")
      putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true)
    }

  internal fun relayout() = layOut(component, true, cells.flatMapIndexed { i, cell ->
    val gap = when {
      // RightGap.COLUMNS gets the default gap here, just like a cell with no gap set; the UI DSL
      // gives it the wider columns gap of its spacing configuration.
      i == cells.lastIndex -> 0
      cell.rightGap == RightGap.SMALL -> spacing.horizontalSmallGap
      else -> spacing.horizontalDefaultGap
    }
    listOfNotNull(cell.label?.let { it to GridBagConstraints().apply { insets = Insets(0, 0, 0, spacing.horizontalSmallGap) } },
                  cell.component to cell.constraints(gap))
  })
}

internal fun <T> follow(property: ObservableProperty<T>, apply: (T) -> Unit) {
  apply(property.get())
  property.afterChange(apply)
}

class Cell<out T : JComponent> internal constructor(val component: T, private val row: Row) {
  internal var label: JLabel? = null
  internal var rightGap: RightGap? = null
  private var resizable = false
  private var alignX: AlignX = AlignX.LEFT
  private var alignY: AlignY? = null

  private fun change(block: () -> Unit): Cell<T> = apply { block(); row.relayout() }

  fun gap(rightGap: RightGap): Cell<T> = change { this.rightGap = rightGap }
  fun resizableColumn(): Cell<T> = change { resizable = true }
  fun label(text: String): Cell<T> = change { label = JLabel(text).apply { labelFor = component } }

  fun align(align: Align): Cell<T> = change {
    when (align) {
      is AlignX -> alignX = align
      is AlignY -> alignY = align
      is AlignBoth -> { alignX = align.x; alignY = align.y }
    }
  }

  fun applyToComponent(task: T.() -> Unit): Cell<T> = apply { component.task() }

  fun visibleIf(property: ObservableProperty<Boolean>): Cell<T> = apply {
    follow(property) { component.isVisible = it; label?.isVisible = it }
  }

  fun enabledIf(property: ObservableProperty<Boolean>): Cell<T> = apply {
    follow(property) { component.isEnabled = it; label?.isEnabled = it }
  }

  internal fun constraints(gap: Int) = GridBagConstraints().apply {
    val column = when (alignX) { AlignX.LEFT, AlignX.FILL -> 0; AlignX.CENTER -> 1; AlignX.RIGHT -> 2 }
    val line = when (alignY) { AlignY.TOP -> 0; AlignY.BOTTOM -> 2; else -> 1 }
    anchor = ANCHORS[line * 3 + column]
    val fillX = alignX == AlignX.FILL
    val fillY = alignY == AlignY.FILL
    fill = if (fillX && fillY) G.BOTH else if (fillX) G.HORIZONTAL else if (fillY) G.VERTICAL else G.NONE
    weightx = if (resizable || alignX != AlignX.LEFT) 1.0 else 0.0
    weighty = if (alignY == AlignY.CENTER || fillY) 1.0 else 0.0
    insets = Insets(0, 0, 0, gap)
  }
}

private val ANCHORS = intArrayOf(G.NORTHWEST, G.NORTH, G.NORTHEAST, G.WEST, G.CENTER, G.EAST, G.SOUTHWEST, G.SOUTH, G.SOUTHEAST)

/** Two-way binding: the property's value is shown, and what the user types goes back to the property. */
fun <T : JTextComponent> Cell<T>.bindText(property: ObservableMutableProperty<String>): Cell<T> = apply {
  bindDocument(component, property.get()) { text -> if (property.get() != text) property.set(text) }
  property.afterChange { if (component.text != it) component.text = it }
}

/** Two-way binding of a number field; text that is not a number leaves the property as it was. */
fun <T : JTextComponent> Cell<T>.bindIntText(property: ObservableMutableProperty<Int>): Cell<T> = apply {
  bindDocument(component, property.get().toString()) { text -> text.toIntOrNull()?.takeIf { it != property.get() }?.let(property::set) }
  property.afterChange { if (component.text.toIntOrNull() != it) component.text = it.toString() }
}

private fun bindDocument(component: JTextComponent, initial: String, onEdit: (String) -> Unit) {
  component.text = initial
  component.document.addDocumentListener(object : DocumentListener {
    private fun changed() {
      if (component.isEditable) onEdit(component.text)
    }
    override fun insertUpdate(e: DocumentEvent) = changed()
    override fun removeUpdate(e: DocumentEvent) = changed()
    override fun changedUpdate(e: DocumentEvent) = changed()
  })
}

fun <T : JBTextArea> Cell<T>.rows(rows: Int): Cell<T> = apply { component.rows = rows }
