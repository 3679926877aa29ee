/*
 * A SeekBar that shows a floating time label near its thumb while the user drags. The constructor
 * inflates the label layout once and wraps it in a focusable PopupWindow. Callers pass a formatted
 * time string to showSeekDialog, which places the popup from the bar's screen position and current
 * progress, and call hideSeekDialog to dismiss it. The measure helpers re-measure the label on
 * each show because its size follows the current text.
 */
package cn.solletor.homemob.homecontrol.player;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.solletor.homemob.homecontrol.R;

/**
 * 自定义视频播放进度条
 */
public class CustomMediaController extends SeekBar{
	private PopupWindow mPopupWindow;
	private TextView dialogSeekTime;
	private final int mThumbWidth = 16;//滑块显示的大小
	private int mPosition[];
	private View mView;
	
	public CustomMediaController(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mView = LayoutInflater.from(context).inflate(R.layout.layout_seek_currenttime, null);
		dialogSeekTime = (TextView)mView.findViewById(R.id.dialogSeekTime);
		dialogSeekTime.setTextColor(Color.WHITE);		
		
		// The inflated view has not been laid out yet, so both sizes here are 0; the real size is
		// applied later by update in showSeekDialog.
		mPopupWindow = new PopupWindow(mView, mView.getWidth(), mView.getHeight(), true);
		
		mPosition = new int[2];
		
		
	}

	public CustomMediaController(Context context) {
		this(context, null);
	}

	private int getViewWidth(View view) {
		// UNSPECIFIED with size 0 lets the label report its natural size, so the width tracks the
		// current text.
		int w = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int h = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
	    view.measure(w, h);
	    return view.getMeasuredWidth();
	}

	private int getViewHeight(View view) {
		int w = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int h = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
	    view.measure(w, h);
	    return view.getMeasuredHeight();
	}

	//隐藏滚动条上的拖动时间对话框
	public void hideSeekDialog() {
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
	}

	
	/**
	 * 在滑块位置显示拖动时间对话框
	 */
	public void showSeekDialog(String timeStr) {
		dialogSeekTime.setText(timeStr);
		// Maps progress to a pixel offset along the bar, less 22 px of width; e.g. width 522, max
		// 100 and progress 50 give 50 * 5.0 = 250.
		int thumbOffsetX = (int) (getProgress() * ((getWidth() - 22)*1.0f/getMax()));

		int y = getHeight() / 2 + 120;

		if (mPopupWindow != null) {
			try {
				getLocationOnScreen(mPosition);
				// The popup is first shown anchored to the bar, then update moves it to absolute
				// screen coordinates and resizes it to the measured label.
				mPopupWindow.showAsDropDown(this, mPosition[0], mPosition[1]);
				
				// Centres the label over the thumb; e.g. bar x 30, offset 250, label width 80
				// gives 30 + 250 - 40 + 8 = 248.
				int x = mPosition[0] + thumbOffsetX - getViewWidth(mView) / 2 + mThumbWidth/2;
						
				mPopupWindow.update(x, mPosition[1] + y, getViewWidth(mView), getViewHeight(mView));
			} catch (Exception e) {
			}
		}
	}
	
}
