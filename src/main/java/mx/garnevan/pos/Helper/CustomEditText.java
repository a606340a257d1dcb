/*
 * On a finger lift, checks whether the touch falls in the padding strip of a side that holds a
 * compound drawable. If it does, that side goes to the registered SwipeListener and the event is
 * consumed; otherwise normal text-field handling runs.
 */
package mx.garnevan.pos.Helper;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText whose compound drawables can be tapped: a tap that ends on the left, top, right or
 * bottom drawable is reported to the listener with that side.
 */
public class CustomEditText extends AppCompatEditText {

    /**
     * Null until setDrawableClickListener is called, and while it is null every touch goes
     * straight to the EditText.
     */
    private SwipeListener clickListener;

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDrawableClickListener(SwipeListener listener) {
        this.clickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && clickListener != null) {
            // The array order is left, top, right, bottom, so indices 0, 2, 1, 3 are tried as
            // left, right, top, bottom.
            Drawable[] drawables = getCompoundDrawables();
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Sides are tested in this order. Where two strips overlap at a corner, the left or
            // right drawable wins over the top or bottom one.
            if (hit(drawables[0], new Rect(0, 0, getPaddingLeft() + getCompoundPaddingLeft(), getHeight()), x, y)) {
                clickListener.onClick(SwipeListener.SwipeDirection.LEFT);
                return true;
            }
            if (hit(drawables[2], new Rect(getWidth() - getCompoundPaddingRight(), 0, getWidth(), getHeight()), x, y)) {
                clickListener.onClick(SwipeListener.SwipeDirection.RIGHT);
                return true;
            }
            if (hit(drawables[1], new Rect(0, 0, getWidth(), getCompoundPaddingTop()), x, y)) {
                clickListener.onClick(SwipeListener.SwipeDirection.TOP);
                return true;
            }
            if (hit(drawables[3], new Rect(0, getHeight() - getCompoundPaddingBottom(), getWidth(), getHeight()), x, y)) {
                clickListener.onClick(SwipeListener.SwipeDirection.BOTTOM);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * A side counts only when it has a drawable, so a tap in empty padding falls through to normal
     * handling.
     */
    private static boolean hit(Drawable drawable, Rect area, int x, int y) {
        return drawable != null && area.contains(x, y);
    }
}
