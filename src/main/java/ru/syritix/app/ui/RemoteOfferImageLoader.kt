/*
 * Delegates to OfferImageCache to load the URL's image as a Bitmap, which may be null.
 */
package ru.syritix.app.ui

import android.content.Context
import android.graphics.Bitmap

import ru.syritix.app.data.OfferImageCache

internal suspend fun loadRemoteOfferImage(context: Context, url: String): Bitmap? =
        OfferImageCache.load(context, url)
