/*
 * Lookup-item provider tied to DefaultMLInlineCompletionProvider: a drawn icon, a type check that
 * accepts that provider, and the per-project cache the proposals come from.
 */
package com.intellij.ml.inline.completion.impl.inline.lookup

import com.intellij.codeInsight.inline.completion.InlineCompletionProvider
import com.intellij.ml.inline.completion.impl.cache.DefaultMLInlineCompletionCache
import com.intellij.ml.inline.completion.impl.cache.MLInlineCompletionCache
import com.intellij.ml.inline.completion.impl.inline.DefaultMLInlineCompletionProvider
import com.intellij.openapi.project.Project
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

/** Offers the plug-in provider's cached proposal as a lookup item. */
internal class DefaultMLCompletionLookupItemProvider : MLCompletionLookupItemProvider() {
  /**
   * Painted in code rather than loaded from an image, at a fixed 16×16 size.
   */
  override val icon: Icon = object : Icon {
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
      g.color = Color(204, 102, 255)
      // Inset by 2 px on every side: with the 16-px size this fills a 12×12 rectangle at (x+2,
      // y+2) with 4-px corner arcs.
      g.fillRoundRect(x + 2, y + 2, iconWidth - 4, iconHeight - 4, 4, 4)
    }

    override fun getIconWidth(): Int = 16
    override fun getIconHeight(): Int = 16
  }

  /**
   * An `is` check, so subclasses of the provider match as well.
   */
  override fun isApplicableInlineProvider(provider: InlineCompletionProvider): Boolean = provider is DefaultMLInlineCompletionProvider
  override fun getCacheService(project: Project): MLInlineCompletionCache = DefaultMLInlineCompletionCache.getInstance(project)
}
