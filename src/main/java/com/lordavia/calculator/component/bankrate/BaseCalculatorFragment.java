/*
 * Base for a calculator screen with a formula display and a live result display, driven by buttons
 * on a numeric pad and an operator pad. Button clicks and key presses edit the formula text. Each
 * edit goes through the text watcher, which puts the screen back into INPUT and hands the text to
 * the evaluator. The evaluator reports back through onEvaluate, whose handling depends on the
 * shared DisplayState: a live preview while typing, or an error, final result or return to input
 * after an explicit evaluate. onViewInitialized must run before any text edit, because it creates
 * the tokenizer and evaluator that the watcher and editable factory use; setupDisplay must bind
 * the displays before clicks or state changes have any effect.
 */
package com.lordavia.calculator.component.bankrate;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;

import com.android.mc2.AnimationFinishedListener;
import com.android.mc2.CalculatorEditText;
import com.android.mc2.CalculatorExpressionBuilder;
import com.android.mc2.CalculatorExpressionEvaluator;
import com.android.mc2.CalculatorExpressionTokenizer;
import com.lordavia.calculator.R;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * Implements the long-click, text-size and evaluation callbacks itself, so the delete button, the
 * formula display and the evaluator all route back into this one state machine.
 */
public abstract class BaseCalculatorFragment extends BaseFragment implements View.OnLongClickListener,
        CalculatorEditText.OnTextSizeChangeListener, CalculatorExpressionEvaluator.EvaluateCallback {

    protected View contentView;
    protected CalculatorEditText formulaDisplay;
    protected CalculatorEditText resultDisplay;
    /**
     * Stays null until the first setState made after both displays are bound; evaluate() and the
     * key listener do nothing useful until it is INPUT.
     */
    private DisplayState state;
    /**
     * Shared by the evaluator, by each editable that the factory builds, and by
     * onSaveInstanceState to normalize the saved expression.
     */
    private CalculatorExpressionTokenizer engine;
    private CalculatorExpressionEvaluator evaluator;
    private View deleteButton;
    private View clearButton;
    private View equalsButton;

    /**
     * Re-evaluates the formula whenever its text changes.
     */
    protected final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            // Any edit, including a clear, returns to INPUT first, so the evaluator's answer takes
            // the live-preview branch of onEvaluate rather than the final-result branch.
            setState(DisplayState.INPUT);
            evaluator.evaluate(s, BaseCalculatorFragment.this);
        }
    };

    protected final View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    // Evaluates only on key release, but still consumes the press, so the display
                    // never receives an enter key of its own.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        evaluate();
                    }
                    return true;

                default:
                    return false;
            }
        }
    };
    private final Editable.Factory editableFactory = new Editable.Factory() {
        @Override
        public Editable newEditable(CharSequence source) {
            // The builder is marked editable in INPUT and ERROR, and not in EVALUATE, RESULT or
            // the initial null state.
            final boolean isEditableState = (state == DisplayState.INPUT || state == DisplayState.ERROR);
            return new CalculatorExpressionBuilder(source, engine, isEditableState);
        }
    };
    /**
     * One listener shared by every direct child of both pads; all dispatch goes through
     * onButtonClicked by view id.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onButtonClicked(v);
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_calculator;
    }

    @Override
    @Nullable
    protected void onViewInitialized(Bundle savedInstanceState) {
        // findView reads from getView(), so this only works after BaseFragment.onViewCreated has a
        // view to search.
        deleteButton = findView(R.id.del);
        clearButton = findView(R.id.clr);

        // Fall back to the operator pad's equals button
        // when the numeric pad's one is missing or hidden
        equalsButton = findView(R.id.pad_numeric).findViewById(R.id.eq);
        // A missing or hidden equals button on the numeric pad falls back to the operator pad's;
        // this is the view that flashes when an evaluation error is shown.
        if(equalsButton==null||equalsButton.getVisibility()!= View.VISIBLE)
            equalsButton = findView(R.id.pad_operator).findViewById(R.id.eq);

        engine = new CalculatorExpressionTokenizer(getContext());
        evaluator = new CalculatorExpressionEvaluator(engine);

        // Only delete gets a long-click listener; onLongClick clears the whole input for it.
        deleteButton.setOnLongClickListener(this);

        // Bind button clicks of both pads
        setupButtonGroup(R.id.pad_numeric);
        setupButtonGroup(R.id.pad_operator);
    }

    private void setupButtonGroup(int id) {
        ViewGroup viewGroup = (ViewGroup) findView(id);
        // Binds only direct children, so buttons nested inside a child group of a pad get no click
        // listener.
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            viewGroup.getChildAt(i).setOnClickListener(buttonClickListener);
        }
    }
    private void onButtonClicked(View v){
        // Before setupDisplay has bound both displays, clicks are ignored.
        if (formulaDisplay == null || resultDisplay == null) {
            return;
        }
        boolean isOperator=v.getId() == R.id.op_add || v.getId() == R.id.op_div || v.getId() == R.id.op_mul || v.getId() == R.id.op_sub;
        // A hidden formula that still holds text is shown again, and the subclass notified, when
        // equals or one of the four operators is pressed.
        if (formulaDisplay.getVisibility() == View.GONE && formulaDisplay.getText().length() > 0 && (v.getId() == R.id.eq || isOperator)) {
            formulaDisplay.setVisibility(View.VISIBLE);
            onInputVisible();
        }
        if (v.getId() == R.id.eq) {
            evaluate();
        } else if (v.getId() == R.id.del) {
            deleteLastChar();
        } else if (v.getId() == R.id.clr) {
            clearInput();
        } else if (v.getId() == R.id.fun_cos || v.getId() == R.id.fun_ln || v.getId() == R.id.fun_log
                || v.getId() == R.id.fun_sin || v.getId() == R.id.fun_tan) {
            // Function buttons append their label followed by an open parenthesis, e.g. a "sin"
            // button adds "sin(".
            formulaDisplay.append(((Button) v).getText() + "(");
        } else {
            CharSequence input = ((Button) v).getText();
            // Starting a new formula with an operator right after a result carries the result
            // over: result "12", empty formula, pressing "+" appends "12+".
            if(isOperator && state == DisplayState.RESULT){
                Editable result = resultDisplay.getText();
                if(!TextUtils.isEmpty(result) && TextUtils.isEmpty(formulaDisplay.getText())){
                    input = result.toString()+input;
                    if(formulaDisplay.getVisibility()==View.GONE) {
                        formulaDisplay.setVisibility(View.VISIBLE);
                        onInputVisible();
                    }
                }
            }
            formulaDisplay.append(input);
        }
    }
    /**
     * <p>
     * Describes current display state:
     * - INPUT (while user is typing the expression);
     * - EVALUATE (while evaluation is in progress);
     * - RESULT (after the evaluation has finished successfully);
     * - ERROR (if the expression cannot be evaluation due to an error).
     */
    protected enum DisplayState { INPUT, EVALUATE, RESULT, ERROR }

    protected abstract void onInputVisible();

    /**
     * <p>
     * Evaluates current expression.
     * <p>
     * Hands the formula to the {@link CalculatorExpressionEvaluator}, which reports back
     * through {@link #onEvaluate(String, String, int)}.
     */
    private void evaluate() {
        // Only an INPUT display can start an evaluation, so repeated equals presses while
        // evaluating or showing a result or error are ignored.
        if (state == DisplayState.INPUT) {
            setState(DisplayState.EVALUATE);
            evaluator.evaluate(formulaDisplay.getText(), this);
        }
    }

    /**
     * <p>
     * Deletes last symbol user has input
     * on current calculator display.
     */
    private void deleteLastChar() {
        final Editable formula = formulaDisplay.getEditableText();
        int formulaLength = formula.length();
        // Deleting from an empty formula is a no-op; otherwise exactly one trailing character
        // goes, and the watcher re-evaluates the rest.
        if (formulaLength > 0) {
            formula.delete(formulaLength - 1, formulaLength);
        }
    }

    /**
     * <p>
     * Clears current input from calculator display.
     */
    private void clearInput() {
        // An empty formula is cleared at once through the subclass; otherwise the visible clear or
        // delete button plays the feedback animation and the text is erased only when it ends.
        if (TextUtils.isEmpty(formulaDisplay.getText())) {
            showExpression("");
        } else {
            animateFeedback(
                    clearButton.getVisibility() == View.VISIBLE ? clearButton : deleteButton,
                    R.color.calculator_accent_color,
                    new AnimationFinishedListener() {
                        @Override
                        public void onAnimationFinished() {
                            formulaDisplay.getEditableText().clear();
                        }
                    });
        }
    }

    /**
     * <p>
     * Switches the display state and updates button visibility and text colors accordingly.
     */
    protected void setState(final DisplayState state) {
        // Setting the current state again does nothing; before both displays are bound the call is
        // dropped entirely and the state is not recorded.
        if (this.state != state && formulaDisplay != null && resultDisplay != null) {
            this.state = state;

            // RESULT and ERROR swap delete for clear, so the next tap on that spot wipes the
            // display instead of trimming one character.
            if (state == DisplayState.RESULT || state == DisplayState.ERROR) {
                deleteButton.setVisibility(View.GONE);

                clearButton.setVisibility(View.VISIBLE);
            } else {
                deleteButton.setVisibility(View.VISIBLE);

                clearButton.setVisibility(View.GONE);
            }

            if (state == DisplayState.ERROR) {
                final int errorColor = ResourcesCompat.getColor(getResources(), R.color.calculator_error_color,
                        getContext().getTheme());
                formulaDisplay.setTextColor(errorColor);
                resultDisplay.setTextColor(errorColor);
            } else {
                formulaDisplay.setTextColor(
                        ResourcesCompat.getColor(getResources(), R.color.display_formula_text_color,
                                getContext().getTheme()));
                resultDisplay.setTextColor(
                        ResourcesCompat.getColor(getResources(), R.color.display_result_text_color,
                                getContext().getTheme()));
            }
        }
    }

    /**
     * <p>
     * Animates the display from its old text size to the new one while the user is typing.
     */
    @Override
    public void onTextSizeChanged(TextView textView, float newTextSize) {
        // Resizing is animated only while typing, not when a result or error changes the text
        // size.
        if (state == DisplayState.INPUT) {
            final int textViewWidth = textView.getWidth();
            final int textViewHeight = textView.getHeight();

            // The view starts at the new-to-old size ratio, offset so the content edge inside the
            // end and bottom padding stays put, then eases back to scale 1 and no offset. Example:
            // sizes 40 to 20 give ratio 0.5; width 400 and end padding 20 give dX = 0.5 × (200 −
            // 20) = 90.
            final float ratio = newTextSize / textView.getTextSize();
            final float dX = (1f - ratio) * (
                    ((textViewWidth / 2f) - ViewCompat.getPaddingEnd(textView))
            );
            final float dY = (1f - ratio) * (
                    ((textViewHeight / 2f) - textView.getPaddingBottom())
            );

            AnimatorSet animation = new AnimatorSet();
            animation.playTogether(
                    ObjectAnimator.ofFloat(textView, "scaleX", ratio, 1f),
                    ObjectAnimator.ofFloat(textView, "scaleY", ratio, 1f),
                    ObjectAnimator.ofFloat(textView, "translationX", dX, 0f),
                    ObjectAnimator.ofFloat(textView, "translationY", dY, 0f)
            );
            animation.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.start();
        }
    }

    /**
     * <p>
     * Method called with the live result of a valid input.
     */
    abstract void onValidInput(String input);

    /**
     * <p>
     * Method called before fragment saves its state to a bundle.
     */
    public abstract void prepareSaveState();

    /**
     * <p>
     * Method called whenever calculator display needs to show a certain expression,
     * such as a finished result, or an empty one when clearing.
     */
    abstract void showExpression(String expression);

    /**
     * <p>
     * Method called with results after evaluator has finished evaluating current expression.
     */
    @Override
    public void onEvaluate(final String expression, final String result, final int errorResourceId) {
        // While typing, an error is never shown; only empty results or plain numbers with an
        // optional sign and fraction, such as "-12.5", reach the result display. "12." or "1e5"
        // leave the previous preview in place.
        if (state == DisplayState.INPUT) {
            // Only show results that are plain numbers
            if (TextUtils.isEmpty(result) || result.matches("^[-\\+]?\\d+(\\.\\d+)?$")) {
                resultDisplay.setText(result);
                onValidInput(result);
            }
        } else if (errorResourceId != -1) {
            showErrorMessage(errorResourceId);
        } else if (!TextUtils.isEmpty(result)) {
            showExpression(result);
        } else if (state == DisplayState.EVALUATE) {
            setState(DisplayState.INPUT);
        }

        formulaDisplay.requestFocus();
    }

    private void showErrorMessage(final int errorResourceId) {
        // Outside an explicit evaluation the message replaces the result text directly; during
        // one, the equals button flashes in the error color, and only then does the state become
        // ERROR and the message appear.
        if (state != DisplayState.EVALUATE) {
            // Not evaluating, update in place
            resultDisplay.setText(errorResourceId);
        } else {
            animateFeedback(equalsButton, R.color.calculator_error_color, new AnimationFinishedListener() {
                @Override
                public void onAnimationFinished() {
                    setState(DisplayState.ERROR);
                    resultDisplay.setText(errorResourceId);
                }
            });
        }
    }

    /**
     * The second argument is the color resource used for the feedback animation; clearInput passes
     * the accent color, not the error color.
     */
    abstract void animateFeedback(View view, int calculator_error_color, AnimationFinishedListener listener);

    /**
     * <p>
     * Binds the formula and result displays found in the given view.
     */
    protected void setupDisplay(View contentView) {
        this.contentView = contentView;
        formulaDisplay = (CalculatorEditText) contentView.findViewById(R.id.formula);
        resultDisplay = (CalculatorEditText) contentView.findViewById(R.id.result);
        // Removing the watcher before clearing keeps the reset from starting an evaluation, and
        // keeps repeated calls from registering the same watcher twice.
        formulaDisplay.removeTextChangedListener(textWatcher);
        formulaDisplay.setText("");
        // The factory is installed before the watcher is reattached, so editables created for
        // later edits come from the factory.
        formulaDisplay.setEditableFactory(editableFactory);
        formulaDisplay.addTextChangedListener(textWatcher);
        formulaDisplay.setOnKeyListener(keyListener);
        formulaDisplay.setOnTextSizeChangeListener(this);
    }

    /**
     * Empties the formula inside the given view and leaves its watcher detached, so later edits
     * there are not evaluated until setupDisplay binds it again.
     */
    protected void resetFormula(View v){
        CalculatorEditText formulaDisplay = (CalculatorEditText)v.findViewById(R.id.formula);
        formulaDisplay.removeTextChangedListener(textWatcher);
        formulaDisplay.setText("");
    }

    /**
     * <p>
     * Clears the calculator view on long delete button press.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.del) {
            clearInput();
            return true;
        }

        return false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Subclasses prepare their own state before the base fragment saves.
        prepareSaveState();

        super.onSaveInstanceState(outState);

        // Nothing is saved before the first recorded state; the state is stored by ordinal, so
        // reordering DisplayState changes how saved values read back.
        if (state != null) {
            // Save current state
            outState.putInt("BaseCalculatorFragment_currentState", state.ordinal());

            // Save the normalized form of the current formulaDisplay field
            outState.putString(
                    "BaseCalculatorFragment_currentExpression",
                    engine.getNormalizedExpression(formulaDisplay.getText().toString()));
        }
    }
}
