package com.intellij.ml.inline.completion

import java.text.MessageFormat
import java.util.ResourceBundle

/**
 * The plugin's texts from `messages/MessageBundle.properties`, with `{0}`-style parameters.
 */
object MessageBundle {
  /**
   * The bundle is loaded on the first message, not when the object is initialised.
   */
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle("messages.MessageBundle") }

  /**
   * getString throws MissingResourceException for an unknown key.
   */
  fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}
