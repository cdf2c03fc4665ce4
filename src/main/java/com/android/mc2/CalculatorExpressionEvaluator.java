package com.android.mc2;

import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.function.Function;

import org.garleren.util.RoundingUtils;

/**
 * Evaluates a formula as the displays show it (+ − × ÷, parentheses, sin, cos, tan in radians,
 * ln and the base-10 log; open parentheses close at the end) and reports to an EvaluateCallback: the rounded result and -1, or no
 * result and the id of the error text when it cannot be computed, such as "2+" or a division by
 * zero. An empty formula gives an empty result.
 */
public class CalculatorExpressionEvaluator {
    /**
     * A result is at most 12 characters, and 5 of double's 16 digits are dropped to hide floating
     * point noise: 0.1+0.2 gives "0.3".
     */
    private static final int MAX_LENGTH = 12;
    private static final int ROUNDING_DIGITS = 5;

    private static final Function LN = new Function("ln") {
        @Override
        public double apply(double... args) {
            return Math.log(args[0]);
        }
    };
    private static final Function LOG = new Function("log") {
        @Override
        public double apply(double... args) {
            return Math.log10(args[0]);
        }
    };

    public interface EvaluateCallback {
        void onEvaluate(String expression, String result, int errorResourceId);
    }

    private final CalculatorExpressionTokenizer tokenizer;

    public CalculatorExpressionEvaluator(CalculatorExpressionTokenizer tokenizer) {
        this.tokenizer = tokenizer;
    }

    public void evaluate(CharSequence expression, EvaluateCallback callback) {
        String expr = tokenizer.getNormalizedExpression(expression.toString()).trim();
        if (expr.isEmpty()) {
            callback.onEvaluate(expr, "", -1);
            return;
        }
        // The keypad has no closing parenthesis: those a function key opened close at the end.
        int unclosed = expr.replace(")", "").length() - expr.replace("(", "").length();
        StringBuilder closed = new StringBuilder(expr);
        for (int n = 0; n < unclosed; n++) {
            closed.append(')');
        }
        try {
            double result = new ExpressionBuilder(closed.toString()).functions(LN, LOG).build().evaluate();
            // Infinity and NaN, e.g. from ln(0) or log(-1), are no results either.
            if (!Double.isNaN(result) && !Double.isInfinite(result)) {
                callback.onEvaluate(expr, RoundingUtils.formatRounded(result, MAX_LENGTH, ROUNDING_DIGITS), -1);
                return;
            }
        } catch (RuntimeException e) {
            // exp4j throws on a syntax error, an unknown name and a division by zero.
        }
        callback.onEvaluate(expr, null, R.string.error_syntax);
    }
}
