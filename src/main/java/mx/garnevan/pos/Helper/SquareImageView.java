/*
 * Measures an image view as a square, taking the side from the measure specs given by the parent.
 */
package mx.garnevan.pos.Helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SquareImageView extends androidx.appcompat.widget.AppCompatImageView {

    public SquareImageView(Context context) {
        super(context);
    }


    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square side: the exact dimension if only one is exact, else the smaller one
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        boolean measureWidth = View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.EXACTLY;
        boolean measureHeight = View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.EXACTLY;


        // True only when exactly one of the two dimensions is EXACTLY.
        boolean dimensionsSpecified = measureWidth ^ measureHeight;

        if (dimensionsSpecified) {
            // With width EXACTLY 120 and height AT_MOST 400, the view measures 120 by 120.
            int dimension = View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.EXACTLY ? width : height;

            setMeasuredDimension(dimension, dimension);
        } else {

            // Covers both-exact and neither-exact specs: EXACTLY 300 by EXACTLY 500 gives 300 by
            // 300, and AT_MOST 300 by AT_MOST 200 gives 200 by 200.
            int dimension = Math.min(width, height);

            setMeasuredDimension(dimension, dimension);
        }
    }

}
