/*
 * Holds application-wide inline completion settings that the platform persists in
 * ml.inline.completion.xml. ai.completion.xml is declared as a deprecated storage. Both files are
 * exportable and not roamed.
 */
package com.intellij.ml.inline.completion.impl.configuration

import com.intellij.ml.inline.completion.impl.MLCompletionUxMode
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.RoamingType
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.util.xmlb.annotations.Property

@Service(Service.Level.APP)
@com.intellij.openapi.components.State(
  name = "MLCompletionState",
  storages = [
    Storage(value = "ml.inline.completion.xml", exportable = true, roamingType = RoamingType.DISABLED),
    Storage(value = "ai.completion.xml", exportable = true, roamingType = RoamingType.DISABLED, deprecated = true)
  ]
)
class MLCompletionSettings : PersistentStateComponent<MLCompletionSettings.State> {
  companion object {
    fun getInstance(): MLCompletionSettings = service<MLCompletionSettings>()
  }

  data class State(
    var triggerOnTypings: Boolean = true,
    var multiLineAllowed: Boolean = true,
    @Property val inlineHintState: InplaceEditorHintState = InplaceEditorHintState(),
    var useHighlighter: Boolean = true,
    @Property var uxMode: MLCompletionUxMode = MLCompletionUxMode.Independent
  )

  data class InplaceEditorHintState(
    @Property var isEnabled: Boolean = true,
    @Property var shouldRender: Boolean = true
  )

  /**
   * Defaults apply until loadState replaces the whole object.
   */
  private var state = State()

  override fun loadState(state: State) {
    this.state = state
  }

  /**
   * Returns the live object, so changes made to its fields are the ones the platform persists.
   */
  override fun getState(): State = state

  /**
   * Reads from whichever State object is current, including one swapped in by loadState.
   */
  fun uxMode(): MLCompletionUxMode = state.uxMode
}
