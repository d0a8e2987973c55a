/*
 * Creates a ChangelogViewModel on demand, passing it the application context of the given context
 * rather than the context itself.
 */
package dev.belvovik.mobile

import android.content.Context
import dev.belvovik.mobile.ui.changelog.ChangelogViewModel

internal class ChangelogViewModelInitializer(
    private val changelogContext: Context,
) : () -> ChangelogViewModel {
    override fun invoke(): ChangelogViewModel =
        ChangelogViewModel(
            appContext = changelogContext.applicationContext,
        )
}
