/*
 * A compound integer input made of an EditText between an up button and a down button, bounded by
 * minValue and maxValue read from XML attributes. An empty field means "no value", and getValue
 * reports it as -1. The text watcher reverts typed edits that go above maxValue. A value below
 * minValue is caught only when Done is pressed or focus is lost: focus is then kept and the text
 * is selected. The buttons step by one: Up from empty jumps to minValue, and Down at or below
 * minValue empties the field.
 */
package org.zalrora.ergoibv;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ErgoIBVNumberPickerEntero extends LinearLayout {
    private EditText EnteroInput;
    private ImageButton EnteroBtnUp;
    private ImageButton EnteroBtnDown;

    /**
     * Both bounds stay 0 when their attribute is missing, because the field default and the getInt
     * default are both 0.
     */
    private int minValue;
    private int maxValue;
    /**
     * This is the number of characters in the decimal text of maxValue, and it caps how many
     * characters can be typed.
     */
    private int numCifrasEnteras;

    public ErgoIBVNumberPickerEntero(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ergoibv_numberpicker_entero, this, true);
        TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.ErgoIBVNumberPickerEntero);
        int numberAttrs = a.getIndexCount();
        for (int i = 0; i < numberAttrs; ++i) {
            int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.ErgoIBVNumberPickerEntero_maxValue:
                    maxValue = a.getInt(attr, 0);
                    break;
                case R.styleable.ErgoIBVNumberPickerEntero_minValue:
                    minValue = a.getInt(attr, 0);
                    break;
                default:
                    break;
            }
        }
        a.recycle(); // Indicate that this TypedArray can be re-used.
        // The digit count is taken after the attribute loop so that it sees the real maxValue. For
        // example, maxValue 250 gives 3, so the LengthFilter below allows at most three
        // characters.
        numCifrasEnteras = String.valueOf(maxValue).length();

        // Instancia a los elementos de la vista
        EnteroBtnUp = findViewById(R.id.increment_entero);
        EnteroBtnUp.setFocusable(true);
        EnteroBtnDown = findViewById(R.id.decrement_entero);
        EnteroInput = findViewById(R.id.numberpicker_input_entero);
        EnteroInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        EnteroInput.setSelectAllOnFocus(true);
        EnteroInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(numCifrasEnteras)});
        EnteroInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // On Done, an empty field or an in-range value drops focus. Anything else stays
                // focused with its text selected, for example "3" when minValue is 5. Returning
                // true consumes every editor action, so no default action runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if ( (getValue() == -1) || ((getValue() >= minValue) && (getValue() <= maxValue)) ) {
                        clearTextFocus();
                    } else {
                        EnteroInput.selectAll();
                        return true;
                    }
                }
                return true;
            }
        });
        EnteroInput.setOnFocusChangeListener(
                new View.OnFocusChangeListener(){
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Only a non-empty out-of-range value pulls focus back, which stops the
                        // user leaving the field with a bad number. An empty field is allowed to
                        // lose focus.
                        if (hasFocus==false && (getValue() != -1) &&
                                ((getValue() < minValue) || (getValue() > maxValue)) ) {
                            EnteroInput.requestFocus();
                            EnteroInput.selectAll();
                        }
                    }
                }
        );
        EnteroInput.addTextChangedListener(
                new TextWatcher() {
                    // lastValue holds the text as it was just before the current edit, and
                    // afterTextChanged restores it.
                    String lastValue;
                    String newValue;

                    // Reverts any edit that leaves a non-empty value above maxValue. For example,
                    // with maxValue 100, typing "0" after "50" gives 500, which is put back to
                    // "50". The setText call re-enters this watcher with the restored text. A
                    // value below minValue may still grow into range; Done and focus loss check it.
                    public void afterTextChanged(Editable s) {
                        if ( (getValue() != -1) && (getValue() > maxValue) ) {
                            EnteroInput.setText(lastValue);
                            EnteroInput.selectAll();
                        }
                    }

                    public void	beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // The snapshot is taken on every change, including the one caused by the
                        // revert itself, so it always holds the text from just before the latest
                        // edit.
                        lastValue = s.toString();
                    }

                    public void	onTextChanged(CharSequence s, int start, int before, int count) {
                        newValue = s.toString();
                    }
                }
        );

        EnteroBtnUp.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v){
                        // Si el numberPicker está visible, oculta el teclado.
                        Utils.hideKeyboard(v.getContext(), v);
                        // At maxValue the Up press does nothing beyond hiding the keyboard.
                        if (getValue() == maxValue) {
                            return;
                        }
                        // An empty field starts at minValue rather than at minValue + 1, and in
                        // this branch focus is not cleared.
                        if (getValue() == -1) {
                            EnteroInput.setText(String.valueOf(minValue));
                        } else {
                            EnteroInput.setText(String.valueOf(getValue() + 1));
                            clearTextFocus();
                        }
                    }
                }
        );

        EnteroBtnDown.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v){
                        // Si el numberPicker está visible, oculta el teclado.
                        Utils.hideKeyboard(v.getContext(), v);
                        // Down clears the field when the value is at or below minValue, or when
                        // the field is empty. For example, with minValue 1, "1" becomes "", which
                        // getValue reads as -1.
                        if (getValue() > minValue) {
                            EnteroInput.setText(String.valueOf(getValue() - 1));
                        } else {
                            EnteroInput.setText("");
                        }
                        // Clearing focus fires the focus listener, which pulls focus back only if
                        // the value is out of range.
                        clearTextFocus();
                    }
                }
        );

        // The picker starts without text focus.
        clearTextFocus();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        EnteroBtnUp.setEnabled(enabled);
        EnteroBtnDown.setEnabled(enabled);
        EnteroInput.setEnabled(enabled);
    }

    private void clearTextFocus() {
        EnteroInput.clearFocus();
    }

    /**
     * Returns -1 both for empty text and for text that does not parse, such as digits beyond int
     * range. Because of that, -1 is the "no value" sentinel and cannot be told apart from a real
     * -1.
     */
    public int getValue() {
        if (EnteroInput.getText().toString().equals(""))
            return (-1);
        else {
            try {
                return (Integer.parseInt(EnteroInput.getText().toString()));
            } catch (NumberFormatException e) {
                return (-1);
            }
        }
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getMinValue() {
        return minValue;
    }

    /**
     * -1 clears the field. Other values pass through the text watcher, so a value above maxValue is
     * reverted to the previous text.
     */
    public void setValue(int value) {
        if ( value == -1 ) {
            EnteroInput.setText("");
        } else {
            EnteroInput.setText(String.valueOf(value));
        }
    }

}
