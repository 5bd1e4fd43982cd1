/*
 * Adds two things to a ListView. First, it tiles a bitmap behind its rows, anchored to the first
 * visible child, so the pattern moves with scrolling. Second, it has two measuring helpers that
 * inflate adapter rows at the list's current width: one adds up every row except the one whose id
 * is nativeLogFooter, and the other returns that row's height alone.
 */
package com.ixlavex.talkbridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class NavLogListView extends ListView {
    /**
     * Decoded once in the constructor and reused on every draw.
     */
    private Bitmap bg;

    public NavLogListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        bg = BitmapFactory.decodeResource(getResources(), R.drawable.body_bg);

    }


    /**
     * The tiles are drawn before super.dispatchDraw, so the rows paint over them. For example,
     * with a 100x50 tile, a 300x120 view and the first child's top at -20, rows start at -20, 30
     * and 80 and columns at 0, 100 and 200, which makes 9 draws. With no children, tiling starts
     * at 0.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Tile the background bitmap, starting at the first child's top
        int i = 0;

        if(this.getChildCount() > 0) {
            View v = this.getChildAt(0);
            i = v.getTop();
        }
        int tileWidth = bg.getWidth();
        int tileHeight = bg.getHeight();
        int width = getWidth();
        int height = getHeight();
        for(;i < height;i += tileHeight)
            for(int j = 0;j < width;j+=tileWidth)
                canvas.drawBitmap(bg,j,i,null);
        super.dispatchDraw(canvas);
    }

    /**
     * Inflates each row afresh with a null convertView and measures it at exactly the list's width
     * with unspecified height, so the cost grows with the item count. It depends on
     * getMeasuredWidth, so before the list has been measured every row is measured at width 0. The
     * list's top and bottom padding are added at the end.
     */
    public int getThacHeight() {
        ListAdapter adapter = getAdapter();
        int totalHeight = 0;
        int width = getMeasuredWidth();

        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, NavLogListView.this);
            if(listItem != null){
                if(listItem != null && listItem.getId() == R.id.nativeLogFooter) continue;
                listItem.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                totalHeight += listItem.getMeasuredHeight();
            }
        }
        totalHeight += getPaddingTop() + getPaddingBottom();
        return totalHeight;
    }

    /**
     * Returns the height of the first footer row found, or 0 when there is none. Padding is not
     * included.
     */
    public int getThacFooterHeight() {
        ListAdapter adapter = getAdapter();
        int totalHeight = 0;
        int width = getMeasuredWidth();

        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, NavLogListView.this);
            if(listItem.getId() == R.id.nativeLogFooter) {
                listItem.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

                totalHeight += listItem.getMeasuredHeight();
                break;
            }
        }
        return totalHeight;
    }
}
