/*
 * A single-line text view that scrolls its text from right to left at a steady speed through a
 * linear Scroller, looping without end. startScrolling begins a run from startX, stopScrolling
 * pauses and remembers the position, and restartScrolling resets the position to the right edge.
 * computeScroll, which runs on every redraw, starts a new run whenever one finishes while
 * scrolling is active.
 */
package com.group.ether.tuned.model;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

public class ScrollTextView extends AppCompatTextView {

    private Scroller scroller;
    /**
     * Time in milliseconds for one full run across the measured width.
     */
    private int scrollDuration = 10000;
    /**
     * Scroll x where the next run begins; negative values place the text to the right of the view.
     */
    private int startX = 0;
    /**
     * True while paused or stopped; startScrolling runs only from this state.
     */
    private boolean idle = true;

    public ScrollTextView(Context context) {
        this(context, null);
    }

    public ScrollTextView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, android.R.attr.textViewStyle);
    }

    public ScrollTextView(Context context, AttributeSet attributeSet, int def) {
        super(context, attributeSet, def);
        scroller = new Scroller(getContext(), new LinearInterpolator());
        setSingleLine();
        // No ellipsis, so the whole text is drawn and can scroll into view.
        setEllipsize(null);
        setScroller(scroller);
    }

    public void restartScrolling() {
        scroller.forceFinished(true);
        // Starting at minus the view width puts the text just beyond the right edge.
        startX = getWidth() * -1;
        idle = true;
        startScrolling();
        invalidate();
    }

    public void startScrolling() {
        if (!idle) {
            return;
        }
        setHorizontallyScrolling(true);
        int textWidth = measureTextWidth();
        // Duration scales with the remaining distance. With scrollDuration 10000, text 300 px and
        // view 200 px, a full run covers 500 px in 10000 ms; resuming at startX 100 covers 200 px
        // in 4000 ms.
        int distance = textWidth - (getWidth() + startX);

        // Duration is proportional to text string length
        int duration = (int) (scrollDuration * distance * 1.0 / textWidth);

        scroller.startScroll(startX, 0, distance, 0, duration);
        idle = false;
        // A redraw runs computeScroll, which moves the text on.
        invalidate();
    }

    private int measureTextWidth() {
        TextPaint paint = getPaint();
        Rect rect = new Rect();
        String text = getText().toString();

        paint.getTextBounds(text, 0, text.length(), rect);

        // The view width is added so that a run ends with the text fully past the left edge.
        return rect.width() + getWidth();
    }

    public void stopScrolling() {
        if (scroller == null) {
            return;
        }
        if (idle) {
            return;
        }
        idle = true;
        // Remember location to restore if dx was not reached
        startX = scroller.getCurrX();
        scroller.abortAnimation();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (scroller == null) {
            return;
        }
        // A finished run while still active loops back to the start; after stopScrolling, idle
        // prevents the restart.
        if (scroller.isFinished() && !idle) {
            restartScrolling();
        }
    }

    public int getScrollDuration() {
        return scrollDuration;
    }

    public void setScrollDuration(int duration) {
        scrollDuration = duration;
    }
}
