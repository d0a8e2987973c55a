package dev.belvovik.mobile.ui.ideas

/** A project the promote picker offers: its id and the name it shows. */
data class PromoteTarget(
    val id: String,
    val name: String,
)
