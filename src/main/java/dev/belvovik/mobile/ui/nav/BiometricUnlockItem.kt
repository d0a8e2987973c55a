/*
 * Draws a fingerprint icon, an 8dp gap and a label saying whether biometric unlock is on or off.
 * Being an extension on RowScope, it fills a row that the caller supplies.
 */
package dev.belvovik.mobile.ui.nav

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class BiometricUnlockItem(
  private val biometricEnabled: Boolean,
) {
  @Composable
  operator fun RowScope.invoke() {
    Icon(Icons.Filled.Fingerprint, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    // A weight of 1f gives the label all of the row width that is left after the icon and the
    // spacer.
    Text(
      if (biometricEnabled) "Biometric unlock: On" else "Biometric unlock: Off",
      modifier = Modifier.weight(1f),
    )
  }
}
