package dev.belvovik.mobile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

/** Wraps a plain constructor lambda as a [ViewModelProvider.Factory]. */
internal fun <T : ViewModel> simpleFactory(create: () -> T): ViewModelProvider.Factory =
    object : ViewModelProvider.Factory {
        // The cast is unchecked: modelClass and extras are ignored and whatever create builds is
        // returned, so the factory must only be handed to a viewModel call that asks for T.
        @Suppress("UNCHECKED_CAST")
        override fun <U : ViewModel> create(modelClass: Class<U>, extras: CreationExtras): U =
            create.invoke() as U
    }
