/*
 * Ties the Glide request to the given context, applies the options and targets the view; Glide
 * loads asynchronously, so load returns before the image shows.
 */
package util

import android.content.Context
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

/**
 * Loads an image address into an ImageView through Glide, with the caller's options.
 */
object ImageLoader {
    @JvmStatic
    fun load(context: Context, url: String?, imageView: ImageView, options: RequestOptions) {
        Glide.with(context).load(url).apply(options).into(imageView)
    }
}
