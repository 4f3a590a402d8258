/*
 * Shows a three-digit counter in one TextView inflated from a layout, colouring each digit with
 * its own span. Negative input shows three dashes, and values above 100 are capped at 100. Leading
 * zeros of a positive value take the default colour and the other digits take the active one,
 * while zero itself is shown all active. getDigitColor makes the per-digit choice from the digit
 * and whether every digit before it is zero.
 */
package com.velsavan.bestdriver.v3.widget.summary;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velsavan.bestdriver.R;

public class OdometerView extends FrameLayout {

    private TextView digitsText;

    public OdometerView(Context context) {
        this(context, null);
    }

    public OdometerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OdometerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.odometer_layout, this);

        digitsText = (TextView) findViewById(R.id.odometer_digits_text);
        // Drops the font's extra top and bottom padding so the digits fill the text height.
        digitsText.setIncludeFontPadding(false);
    }

    public void setDigits(int odometer) {
        // A negative value means no reading: "---", with all three dashes in the active colour.
        if (odometer < 0) {

            SpannableStringBuilder builder = new SpannableStringBuilder("---");
            builder.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.odometer_digit_active)),
                0,
                1,
                0
            );
            builder.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.odometer_digit_active)),
                1,
                2,
                0
            );
            builder.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.odometer_digit_active)),
                2,
                3,
                0
            );
            digitsText.setText(builder);

        } else {

            // The cap keeps hundreds at 0 or 1 and odometer / 10 at most 10.
            odometer = Math.min(100, odometer);
            int hundreds = odometer / 100;
            int tens = odometer / 10;
            // Only 100 reaches tens = 10, and resetting it gives "100" rather than a
            // four-character string. For 57: hundreds 0, tens 5, units 7, giving "057".
            if (tens > 9) {
                tens = 0;
            }
            int units = odometer % 10;
            String odometerString = String.valueOf(hundreds)
                .concat(String.valueOf(tens))
                .concat(String.valueOf(units));

            SpannableStringBuilder builder = new SpannableStringBuilder(odometerString);

            // Zero needs its own branch because getDigitColor would give all three zeros the
            // default colour, so each is set active here instead.
            if (odometer == 0) {

                builder.setSpan(
                    new ForegroundColorSpan(
                        getResources().getColor(R.color.odometer_digit_active)
                    ),
                    0, 1,
                    0
                );
                builder.setSpan(
                    new ForegroundColorSpan(
                        getResources().getColor(R.color.odometer_digit_active)
                    ),
                    1, 2,
                    0
                );
                builder.setSpan(
                    new ForegroundColorSpan(
                        getResources().getColor(R.color.odometer_digit_active)
                    ),
                    2, 3,
                    0
                );

            } else {

                // The second argument says whether all digits to the left are zero. For 7, the
                // first two zeros get the default colour and the 7 gets the active one.
                builder.setSpan(
                    new ForegroundColorSpan(getDigitColor(hundreds, true)),
                    0, 1, 0
                );
                builder.setSpan(
                    new ForegroundColorSpan(getDigitColor(tens, hundreds == 0)),
                    1, 2, 0
                );
                builder.setSpan(
                    new ForegroundColorSpan(getDigitColor(units, hundreds == 0 && tens == 0)),
                    2, 3, 0
                );
            }

            digitsText.setText(builder);
        }
    }

    /**
     * Returns the default colour only for a zero that is still inside the leading run of zeros.
     * Every other digit is active, including an inner zero such as the last digit of 50.
     */
    private int getDigitColor(int digit, boolean isFirst) {
        int colorIndex = R.color.odometer_digit_active;
        if (digit <= 0 && isFirst) {
            colorIndex = R.color.odometer_digit_default;
        }
        return getResources().getColor(colorIndex);
    }
}
