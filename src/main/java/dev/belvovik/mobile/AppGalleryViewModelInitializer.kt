/*
 * Provides the gallery view model factory as a plain function that builds the model from the
 * stored client.
 */
package dev.belvovik.mobile

import android.content.Context
import dev.belvovik.mobile.network.ApiClient
import dev.belvovik.mobile.ui.gallery.AppGalleryViewModel

internal class AppGalleryViewModelInitializer(
    private val client: ApiClient,
    private val galleryContext: Context,
) : () -> AppGalleryViewModel {
    /**
     * The application context is passed so that the model does not hold on to an activity.
     */
    override fun invoke(): AppGalleryViewModel =
        AppGalleryViewModel(
            apiClient = client,
            appContext = galleryContext.applicationContext,
        )
}
