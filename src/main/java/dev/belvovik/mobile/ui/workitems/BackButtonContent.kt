/*
 * Wraps the shared back icon button, passing the back callback straight through.
 */
package dev.belvovik.mobile.ui.workitems

import androidx.compose.runtime.Composable
import dev.belvovik.mobile.ui.common.BackIconButton

@Composable
internal fun BackButtonContent(onBack: () -> Unit) {
  BackIconButton(onBack)
}
