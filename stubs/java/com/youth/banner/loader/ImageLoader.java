/*
 * Stand-in for the Banner library (com.youth.banner): how the banner gets its slide images.
 */
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

/**
 * The app's image loading for the banner: shows the image at path (an element of the list given to
 * Banner.setImages) in the slide's ImageView.
 */
public abstract class ImageLoader {

    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
