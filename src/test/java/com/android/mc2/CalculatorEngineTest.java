/*
 * Runs the evaluator and the formula builder under Robolectric, so the tokenizer reads the real
 * key symbols from the app's string resources. evaluate keeps the callback's result and error id
 * in fields, and assertResult checks them, passing the displayed formula as the failure message so
 * that a failing case names itself.
 */
package com.android.mc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.Editable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalculatorEngineTest {
    private CalculatorExpressionTokenizer tokenizer;
    private String result;
    private int error;

    @Before
    public void setUp() {
        tokenizer = new CalculatorExpressionTokenizer(RuntimeEnvironment.getApplication());
    }

    /**
     * The evaluator calls back before returning, so result and error are already set when this
     * method returns.
     */
    private void evaluate(String displayed) {
        new CalculatorExpressionEvaluator(tokenizer).evaluate(displayed,
                new CalculatorExpressionEvaluator.EvaluateCallback() {
                    @Override
                    public void onEvaluate(String expression, String r, int errorResourceId) {
                        result = r;
                        error = errorResourceId;
                    }
                });
    }

    private void assertResult(String expected, String displayed) {
        evaluate(displayed);
        // -1 is the error id of a computed result.
        assertEquals(displayed, -1, error);
        assertEquals(displayed, expected, result);
    }

    @Test
    public void operatorsPrecedenceAndParentheses() {
        assertResult("28", "25+3");
        assertResult("14", "2+3×4");
        assertResult("20", "(2+3)×4");
        assertResult("2.5", "10÷4");
        assertResult("-3", "7−10");
        assertResult("-6", "−2×3");
        assertResult("1.5", "3.0÷2");
        // floating point noise is rounded away
        assertResult("0.3", "0.1+0.2");
        // 12 characters: two digits, the point and nine threes.
        assertResult("33.333333333", "100÷3");
    }

    @Test
    public void functions() {
        assertResult("0", "sin(0)");
        assertResult("1", "cos(0)");
        // tan of about π/4 comes out just under 1 and rounds to 1.
        assertResult("1", "tan(0.785398163397)");
        assertResult("3", "log(1000)");
        assertResult("4.605170186", "ln(100)");
        assertResult("12", "2+sin(0)+10×cos(0)");
        // the keypad has no ")": open parentheses close at the end
        assertResult("2", "log(100");
        // Two ")" are appended, giving 2×(1+1) = 4.
        assertResult("4", "2×(1+cos(0");
    }

    @Test
    public void errorsGiveTheErrorTextAndNoResult() {
        // "2+3)" has one more ")" than "(", so nothing is appended and exp4j rejects it; "sin("
        // becomes "sin()" with no argument; ln(0) and log(−1) give infinity and NaN.
        for (String bad : new String[]{"1÷0", "25+", "2+3)", "ln(0)", "log(−1)", "×3", "sin("}) {
            // Not null, so assertNull proves that the callback wrote null.
            result = "unset";
            evaluate(bad);
            assertEquals(bad, R.string.error_syntax, error);
            assertNull(bad, result);
        }
    }

    @Test
    public void emptyFormulaGivesEmptyResult() {
        evaluate("");
        assertEquals(-1, error);
        assertEquals("", result);
    }

    @Test
    public void afterAResultADigitStartsAnewAndAnOperatorGoesOn() {
        // false means the display holds a finished result: "5" replaces "28", and after that the
        // builder is edited, so "×" appends.
        Editable shown = new CalculatorExpressionBuilder("28", tokenizer, false);
        shown.append("5");
        assertEquals("5", shown.toString());
        shown.append("×");
        assertEquals("5×", shown.toString());

        shown = new CalculatorExpressionBuilder("28", tokenizer, false);
        // "−" normalizes to "-", an operator, so it continues from 28.
        shown.append("−");
        shown.append("1");
        assertEquals("28−1", shown.toString());

        shown = new CalculatorExpressionBuilder("28", tokenizer, true);
        shown.append("5");
        assertEquals("285", shown.toString());
    }
}
