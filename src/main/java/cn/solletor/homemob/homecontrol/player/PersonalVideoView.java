/*
 * A VideoView whose measured height is derived from half of its height from the last layout pass.
 */
package cn.solletor.homemob.homecontrol.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class PersonalVideoView extends VideoView{

	private int width;
	private int height;
    public PersonalVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PersonalVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PersonalVideoView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// These are the sizes from the previous layout, 0 on the first pass; getDefaultSize
    	// returns the spec size under EXACTLY or AT_MOST, so height/2 takes effect only under
    	// UNSPECIFIED.
    	int width = this.getWidth();
    	int height = this.getHeight();
        setMeasuredDimension(getDefaultSize(width, widthMeasureSpec), getDefaultSize(height/2, heightMeasureSpec));
    }

}
