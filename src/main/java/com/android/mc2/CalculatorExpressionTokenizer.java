package com.android.mc2;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns what the calculator displays show into what the evaluator reads: the keys' symbols
 * (×, ÷, −, +, the decimal point) become * / - + . and the function keys' labels become sin, cos,
 * tan, ln and log. For example "12×3−sin(0)" becomes "12*3-sin(0)".
 */
public class CalculatorExpressionTokenizer {
    private final Map<String, String> replacements = new LinkedHashMap<>();

    public CalculatorExpressionTokenizer(Context context) {
        replacements.put(context.getString(R.string.dec_point), ".");
        replacements.put(context.getString(R.string.op_add), "+");
        replacements.put(context.getString(R.string.op_sub), "-");
        replacements.put(context.getString(R.string.op_mul), "*");
        replacements.put(context.getString(R.string.op_div), "/");
        replacements.put(context.getString(R.string.fun_sin), "sin");
        replacements.put(context.getString(R.string.fun_cos), "cos");
        replacements.put(context.getString(R.string.fun_tan), "tan");
        replacements.put(context.getString(R.string.fun_ln), "ln");
        replacements.put(context.getString(R.string.fun_log), "log");
    }

    public String getNormalizedExpression(String expr) {
        for (Map.Entry<String, String> replacement : replacements.entrySet()) {
            expr = expr.replace(replacement.getKey(), replacement.getValue());
        }
        return expr;
    }
}
