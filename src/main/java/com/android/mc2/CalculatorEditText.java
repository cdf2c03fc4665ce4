package com.android.mc2;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The formula and result displays: an EditText whose text shrinks to fit its width, down to half
 * the size the layout gives it, and grows back as it gets shorter. The listener hears of each new
 * size before it is applied.
 */
public class CalculatorEditText extends EditText {

    public interface OnTextSizeChangeListener {
        void onTextSizeChanged(TextView textView, float newTextSize);
    }

    private final float maximumTextSize;
    private final Paint measurePaint = new TextPaint();
    private OnTextSizeChangeListener onTextSizeChangeListener;
    /** The width the text may fill, known from the first measure on; 0 until then. */
    private int widthConstraint;

    public CalculatorEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        maximumTextSize = getTextSize();
    }

    public void setOnTextSizeChangeListener(OnTextSizeChangeListener listener) {
        onTextSizeChangeListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        widthConstraint = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        fitTextSize();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitTextSize();
    }

    private void fitTextSize() {
        // TextView's constructor already sets text, before this class's fields are set.
        if (widthConstraint <= 0) {
            return;
        }
        measurePaint.set(getPaint());
        measurePaint.setTextSize(maximumTextSize);
        float textWidth = measurePaint.measureText(getText().toString());
        float size = textWidth <= widthConstraint ? maximumTextSize
                : Math.max(maximumTextSize / 2, maximumTextSize * widthConstraint / textWidth);
        if (size != getTextSize()) {
            if (onTextSizeChangeListener != null) {
                onTextSizeChangeListener.onTextSizeChanged(this, size);
            }
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
