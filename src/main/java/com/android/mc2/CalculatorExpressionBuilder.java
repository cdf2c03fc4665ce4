package com.android.mc2;

import android.text.SpannableStringBuilder;

/**
 * The formula display's text. Until it is first edited (isEdited false: the display shows a
 * finished result), a digit, decimal point or function typed at its end starts a new formula,
 * while an operator goes on from the result: "28" then "5" gives "5", "28" then "+" gives "28+".
 */
public class CalculatorExpressionBuilder extends SpannableStringBuilder {
    private final CalculatorExpressionTokenizer tokenizer;
    private boolean isEdited;

    public CalculatorExpressionBuilder(CharSequence text, CalculatorExpressionTokenizer tokenizer, boolean isEdited) {
        super(text);
        this.tokenizer = tokenizer;
        this.isEdited = isEdited;
    }

    @Override
    public SpannableStringBuilder replace(int start, int end, CharSequence tb, int tbstart, int tbend) {
        if (!isEdited && start == length() && tbend > tbstart) {
            String typed = tokenizer.getNormalizedExpression(tb.subSequence(tbstart, tbend).toString());
            if ("+-*/".indexOf(typed.charAt(0)) == -1) {
                start = 0;
            }
        }
        isEdited = true;
        return super.replace(start, end, tb, tbstart, tbend);
    }
}
