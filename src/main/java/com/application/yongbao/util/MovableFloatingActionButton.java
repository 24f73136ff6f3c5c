/*
 * Moves the button with the finger, clamped inside its parent, and treats a press that ends within
 * 10 px of where it began as a click. The offset taken at ACTION_DOWN is what each ACTION_MOVE
 * adds to the raw finger position.
 */
package com.application.yongbao.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * A floating action button that the user can drag within its parent. A touch that does not move
 * is a click.
 */
public class MovableFloatingActionButton extends FloatingActionButton implements View.OnTouchListener {

    private static final float CLICK_DRAG_TOLERANCE = 10;

    private float mDownRawX;
    private float mDownRawY;
    private float mDeltaX;
    private float mDeltaY;

    public MovableFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownRawX = event.getRawX();
                mDownRawY = event.getRawY();
                // This is the offset from the finger to the view's left edge. A view at x 100
                // touched at raw x 150 gives -50, so moving the finger to raw 300 puts the view at
                // 250.
                mDeltaX = view.getX() - mDownRawX;
                mDeltaY = view.getY() - mDownRawY;
                return true;
            case MotionEvent.ACTION_MOVE:
                View parent = (View) view.getParent();
                // Clamped to the range 0 to parent width minus view width; with a 400 px parent
                // and a 200 px button, the 250 above becomes 200.
                float x = Math.max(0, Math.min(parent.getWidth() - view.getWidth(), event.getRawX() + mDeltaX));
                float y = Math.max(0, Math.min(parent.getHeight() - view.getHeight(), event.getRawY() + mDeltaY));
                view.setX(x);
                view.setY(y);
                return true;
            case MotionEvent.ACTION_UP:
                // Only the down and up points are compared, so a drag that ends back near its
                // start still counts as a click.
                if (Math.abs(event.getRawX() - mDownRawX) < CLICK_DRAG_TOLERANCE
                        && Math.abs(event.getRawY() - mDownRawY) < CLICK_DRAG_TOLERANCE) {
                    return performClick();
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Puts the button back where the layout placed it.
     */
    public void resetPosition() {
        // setX and setY in onTouch move the view through its translation, so zeroing the
        // translation undoes every drag.
        setTranslationX(0);
        setTranslationY(0);
    }
}
