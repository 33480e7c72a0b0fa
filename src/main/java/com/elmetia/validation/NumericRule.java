/*
 * Checks that a non-null value's string form is numeric, either parseable as a long or made only
 * of digit characters, depending on the type chosen at construction.
 */
package com.elmetia.validation;

public class NumericRule implements Validator.Rule {

    public static final int TYPE_NUMERIC = 1;
    public static final int TYPE_DIGITS = 2;

    public int type;

    public NumericRule(int type) {
        this.type = type;
    }

    @Override
    public boolean check(Object val1, Object val2) {
        boolean valid = false;
        if (val1 != null) {
            // A type other than the two constants matches no case, so every value fails.
            switch (type) {
                case TYPE_NUMERIC:
                    valid = true;
                    try {
                        // A leading sign is allowed, so "-12" passes, while "1.5" or a number
                        // beyond the long range throws and fails.
                        Long.parseLong(val1.toString());
                    } catch (Exception e) {
                        valid = false;
                    }
                    break;
                case TYPE_DIGITS:
                    String value = val1.toString();
                    // An empty string passes, since the loop never runs; Character.isDigit also
                    // accepts non-ASCII digits.
                    for (int i = 0, j = value.length(); i < j; i++) {
                        if (!Character.isDigit(value.charAt(i))) {
                            return false;
                        }
                    }
                    valid = true;
                    break;
            }
        }
        return valid;
    }
}
