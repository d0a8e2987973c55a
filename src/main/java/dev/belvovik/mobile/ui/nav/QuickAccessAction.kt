package dev.belvovik.mobile.ui.nav

import dev.belvovik.mobile.R

/**
 * Quick-access actions: jump home, open settings, sign out. Kept separate from
 * [DrawerDestination].
 */
enum class QuickAccessAction(val label: String, val icon: Int) {
	HOME("Home", R.drawable.ic_dashboard),
	SETTINGS("Settings", R.drawable.ic_gear),
	/**
	 * Same label and ic_power icon as the drawer's sign-out row content.
	 */
	LOGOUT("Sign out", R.drawable.ic_power),
}
