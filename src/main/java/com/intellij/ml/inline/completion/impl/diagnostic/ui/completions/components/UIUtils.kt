/*
 * Helpers that tie a Swing component's visibility and text to an observable property, so a section
 * or label hides whenever the value is null and shows again once a value arrives.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components

import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.observable.util.bind
import com.intellij.openapi.observable.util.bindVisible
import com.intellij.openapi.observable.util.transform
import com.intellij.ui.dsl.builder.Panel
import com.intellij.util.ui.JBEmptyBorder
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import javax.swing.JLabel
import org.jetbrains.annotations.Nls

/**
 * Eight pixels above and below and sixteen left and right, scaled by JBUI.
 */
internal val PANEL_PADDING: JBEmptyBorder = JBUI.Borders.empty(8, 16)

// The nested panel is shown only while the property holds a non-null value.
internal fun <T> Panel.panelIfNotNull(
  property: ObservableProperty<T>,
  body: Panel.(ObservableProperty<T>) -> Unit,
) {
  panel { body(property) }
    .visibleIf(property.transform { it != null })
}

internal fun label(@Nls text: ObservableProperty<String?>, style: UIUtil.ComponentStyle, isGray: Boolean = false): JLabel {
  val label = JLabel("")
  UIUtil.applyStyle(style, label)
  label.bindVisible(text.transform { it != null })
  // The placeholder never shows, because the label is hidden whenever the value is null.
  label.bind(text.transform { it ?: "?" })
  if (isGray) {
    label.foreground = UIUtil.getInactiveTextColor()
  }
  return label
}
