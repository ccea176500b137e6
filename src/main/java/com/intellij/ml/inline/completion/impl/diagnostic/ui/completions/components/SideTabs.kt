/*
 * Shows a master-detail view: a list of tab ids on the left and the selected tab's component on
 * the right, inside a splitter that gives the list a quarter of the width. The map holds each
 * tab's data, and the list model holds display order. When the list selection changes, the
 * listener swaps the right-hand content. Disabled tabs and tabs with no component show the shared
 * no-data panel. Every mutator then revalidates and repaints the splitter.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components

import com.intellij.ml.inline.completion.MessageBundle
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.BorderLayout
import java.awt.Component
import java.util.Collections
import javax.swing.DefaultListModel
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.ListCellRenderer
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls

internal class SideTabs {
  data class TabID(@NonNls val id: String) {
    companion object {
      /**
       * Example: "Model  Output" becomes "model.output", because the empty piece left by the
       * double space is filtered out.
       */
      internal fun ofTitle(title: String): TabID {
        val id = title.lowercase()
          .split(" ")
          .filter {
            it.isNotBlank()
          }
          .joinToString(".")
        return TabID(id)
      }
    }
  }

  private val tabsComponents = mutableMapOf<TabID, TabComponent>()
  private val tabsListModel = DefaultListModel<TabID>()
  private val noDataPanel = panel {
    row {
      label(MessageBundle.message("ml.completion.diagnostics.no.data.label")).applyToComponent {
        font = JBFont.h0()
        foreground = UIUtil.getInactiveTextColor()
      }.align(Align.CENTER)
      resizableRow()
    }
  }

  /**
   * Builds a fresh panel for each painted cell. It returns null for ids missing from the map, and
   * it reads the enabled flag at paint time to grey out the label.
   */
  private inner class TabRenderer : ListCellRenderer<TabID> {
    override fun getListCellRendererComponent(
      list: JList<out TabID>,
      value: TabID,
      index: Int,
      isSelected: Boolean,
      cellHasFocus: Boolean
    ): Component? {
      val component = tabsComponents[value] ?: return null
      return panel {
        row {
          label(component.title).resizableColumn()
        }
      }.apply {
        isEnabled = component.isEnabled.get()
        border = JBUI.Borders.empty(0, 4)
        background = UIUtil.getListBackground(isSelected, cellHasFocus)
        foreground = UIUtil.getListForeground(isSelected, cellHasFocus)
      }
    }
  }

  /**
   * The listener only touches completionCurrentPanel when a selection event fires, so the field
   * being declared later causes no problem during construction.
   */
  private val tabView: JBList<TabID> = JBList(tabsListModel).apply {
    cellRenderer = TabRenderer()
    addListSelectionListener {
      completionCurrentPanel.removeAll()
      val component = tabsComponents[selectedValue]
      val tab = if (component == null || !component.isEnabled.get()) {
        noDataPanel
      } else {
        component.component ?: noDataPanel
      }
      completionCurrentPanel.add(tab, BorderLayout.CENTER)
      refresh()
    }
  }

  private val completionCurrentPanel = BorderLayoutPanel()

  val component: JComponent = object : OnePixelSplitter(false, 0.25f) {
    init {
      firstComponent = JBScrollPane(tabView)
      secondComponent = JBScrollPane(completionCurrentPanel)
    }
  }

  /**
   * Inserting an id that already exists replaces its component and adds the id to the list a
   * second time.
   */
  fun insert(id: TabID, component: TabComponent) {
    tabsComponents[id] = component
    tabsListModel.addElement(id)
    refresh()
  }

  fun insert(component: TabComponent) {
    val id = TabID.ofTitle(component.title)
    insert(id, component)
  }

  /**
   * Only the map entry changes. The right panel is rebuilt only by the selection listener, so a
   * tab that is already on screen keeps showing its old component until the selection changes.
   */
  fun update(id: TabID, component: TabComponent) {
    tabsComponents[id] = component
    refresh()
  }

  /**
   * Scans from the end for the last tab that is currently enabled. If none is enabled, the
   * selection stays as it was.
   */
  fun selectLastEnabled() {
    val id = Collections.list(tabsListModel.elements())
      .findLast {
        tabsComponents[it]?.isEnabled?.get() == true
      }
    if (id != null) {
      tabView.setSelectedValue(id, true)
    }
    refresh()
  }

  private fun refresh() {
    component.revalidate()
    component.repaint()
  }

  /**
   * isEnabled is read with get() only during rendering, selection and selectLastEnabled. Nothing
   * here subscribes to its changes.
   */
  interface TabComponent {
    @get:Nls
    val title: String
    val isEnabled: ObservableProperty<Boolean>
    val component: JComponent?
  }
}
