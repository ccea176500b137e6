// Stand-in for the IntelliJ Platform host: UI DSL alignment, gaps and spacing.
package com.intellij.ui.dsl.builder

sealed interface Align {
  companion object {
    val FILL: Align = AlignBoth(AlignX.FILL, AlignY.FILL)
    val CENTER: Align = AlignBoth(AlignX.CENTER, AlignY.CENTER)
  }
}

internal class AlignBoth(val x: AlignX, val y: AlignY) : Align

sealed class AlignX : Align {
  data object LEFT : AlignX()
  data object CENTER : AlignX()
  data object RIGHT : AlignX()
  data object FILL : AlignX()
}

sealed class AlignY : Align {
  data object TOP : AlignY()
  data object CENTER : AlignY()
  data object BOTTOM : AlignY()
  data object FILL : AlignY()
}

enum class RightGap { SMALL, COLUMNS }

interface SpacingConfiguration {
  val horizontalSmallGap: Int
  val horizontalDefaultGap: Int
  val verticalComponentGap: Int
}

open class IntelliJSpacingConfiguration : SpacingConfiguration {
  override val horizontalSmallGap: Int = 6
  override val horizontalDefaultGap: Int = 16
  override val verticalComponentGap: Int = 6
}
