package dev.belvovik.mobile.ui.workitems

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Milestone group header emitted into the list. */
internal class MilestoneHeadingItem(
    private val group: MilestoneGroup,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The scope receiver goes unused; the header shows only the group's label.
        MilestoneHeading(group.label)
    }
}
