/*
 * Names the action state an app card can show, visible only within this module.
 */
package dev.belvovik.mobile.ui.gallery

internal enum class CardAction {
    IDLE,

    CANCEL,

    CANCEL_DISABLED,

    REVIEW,

    OPEN,

    RETRY,
}
