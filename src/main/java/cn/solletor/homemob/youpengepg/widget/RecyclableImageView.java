/*
 * Adds nothing to ImageView; its only constructor is the (Context, AttributeSet) one that layout
 * inflation calls.
 */
package cn.solletor.homemob.youpengepg.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Poster view of the search result rows.
 */
public class RecyclableImageView extends ImageView {

    public RecyclableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
