// Stand-in for the IntelliJ Platform host: mapping observable properties and binding Swing components to them.
package com.intellij.openapi.observable.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.util.Disposer
import java.lang.ref.WeakReference
import javax.swing.JComponent
import javax.swing.JLabel

fun <T, R> ObservableProperty<T>.transform(map: (T) -> R): ObservableProperty<R> {
  val source = this
  return object : ObservableProperty<R> {
    override fun get(): R = map(source.get())
    override fun afterChange(listener: (R) -> Unit) = source.afterChange { listener(map(it)) }
  }
}

/** Applies the value now and after each change; the component is held weakly, so a dropped one is not kept alive. */
private fun <C : JComponent, T> C.follow(property: ObservableProperty<T>, apply: C.(T) -> Unit): C {
  apply(property.get())
  val ref = WeakReference(this)
  property.afterChange { value -> ref.get()?.apply(value) }
  return this
}

fun <C : JComponent> C.bindVisible(property: ObservableProperty<Boolean>): C = follow(property) { isVisible = it }

fun <C : JLabel> C.bind(property: ObservableProperty<String>): C = follow(property) { text = it }

fun Disposable.whenDisposed(listener: () -> Unit) = Disposer.register(this) { listener() }
