/*
 * Lists outcomes of the multi-line check, each flagging whether multi-line suggestions may be
 * shown.
 */
package com.intellij.ml.inline.completion.impl.inline

enum class MultiLineApplicabilityResult(val isApplicable: Boolean) {
  DISABLED_BY_LANGUAGE_KIT(false),
  ENABLED_DIRECT_CALL(true),
  ENABLED_SHOW_REST(true),
  ENABLED_AFTER_SUGGESTION_INSERTED(true),
  DISABLED_BY_LOOKUP(false),
  DISABLED_BY_LANGUAGE_SUPPORTER(false),
  ENABLED(true),
  ENFORCED(true)
}
