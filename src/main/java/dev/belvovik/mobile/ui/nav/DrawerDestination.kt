package dev.belvovik.mobile.ui.nav

import dev.belvovik.mobile.R

/** Destinations exposed in the navigation drawer. Icons are drawable resources (`R.drawable.ic_*`). */
enum class DrawerDestination(val label: String, val icon: Int) {
	/**
	 * Labels are literal English, not string resources. DASHBOARD uses the same icon as
	 * QuickAccessAction.HOME.
	 */
	DASHBOARD("Dashboard", R.drawable.ic_dashboard),
	WORKSPACES("Workspaces", R.drawable.ic_workspace),
	PROJECTS("Projects", R.drawable.ic_folder),
	IDEAS("Ideas", R.drawable.ic_bulb),
	APPROVALS("Approvals", R.drawable.ic_unlock),
	GALLERY("App gallery", R.drawable.ic_image),
	CHANGELOG("Changelog", R.drawable.ic_clock),
	SYSTEM("System", R.drawable.ic_refresh),
}
