/*
 * Extends GridView so that, once setExpanded(true) is called, it measures its full content height
 * instead of the height its parent allows. The height is then written into the layout params, so
 * the grid can sit inside a scrolling parent without scrolling itself.
 */
package com.pelrozo.android.backend;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

public class ExpandableHeightGridView extends GridView
{

    boolean expanded = false;

    public ExpandableHeightGridView(Context context, AttributeSet attrs,
            int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ExpandableHeightGridView(Context context)
    {
        super(context);
    }

    public boolean isExpanded()
    {
        return expanded;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When expanded, measure with a very large height limit so all rows are shown
        if (isExpanded())
        {

            // An AT_MOST spec with a very large size lets the grid take the height of all its
            // rows.
            super.onMeasure(widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(0xFFFFFF, MeasureSpec.AT_MOST));
            ViewGroup.LayoutParams params = getLayoutParams();
            // Storing the measured height in the layout params fixes that height for later layout
            // passes.
            params.height = getMeasuredHeight();
        } else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    /**
     * Does not request a layout, so the change shows on the next measure pass.
     */
    public void setExpanded(boolean expanded)
    {
        this.expanded = expanded;
    }
}
