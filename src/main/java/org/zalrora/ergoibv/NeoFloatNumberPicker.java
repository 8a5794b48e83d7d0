/*
 * Turns a row of NumberPickers into one fixed-point number editor, with one digit per picker and
 * the decimal point at a fixed position. A picker value of 0 means "no value", and a value of d +
 * 1 shows digit d. Each user change goes through floatNumberSync, which normalises all pickers and
 * rebuilds the value string with generateNewValue. That string is then clamped and padded by
 * adjustValueConsideringBounds and formatValue, redrawn by updateGraphics and reported through the
 * abstract onValueUpdate. The value string shared by these methods holds one digit per picker once
 * formatted, or a negative no-value marker.
 */
package org.zalrora.ergoibv;

import android.widget.NumberPicker;

public abstract class NeoFloatNumberPicker {

    /**
     * Called after each user change with the new value string, which is -1 when no value is
     * selected.
     */
    public abstract void onValueUpdate(String val);

    //Members
    private NumberPicker[] numberPickers;
    /**
     * Current value as text; updateGraphics reads its characters one digit at a time.
     */
    private String value;
    private float minVal, maxVal;
    /**
     * Holds the integer digit count, derived from the decimal count passed to the constructor.
     */
    private int places;            //Number of integer digits
    private boolean scrollStateIdle;

    //Value that marks "no value selected"
    private static final int DEFAULT_VAL = -1;


    //Public constructor
    public NeoFloatNumberPicker(NumberPicker[] numberPickers, int places, String value, float minVal, float maxVal) {

        //Validate number of decimal places
        if (places < 0)
        {
            // The decimal count is clamped to 0..length-1, so at least one integer digit remains.
            places = 0;
        }
        else if (places >= numberPickers.length)
        {
            places = (numberPickers.length-1);
        }

        //Assign members
        this.places = numberPickers.length - places;
        this.numberPickers = numberPickers;
        // getBiggestPossibleMaxVal reads numberPickers and places, so both must be set before this
        // call. Example: 4 pickers with 2 decimals give places 2 and a maximum of 99.99.
        float maxPossibleVal = this.getBiggestPossibleMaxVal();

        // A maxVal of 0 or less, or one at or above what the pickers can show, is replaced by that
        // largest value.
        if ((maxVal > 0) && (maxVal < maxPossibleVal)) this.maxVal = maxVal;
        else this.maxVal = maxPossibleVal;

        // minVal falls back to 0 when it is not positive or not below the chosen maximum.
        if ((minVal > 0) && (minVal < this.maxVal)) this.minVal = minVal;
        else this.minVal = 0;

        //Bind number pickers with appropriate listeners
        this.linkNumberPickers();

        //Became true when numberPickers.scrollState = SCROLL_STATE_IDLE, and was false otherwise
        //Is used for detecting if has truly changed by the user manually (not code, not OnScroll), and avoid propagation
        this.scrollStateIdle  = true;

        //Initialize with value
        this.value = value;
        // Clamps and pads the initial value before the pickers are drawn from it; the value passed
        // in must parse as a float.
        this.adjustValueConsideringBounds();
        this.updateGraphics();
    }


    //Support methods
    private String formatValue(float value, int places)
    {
        // Plain digits: Float.toString writes values below 0.001 with an exponent, such as 1.0E-4.
        String num = new java.math.BigDecimal(String.valueOf(value)).toPlainString();

        // The places parameter here counts decimal digits. Example: 4 pickers, 2 decimals, value
        // 5.5 give num "5.5", then decimals "50" and integer digits padded to "05", so the result
        // is "05.50".
        StringBuilder integerDigits, decimalDigits;

        if (places > 0)
        {
            if (num.indexOf(".") == -1)
            {
                integerDigits = new StringBuilder(num);
                decimalDigits = new StringBuilder();
            }
            else
            {
                integerDigits = new StringBuilder(num.substring(0, num.indexOf(".")));
                decimalDigits = new StringBuilder(num.substring(num.indexOf(".") + 1));
            }

            //Adjust decimal digits to places
            while (decimalDigits.length() < places)
            {
                //Fill with zeros
                decimalDigits.append("0");
            }

            // Extra decimals are cut, not rounded: 1.239 with 2 decimals becomes 1.23.
            while(decimalDigits.length() > places)
            {
                //Cut after reaching places
                decimalDigits = new StringBuilder(decimalDigits.substring(0, (decimalDigits.length()-1)));
            }

            while (integerDigits.length() + decimalDigits.length() < numberPickers.length) {

                //Fill with zeros
                integerDigits.insert(0, "0");
            }

            // When there are too many integer digits, they are dropped from the left.
            while (integerDigits.length() + decimalDigits.length() > numberPickers.length)
            {
                //Cut the leading digits
                integerDigits = new StringBuilder(integerDigits.substring(1));
            }

            return integerDigits + "." + decimalDigits;

        } else {

            // With no decimals only the integer part is used: 42.7 on 3 pickers gives "042".
            if (num.contains("."))
            {
                //Integer digits
                integerDigits = new StringBuilder(num.substring(0, num.indexOf(".")));
            }
            else
            {
                integerDigits = new StringBuilder(num.substring(0, num.length()));
            }

            while (integerDigits.length() < numberPickers.length) {

                //Fill with zeros
                integerDigits.insert(0, "0");
            }

            //Return
            if (integerDigits.length() > numberPickers.length) return integerDigits.substring(0, numberPickers.length);
            return integerDigits.toString();
        }
    }


    /**
     * Builds a string of nines with the point after places integer digits: 3 pickers with 1
     * integer digit give "9.99", parsed as 9.99.
     */
    private float getBiggestPossibleMaxVal()
    {
        StringBuilder maxVal = new StringBuilder();
        int placesControl = places;

        for (int x = 0; x < numberPickers.length; x++)
        {
            if ((placesControl <= 0) && (!maxVal.toString().contains(".")))
            {
               maxVal.append(".");
            }

            maxVal.append("9");
            placesControl--;
        }

        if (maxVal.toString().startsWith(".")) maxVal.insert(0, "0");

        return Float.parseFloat(maxVal.toString());
    }


    private void linkNumberPickers(){

        for (NumberPicker np : numberPickers){

            np.setOnScrollListener(new NumberPicker.OnScrollListener() {
                @Override
                public void onScrollStateChange(NumberPicker numberPicker, int i) {

                    // Syncing waits until scrolling stops, then runs for the picker that moved.
                    if (i == SCROLL_STATE_IDLE) {

                        scrollStateIdle = true;
                        floatNumberSync(numberPicker);

                    } else {

                        scrollStateIdle = false;
                    }
                }
            });

            np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker numberPicker, int i, int i1) {

                    // Fires on each step of a scroll, but floatNumberSync ignores it until
                    // scrollStateIdle is true again.
                    floatNumberSync(numberPicker);
                }
            });
        }
    }


    private void floatNumberSync(NumberPicker numberPicker)
    {
        if (scrollStateIdle)
        {
            // Example: pickers at blank, 4 (digit 3), blank become 1, 4, 1, so generateNewValue
            // reads the digits 0, 3, 0.
            if (numberPicker.getValue() == 0)
            {
                //This means: 0 is ON! Leave zeros only and wait for next number

                for (NumberPicker np : numberPickers) np.setValue(0); //Light zeros

            } else {

                //Turn every picker still at 0 into 1
                for (NumberPicker np : numberPickers) if (np.getValue() == 0) np.setValue(1);
            }

            generateNewValue();
            updateGraphics();
            onValueUpdate(value);
        }
    }


    /**
     * Reads the pickers in order and puts the point after places digits. Example: picker values 2,
     * 6, 1, 1 with places 2 give "15.00". Any picker at 0 turns the whole value into "-1".
     */
    private void generateNewValue()
    {
        StringBuilder newVal = new StringBuilder();
        int placesControl = places;

        for (NumberPicker np : numberPickers)
        {
            int val = np.getValue();

            //A picker at 0 means no value (-1); otherwise the digit is the picker value minus 1
            if (val == 0)
            {
                newVal = new StringBuilder(String.valueOf(DEFAULT_VAL));
                break;
            }
            else
            {
                if ((placesControl <= 0) && (!newVal.toString().contains(".")))
                {
                    newVal.append(".");
                }

                newVal.append(val - 1);
                placesControl--;
            }
        }

        if (newVal.toString().startsWith(".")) newVal.insert(0, "0");
        value = newVal.toString();
        adjustValueConsideringBounds();
    }


    /**
     * Clamps a real value into [minVal, maxVal] and formats it to one digit per picker. Example: 4
     * pickers, 2 decimals, maxVal 50; "75.30" is clamped to 50.0 and formatted as "50.00".
     */
    private void adjustValueConsideringBounds()
    {
        float actual = Float.parseFloat(value);
        float result = actual;

        //No value selected: leave it as it is
        if (actual == DEFAULT_VAL) return;

        if (result > maxVal) result = maxVal;

        if (result != DEFAULT_VAL)
        {
            if (result < minVal) result = minVal;
        }

        value = formatValue(result, (numberPickers.length-places));
    }


    /**
     * Each picker is set to its digit plus one, skipping the point, so "50.00" sets 6, 1, 1, 1. A
     * negative value (no value) sets every picker to 0. This relies on value holding one digit per
     * picker.
     */
    private void updateGraphics()
    {
        float myVal = Float.parseFloat(value);
        int valIdx = 0;

        if (myVal < 0)
        {
            //Light zeros only
            for (NumberPicker np : numberPickers) np.setValue(0);

        } else {

            for (NumberPicker np : numberPickers) {

                if (value.charAt(valIdx) == '.') valIdx++;
                np.setValue(Integer.parseInt(String.valueOf(value.charAt(valIdx))) + 1);
                valIdx++;
            }
        }
    }
}
