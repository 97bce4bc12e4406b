/*
 * An EditText that shrinks its text size, in pixels, until the current text fits the width left
 * after padding, never going below minTextSize. The fit is rerun when the view is measured, when
 * the text changes, and when the width changes. A separate Paint copy is sized and measured during
 * the search, so the view's own text size changes only through the final setTextSize.
 */
package com.raltatro.pro.utils;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatEditText;

public class FontFitTextView extends AppCompatEditText {

    private float minTextSize, maxTextSize;
    private Paint paint = new Paint();

    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.set(this.getPaint());

        // getTextSize returns pixels. Below 11 the layout size is ignored and 37 becomes the
        // maximum.
        this.maxTextSize = this.getTextSize();

        if (this.maxTextSize < 11) {
            this.maxTextSize = 37;
        }
        this.minTextSize = 10;
    }

    private void fitTextToWidth(String text, int viewWidth) {
        if (viewWidth > 0) {
            viewWidth -= getPaddingLeft() + getPaddingRight();
            int textSize = (int) maxTextSize;
            int lowerBound = (int) minTextSize;
            // ~x equals -x - 1, so the first step is negative: with max 37 and min 10, ~27 / 3 =
            // -28 / 3 = -9. Each next step is ~step / 3, which flips its sign. For text that never
            // fits, the sizes tried are 37, 28, 30, 29, 29, 28, 28 and so on, falling by one every
            // two passes until the text fits or the size reaches 10.
            int stepDecrement = ~(textSize - lowerBound)/3;

            paint.setTextSize(textSize);

            while(textSize > minTextSize && paint.measureText(text) > viewWidth) {
                textSize += stepDecrement;
                stepDecrement = (stepDecrement ==0) ? -1 : ~stepDecrement / 3;

                // Clamps to the minimum and stops, even if the text is still too wide.
                if (textSize <= minTextSize) {
                    textSize = (int) minTextSize;
                    break;
                }

                paint.setTextSize(textSize);
            }

            setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        fitTextToWidth(getText().toString(), width);
        // Uses the spec sizes as the measured size, replacing what super.onMeasure computed.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
        // Before layout getWidth() is 0, so fitTextToWidth does nothing.
        this.fitTextToWidth(text.toString(), this.getWidth());
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldwidth,
                                 int oldheight) {
        // A change of height alone skips the refit.
        if (width != oldwidth) {
            this.fitTextToWidth(this.getText().toString(), width);
        }
    }

    /**
     * @return the minTextSize
     */
    public float getMinTextSize() {
        return minTextSize;
    }

    /**
     * @param minTextSize
     *            the minTextSize to set
     */
    public void setMinTextSize(final int minTextSize) {
        this.minTextSize = minTextSize;
    }

    /**
     * @return the maxTextSize
     */
    public float getMaxTextSize() {
        return maxTextSize;
    }

    /**
     * @param maxTextSize
     *            the maxTextSize to set
     */
    public void setMaxTextSize(final int maxTextSize) {
        this.maxTextSize = maxTextSize;
    }
}
