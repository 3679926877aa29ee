/*
 * Draws the load-more text straight onto the RecyclerView's canvas through the onDrawLoadMore hook
 * of BaseLoadMoreView, rather than as a child view. The text is centred across the list and placed
 * in the middle of the load-more padding below the last attached child.
 */
package cn.solletor.homemob.youpengepg.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

import com.lhh.ptrrv.library.footer.loadmore.BaseLoadMoreView;

/**
 * Load-more footer of the search and record lists: the load-more text, centred in the space the
 * list reserves below its last row.
 */
public class SearchLoadMoreFooter extends BaseLoadMoreView {

    private Paint textPaint;

    public SearchLoadMoreFooter(Context context, RecyclerView recyclerView) {
        super(context, recyclerView);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // 14 sp converted to pixels with the display metrics, so the text follows the user's font
        // scale.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                context.getResources().getDisplayMetrics()));
    }

    @Override
    public void onDrawLoadMore(Canvas c, RecyclerView parent) {
        String text = getLoadmoreString();
        // Nothing is drawn when there is no text or no child is attached yet.
        if (text == null || parent.getChildCount() == 0) {
            return;
        }
        View last = parent.getChildAt(parent.getChildCount() - 1);
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) last.getLayoutParams();
        // The bottom margin and translationY are included so the text stays under the row while
        // item animations move it.
        float top = last.getBottom() + params.bottomMargin + last.getTranslationY();
        float centreY = top + getLoadMorePadding() / 2f;
        // Baseline that puts the text's vertical middle on centreY.
        float baseline = centreY - (textPaint.ascent() + textPaint.descent()) / 2f;
        // Example: ascent -13 and descent 4 put the baseline 4.5 px below centreY. x is the list's
        // middle because the paint aligns text to CENTER.
        c.drawText(text, parent.getWidth() / 2f, baseline, textPaint);
    }
}
