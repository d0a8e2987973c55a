/*
 * Draws a drawer destination's icon, loaded as a painter from the resource id in its icon
 * property, without a content description.
 */
package dev.belvovik.mobile.ui.nav

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

internal class DrawerDestinationIcon(
  private val destination: DrawerDestination,
) {
  @Composable
  operator fun invoke() {
    Icon(
      painter = painterResource(id = destination.icon),
      contentDescription = null,
    )
  }
}
