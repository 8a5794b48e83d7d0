/*
 * Edits a bounded decimal number as two digit fields, one for the integer part and one for a fixed
 * count of fraction digits, each with up and down buttons and a comma view between them. The
 * constructor reads the minimum, maximum and fraction-digit count from XML attributes and splits
 * both bounds into integer and fraction parts. It then wires editor actions, focus changes, a text
 * watcher and four click handlers. Each of these handlers rewrites the two fields through shared
 * helpers, so the text always carries the current value. Most handlers end in clearTextFocus,
 * which fires the focus-loss listeners that pad and clamp the text.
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

/**
 * The two EditTexts are the only store of the current value; no numeric field holds it, so every
 * getter reparses their text.
 */
public class ErgoIBVNumberPicker extends LinearLayout {

    /**
     * Bounds as read from XML; any attribute left out of the XML keeps the field default of 0.
     */
    private float maxValue;
    private float minValue;
    /**
     * Integer part of maxValue, with maxValueDecimal holding its printed fraction digits unpadded.
     */
    private int maxValueEntero;
    private int maxValueDecimal;
    private int minValueEntero;
    private int minValueDecimal;
    /**
     * Digit count of maxValue's integer part, e.g. 2 for 15.0; it caps the integer field's length
     * and tells the text watcher when typing is complete.
     */
    private int numCifrasEnteras;
    private int numDecimals;
    /**
     * Fraction field range as a whole number, from 0 up to 10^numDecimals - 1.
     */
    private int minRangeDecimal;
    private int maxRangeDecimal;

    private ImageButton EnteroBtnUp;
    private ImageButton EnteroBtnDown;
    private ImageButton DecimalBtnUp;
    private ImageButton DecimalBtnDown;
    private EditText EnteroInput;
    private EditText DecimalInput;

    private TextView txtComma;

    private boolean fromEntero;
    private boolean fromDecimal;

    public ErgoIBVNumberPicker(final Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.ergoibv_numberpicker, this, true);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ErgoIBVNumberPicker);
        // getIndexCount only covers attributes actually set in XML, so unset bounds are never
        // assigned here.
        int N = ta.getIndexCount();
        for (int i = 0; i < N; ++i) {

            int attr = ta.getIndex(i);
            switch (attr) {
                case R.styleable.ErgoIBVNumberPicker_maxValue:
                    maxValue = ta.getFloat(attr, 0.0f);
                    break;
                case R.styleable.ErgoIBVNumberPicker_minValue:
                    minValue = ta.getFloat(attr, 0.0f);
                    break;
                case R.styleable.ErgoIBVNumberPicker_numDecimals:
                    numDecimals = ta.getInt(attr, 0);
                    break;
            }
        }
        ta.recycle();

        // Splits the float's printed form into integer and fraction digits, the fraction padded
        // on the right to numDecimals, e.g. 2.5f with 2 decimals gives minValueEntero 2 and
        // minValueDecimal 50.
        String minVals[] = String.valueOf(minValue).split("\\.");
        if (minVals.length >= 1) {
            minValueEntero = Integer.parseInt(minVals[0]);
        }
        if (minVals.length == 2) {
            while (minVals[1].length() < numDecimals) minVals[1] += "0";
            minValueDecimal = Integer.parseInt(minVals[1]);
        }

        // Unlike the minimum, the maximum's fraction is not padded; the split also gives the
        // integer digit count, e.g. 15.0f gives 15, 2 and 0.
        String maxVals[] = String.valueOf(maxValue).split("\\.");
        if (maxVals.length >= 1) {
            maxValueEntero = Integer.parseInt(maxVals[0]);
            numCifrasEnteras = maxVals[0].length();
        }
        if (maxVals.length == 2) {
            maxValueDecimal = Integer.parseInt(maxVals[1]);
        }

        minRangeDecimal = 0;
        // For example, 2 decimals give 99.
        maxRangeDecimal = (int) Math.pow(10, numDecimals) - 1;


        EnteroBtnUp = (ImageButton) findViewById(R.id.increment_entero);
        EnteroBtnUp.setFocusable(true);
        EnteroBtnDown = (ImageButton) findViewById(R.id.decrement_entero);


        DecimalBtnUp = (ImageButton) findViewById(R.id.increment_decimal);
        DecimalBtnDown = (ImageButton) findViewById(R.id.decrement_decimal);

        EnteroInput = (EditText) findViewById(R.id.numberpicker_input_entero);
        DecimalInput = (EditText) findViewById(R.id.numberpicker_input_decimal);

        txtComma = (TextView) findViewById(R.id.ergoibv_numberpicker_comma);

        EnteroInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        EnteroInput.setSelectAllOnFocus(true);

        DecimalInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        DecimalInput.setSelectAllOnFocus(true);

        // Length filters stop typing past the fraction width or the digit count of the largest
        // integer part.
        DecimalInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(numDecimals)});
        EnteroInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(numCifrasEnteras)});

        EnteroInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    // An empty field parses to -1 and skips the check. An out-of-range integer
                    // part is selected for retyping, and returning false leaves the action
                    // unconsumed.
                    if (getIntEntero() != -1 && (getIntEntero() < minValueEntero || getIntEntero() > maxValueEntero)) {
                        EnteroInput.setSelectAllOnFocus(true);
                        EnteroInput.selectAll();
                        return false;
                    } else {
                        // Once the integer is accepted, the fraction is refitted to it. For
                        // example, with minimum 2.5, 2 decimals and an integer of 2, an empty
                        // fraction becomes 50.
                        DecimalInput.setText(getRightDecimalString());
                        clearTextFocus();
                    }
                }
                return true;
            }
        });

        DecimalInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (getIntDecimal() != -1 && (getIntDecimal() < minRangeDecimal || getIntDecimal() > maxRangeDecimal)) {
                        DecimalInput.setSelectAllOnFocus(true);
                        DecimalInput.selectAll();
                        return false;
                    } else {
                        if (getIntDecimal() != -1) {
                            // Short input counts as leading fraction digits and is padded on the
                            // right, e.g. "5" becomes "50" with 2 decimals. A full-length entry is
                            // reformatted with left zeros, which keeps "05" as "05".
                            if (DecimalInput.getText().toString().length() < numDecimals) {
                                StringBuilder sb = new StringBuilder(DecimalInput.getText().toString());
                                for (int i = sb.length(); i < numDecimals; i++) {
                                    sb.append("0");
                                }
                                DecimalInput.setText(sb.toString());
                            } else {
                                DecimalInput.setText(String.format("%0" + numDecimals + "d", Integer.valueOf(DecimalInput.getText().toString())));
                            }
                        }
                        // The integer part is rebuilt after the fraction so it can move to fit it
                        // (see getRightIntegerString).
                        EnteroInput.setText(getRightIntegerString());
                        clearTextFocus();
                    }
                }
                return true;
            }
        });

        EnteroInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus clamps the integer part to the bound parts, e.g. 20 becomes 15 when
                // the maximum is 15.0. The fraction is then refitted.
                if (!hasFocus) {
                    if (getIntEntero() != -1) {
                        if (getIntEntero() < minValueEntero) {
                            EnteroInput.setText(String.valueOf(minValueEntero));
                        } else if (getIntEntero() > maxValueEntero) {
                            EnteroInput.setText(String.valueOf(maxValueEntero));
                        }
                    }
                    DecimalInput.setText(getRightDecimalString());
                }
            }
        });


        DecimalInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // An empty or unparseable fraction is left as it is.
                if (!hasFocus && getIntDecimal() != -1) {
                    if (DecimalInput.getText().toString().length() > 0 && DecimalInput.getText().toString().length() < numDecimals) {
                        StringBuilder sb = new StringBuilder(DecimalInput.getText().toString());
                        for (int i = sb.length(); i < numDecimals; i++) {
                            sb.append("0");
                        }
                        DecimalInput.setText(sb.toString());
                    }
                    // Padding runs first, so the range check in getRightDecimalString sees the
                    // full-width fraction.
                    DecimalInput.setText(getRightDecimalString());
                }
            }
        });


        // Remembers the text before and after each edit so an out-of-range entry can be undone.
        EnteroInput.addTextChangedListener(new TextWatcher() {
            String newValue;
            String lastValue;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                lastValue = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                newValue = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (getValue() != -1) {
                    // Only a full-length entry is checked, so a prefix such as "1" can still grow
                    // to "12". With maximum 15.0, typing "20" reverts to "2".
                    if (newValue.length() == numCifrasEnteras && (getValue() > maxValue || getValue() < minValue)) {
                        EnteroInput.setText(lastValue);
                        EnteroInput.selectAll();
                    }
                }
            }
        });

        EnteroBtnUp.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(v.getContext(), v);
                // From empty, the picker starts at the minimum integer part. A fraction is
                // supplied, or replaced when the combined value falls out of range.
                if (EnteroInput.getText().toString().length() == 0) {
                    EnteroInput.setText(String.valueOf(minValueEntero));
                    if (DecimalInput.getText().toString().length() == 0) {
                        DecimalInput.setText(String.format("%0" + numDecimals + "d", Integer.valueOf(minValueDecimal)));
                    } else if (getValue() < minValue || getValue() > maxValue) {
                        DecimalInput.setText(String.format("%0" + numDecimals + "d", Integer.valueOf(getMinValueDecimal())));
                    }
                } else if (getIntEntero() >= minValueEntero && getIntEntero() <= maxValueEntero) {
                    // The step stops at the largest integer part that fits the current fraction.
                    // With maximum 15.0 and fraction "50", 15.50 is too big, so the integer stops
                    // at 14.
                    if (getIntEntero() < getMaxValueEntero(DecimalInput.getText().toString())) {
                        EnteroInput.setText(String.valueOf(getIntEntero() + 1));
                        if (DecimalInput.getText().length() == 0) {
                            DecimalInput.setText(String.format("%0" + numDecimals + "d", Integer.valueOf(0)));
                        }
                    }
                    clearTextFocus();
                }
            }
        });

        EnteroBtnDown.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(v.getContext(), v);
                // Decrement stops at the smallest integer part that, with the current fraction,
                // still reaches minValue.
                if (getIntEntero() > getMinValueEntero(DecimalInput.getText().toString())) {
                    EnteroInput.setText(String.valueOf(getIntEntero() - 1));
                } else {
                    // Going below that limit clears both fields, which getValue reports as -1.
                    EnteroInput.setText("");
                    DecimalInput.setText("");
                }
                clearTextFocus();
            }
        });

        DecimalBtnUp.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(v.getContext(), v);
                // An empty fraction is filled with the minimum fraction when the integer is also
                // empty or sits at its lowest allowed value. Otherwise it is filled with zeros.
                if (DecimalInput.getText().toString().length() == 0) {
                    if (EnteroInput.getText().toString().length() == 0) {
                        EnteroInput.setText(String.valueOf(minValueEntero));
                        DecimalInput.setText(String.format("%0" + numDecimals + "d", Integer.valueOf(minValueDecimal)));
                    } else {
                        DecimalInput.setText(String.format("%0" + numDecimals + "d", Integer.valueOf(getMinValueDecimal())));
                    }
                } else if (getValue() < maxValue) {
                    // A fraction at its top value wraps and carries into the integer part, e.g.
                    // 3.99 becomes 4.00 with 2 decimals. The carry only happens below the maximum
                    // integer part.
                    if (getIntDecimal() + 1 == (int) Math.pow(10.0, numDecimals) && getIntEntero() < maxValueEntero) {
                        DecimalInput.setText(String.format("%0" + numDecimals + "d", Integer.valueOf(0)));
                        EnteroInput.setText(String.valueOf(getIntEntero() + 1));
                    } else {
                        DecimalInput.setText(String.format("%0" + numDecimals + "d", getIntDecimal() + 1));
                    }
                    // If only the fraction was filled, the integer becomes the smallest one that
                    // reaches minValue with it.
                    if (EnteroInput.getText().length() == 0) {
                        EnteroInput.setText(String.valueOf(getMinValueEntero(DecimalInput.getText().toString())));
                    }
                }
                clearTextFocus();
            }
        });

        DecimalBtnDown.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(v.getContext(), v);
                // This does nothing at the minimum or when the fraction is empty.
                if (getValue() > minValue && getIntDecimal() > -1) {
                    if (getIntDecimal() == 0) {
                        if (getIntEntero() > minValueEntero) {
                            // A zero fraction borrows from the integer part, e.g. 4.00 becomes
                            // 3.99. At the minimum integer part, both fields are cleared instead.
                            DecimalInput.setText(String.format("%0" + numDecimals + "d", (int) Math.pow(10.0, numDecimals) - 1));
                            EnteroInput.setText(String.valueOf(getIntEntero() - 1));
                        } else {
                            EnteroInput.setText("");
                            DecimalInput.setText("");
                        }
                    } else {
                        DecimalInput.setText(String.format("%0" + numDecimals + "d", getIntDecimal() - 1));
                    }
                }
                clearTextFocus();
            }
        });

        // Starts with neither field focused.
        clearTextFocus();
    }


    /**
     * Passes the enabled state to each button and field, not only to the layout.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        EnteroBtnUp.setEnabled(enabled);
        EnteroBtnDown.setEnabled(enabled);
        DecimalBtnUp.setEnabled(enabled);
        DecimalBtnDown.setEnabled(enabled);
        EnteroInput.setEnabled(enabled);
        DecimalInput.setEnabled(enabled);

    }

    /**
     * Focus is parked on the comma view so it does not move into another field. Removing it from a
     * field fires that field's focus-loss normalization.
     */
    private void clearTextFocus() {
        DecimalInput.clearFocus();
        EnteroInput.clearFocus();
        txtComma.requestFocus();
    }

    /**
     * Returns -1 for an empty or unparseable integer field, so -1 doubles as the "no value" sign.
     */
    public float getValue() {
        if(EnteroInput.getText().toString().equals("")) return -1;
        try {
            if (DecimalInput.getText().toString().length() == 0) {
                // An empty fraction takes the minimum fraction or zeros from getMinValueDecimal.
                // For example, minimum 2.0 with integer "7" gives 7.00.
                return Float.parseFloat(EnteroInput.getText().toString() + "." + String.format("%0" + numDecimals + "d", getMinValueDecimal()));
            } else {
                return Float.parseFloat(EnteroInput.getText().toString() + "." + DecimalInput.getText().toString());
            }
        } catch (NumberFormatException e) {
            return -1;
        }

    }

    public float getMaxValue() {
        return maxValue;
    }

    public float getMinValue() {
        return minValue;
    }

    public void setValue(float value) {
        // Any value whose truncation is -1, from -1.0 to just above -2.0, clears both fields.
        if((int) value == -1){
            EnteroInput.setText("");
            DecimalInput.setText("");
        }else {
            String val[] = String.valueOf(value).split("\\.");
            if (val.length >= 1) {
                EnteroInput.setText(val[0]);
            }
            if (val.length == 2) {
                // The printed fraction is right-padded to the field width, e.g. 3.5f with 2
                // decimals gives "3" and "50".
                String aux = val[1];
                for(int i = aux.length(); i< numDecimals; i++){
                    aux = aux + "0";
                }
                DecimalInput.setText(aux);
            }
        }
    }

    // Smallest integer part that, combined with the given decimals, reaches minValue (capped at maxValueEntero)
    protected int getMinValueEntero(String decimal) {
        int minVal = minValueEntero;
        String auxdec = decimal;

        if (auxdec.length() == 0) {
            auxdec = String.format("%0" + numDecimals + "d", Integer.valueOf(0));
        }

        // With minimum 2.5 and fraction "30", 2.30 is too small, so the result is 3 (3.30).
        while (Float.parseFloat(String.valueOf(minVal) + "." + auxdec) < minValue) {
            minVal++;
            // Stops at maxValueEntero, so the loop ends even when no integer part reaches
            // minValue.
            if (minVal >= maxValueEntero) return maxValueEntero;
        }

        return minVal;
    }

    // Largest integer part that, combined with the given decimals, stays within maxValue (floored at minValueEntero)
    protected int getMaxValueEntero(String decimal) {
        int maxVal = maxValueEntero;
        String auxdec = decimal;

        if (auxdec.length() == 0) {
            auxdec = String.format("%0" + numDecimals + "d", Integer.valueOf(0));
        }

        // With maximum 15.0 and fraction "50", 15.50 is too big, so the result is 14.
        while (Float.parseFloat(String.valueOf(maxVal) + "." + auxdec) > maxValue) {
            maxVal--;
            // Stops at minValueEntero, so the loop always ends.
            if (maxVal <= minValueEntero) return minValueEntero;
        }

        return maxVal;
    }

    /**
     * The minimum fraction applies only when the integer part is the lowest allowed for the
     * current fraction; any other integer part takes 0.
     */
    protected int getMinValueDecimal() {
        if(EnteroInput.getText().toString().length() == 0) return 0;
        return Integer.parseInt(EnteroInput.getText().toString()) == getMinValueEntero(DecimalInput.getText().toString()) ? minValueDecimal : 0;
    }

    /**
     * Empty or non-numeric text yields -1.
     */
    private int getIntEntero() {
        try {
            return Integer.parseInt(EnteroInput.getText().toString());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private int getIntDecimal() {
        try {
            return Integer.parseInt(DecimalInput.getText().toString());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Keeps the typed fraction when the whole value is in range. Otherwise it falls back to the
     * minimum fraction when the integer part equals the minimum's integer part, or to zeros. For
     * example, with minimum 2.5, "2" and "30" give "50", while "7" with an empty fraction gives
     * "00".
     */
    protected String getRightDecimalString() {

        int enteroInt = getIntEntero();
        int decimalInt = getIntDecimal();

        if (enteroInt == -1) {
            return "";
        }

        // The fraction is re-padded with left zeros to the full width.
        if (decimalInt != -1 && isCorrectValue()) {
            return String.format("%0" + numDecimals + "d", getIntDecimal());
        } else {
            if(enteroInt == minValueEntero){
                return String.format("%0" + numDecimals + "d", minValueDecimal);
            }else {
                return String.format("%0" + numDecimals + "d", minRangeDecimal);
            }
        }

    }

    /**
     * Keeps the typed integer when the whole value is in range. Otherwise it picks the minimum's
     * integer part, or one above it when the fraction is below the minimum fraction. With minimum
     * 2.5 and maximum 15, an empty integer or "20" with fraction "30" becomes "3", while fraction
     * "70" gives "2".
     */
    protected String getRightIntegerString() {

        int enteroInt = getIntEntero();
        int decimalInt = getIntDecimal();

        if (decimalInt == -1) {
            return "";
        }

        if (enteroInt != -1 && isCorrectValue()) {
            return EnteroInput.getText().toString();
        } else {
            if(decimalInt < minValueDecimal){
                return String.valueOf(minValueEntero+1);
            }else {
                return String.valueOf(minValueEntero);
            }
        }

    }

    protected boolean isCorrectValue(){
        try {
            // Joining the texts gives forms like "5." or ".5", which parse as floats.
            float valorCompleto = Float.parseFloat(EnteroInput.getText().toString() + "." + DecimalInput.getText().toString());
            if (valorCompleto < minValue || valorCompleto > maxValue) return false;
            return true;
        } catch (NumberFormatException e) {
            // Text that fails to parse, such as both fields empty, counts as correct, so callers
            // fall back on their own -1 checks.
            return true;
        }
    }
}
