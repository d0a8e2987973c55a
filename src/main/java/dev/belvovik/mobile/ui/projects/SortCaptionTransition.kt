/*
 * Builds the transition used when a sort field and direction pair changes: the new content fades
 * in while rising into place, and the old content fades out while moving upward.
 */
package dev.belvovik.mobile.ui.projects

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith

import dev.belvovik.mobile.ui.common.SortDirection


internal object SortCaptionTransition : (AnimatedContentTransitionScope<Pair<ProjectSortField, SortDirection>>) -> ContentTransform {
    /**
     * The lambdas receive the content's full height, so the new content starts one height below
     * and the old content leaves one height above.
     */
    override fun invoke(scope: AnimatedContentTransitionScope<Pair<ProjectSortField, SortDirection>>): ContentTransform =
        fadeIn() + slideInVertically { it } togetherWith fadeOut() + slideOutVertically { -it }
}
