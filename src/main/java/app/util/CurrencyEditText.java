/*
 * Provides an EditText for money amounts that accepts only digits, commas and periods, up to 20
 * characters. After each edit a watcher turns the text into a form with a period as the only
 * decimal mark. It then splits the text into whole and fractional parts and writes it back as
 * AppUtils.formatInteger of the whole part, joined to the fraction by AppUtils.decimal_separator.
 * The watcher detaches itself while it rewrites the field, and it leaves the cursor at the end.
 */
package app.util;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatEditText;

import mx.garnevan.pos.R;

public class CurrencyEditText extends AppCompatEditText {
    private static final int MAX_DECIMAL = AppUtils.currency_decimals;
    private static final int MAX_LENGTH = 20;

    /**
     * Only the three-argument constructor calls this, and the other two chain to it, so every
     * instance gets the watcher, the key listener and the length limit.
     */
    private void init() {
        addTextChangedListener(new CurrencyFormatWatcher(this));

        final String acceptedChars = "0123456789,.";
        setKeyListener(DigitsKeyListener.getInstance(acceptedChars));

        setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENGTH)});
    }

    public CurrencyEditText(final Context context) {
        this(context, null);
    }

    public CurrencyEditText(final Context context, final AttributeSet attrs) {
        this(context, attrs, R.attr.editTextStyle);
    }

    public CurrencyEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public static class CurrencyFormatWatcher implements TextWatcher {
        private EditText mEditText;

        public CurrencyFormatWatcher(final EditText editText) {
            mEditText = editText;
        }

        /**
         * Expects text already rewritten by afterTextChanged, with a period as the decimal mark.
         * With decimal_separator ",", "1234.5" gives formatInteger("1234") + ",5". "1234." gives
         * formatInteger("1234") + ",", so the mark the user just typed stays visible.
         */
        private String getFormatString(final String original) {
            final String separator = ".";
            String currency_separator=AppUtils.decimal_separator;
            // Check if User entered decimal place
            if (original.contains(separator)) {
                // decimal separator entered so apply proper decimals to textbox
                String decimalStr = original.substring(original.indexOf(separator) + 1);
                final String beginningStr;
                if (original.endsWith(separator)) {
                    beginningStr = currency_separator + decimalStr.replace(separator, "");
                } else {
                    beginningStr = currency_separator + decimalStr;
                }
                final String wholeStr = original.split("[" + separator + "]")[0];
                return AppUtils.formatInteger(wholeStr) + beginningStr;
            } else {
                return AppUtils.formatInteger(original);
            }
        }

        @Override
        public void afterTextChanged(final Editable editable) {
            final String separator = ".";
            // The separator that is not the decimal one is treated as a grouping mark and
            // stripped. The first decimal separator then becomes a period, and any further commas
            // are dropped. With decimal_separator ",", "1.234,5" becomes "1234,5" and then
            // "1234.5".
            final String anti_separator = (AppUtils.decimal_separator.equals(",")?".":",");
            final String clearString = editable.toString()
                    .replaceAll("["+anti_separator+"]","")
                    .replaceFirst("[" + (AppUtils.decimal_separator) + "]",
                            separator)
                    .replaceAll("[,]","")//SOLO PUNTO COMO SEPARADOR
            ;
            if (clearString.isEmpty()) {
                return;
            }

            // A leading decimal mark gets a zero so the whole part is not empty: ".5" becomes
            // "0.5".
            String clear_string=clearString.startsWith(".") ? "0" + clearString : clearString;
            Log.e("clearString1", clear_string);
            String str=getFormatString(clear_string);
            Log.e("clearString2", str);
            // While attached, setText would call afterTextChanged again and re-run this rewrite on
            // its own output.
            mEditText.removeTextChangedListener(this);
            mEditText.setText(str);
            mEditText.setSelection(mEditText.getText().length());
            mEditText.addTextChangedListener(this);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
