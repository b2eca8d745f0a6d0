/*
 * Lets a horizontal scroll view inside the pager scroll its own content until it reaches an edge,
 * and only then lets the pager take the swipe to change pages.
 */
package de.belnorio.android.calspred.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

import androidx.viewpager.widget.ViewPager;

public class CalculatorViewPagager extends ViewPager {
    
    public CalculatorViewPagager(Context context) {
        super(context);
    }
    
    public CalculatorViewPagager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    // A wider horizontal scroll view keeps the swipe unless it has reached one of its edges.
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof HorizontalScrollView && checkV) {
            HorizontalScrollView scrollView = (HorizontalScrollView) v;
            View inner = scrollView.getChildAt(0);
            int viewwidth = v.getWidth();
            int innerwidth = inner.getWidth();
            // This branch applies only when the first child is wider than the view. Example: view
            // 400 wide, content 1000, so the farthest scroll is 600; with dx -10 and scrollX 595,
            // scrollLast holds (595 >= 590), false is returned, and the pager turns the page.
            if (innerwidth > viewwidth) {
                boolean scrollFirst = scrollView.getScrollX() <= dx;
                boolean scrollLast = scrollView.getScrollX() >= (innerwidth - viewwidth) + dx;
                return !(scrollFirst || scrollLast);
            }
        }
        // Any other view, a check with checkV false, or content no wider than the view falls back
        // to the pager's normal scroll test.
        return super.canScroll(v, checkV, dx, x, y);
    }
    
}
