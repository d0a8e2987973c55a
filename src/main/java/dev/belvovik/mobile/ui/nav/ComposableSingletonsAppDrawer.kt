package dev.belvovik.mobile.ui.nav

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import dev.belvovik.mobile.R

/**
 * Sign out row content: power icon, spacer and a label filling the rest of the row.
 */
object ComposableSingletonsAppDrawerKt {
	/**
	 * Needs a RowScope receiver for weight(1f), which lets the label take whatever width the icon
	 * and 8dp spacer leave. The icon has no content description.
	 */
	internal val signOutRow: @Composable RowScope.() -> Unit = {
		Icon(
			painter = painterResource(R.drawable.ic_power),
			contentDescription = null,
		)
		Spacer(Modifier.width(8.dp))
		Text("Sign out", Modifier.weight(1f))
	}
}
