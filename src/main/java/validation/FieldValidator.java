package validation;

import android.widget.TextView;

/**
 * Form-field checks: each says whether the field's text is exactly the given value (callers pass
 * "" to ask whether the field was left empty).
 */
public class FieldValidator {

    public static boolean textEquals(TextView field, String value) {
        return field.getText().toString().equals(value);
    }

    public static boolean isEmpty(TextView field, String value) {
        return textEquals(field, value);
    }

    public static boolean isValidOptional(TextView field, String value) {
        return textEquals(field, value);
    }
}
