/*
 * Wraps a back callback so the top bar's navigation slot draws BackIconButton with it.
 */
package dev.belvovik.mobile.ui.thread

import androidx.compose.runtime.Composable
import dev.belvovik.mobile.ui.common.BackIconButton

/** The `navigationIcon` slot. */
internal class BackButtonContent(
  private val onBack: () -> Unit,
) {
  @Composable
  operator fun invoke() {
    BackIconButton(onBack)
  }
}
