/*
 * Passes a non-null value only when its string form has an exact length, or else falls within a
 * min/max range where a bound of zero means no limit.
 */
package com.elmetia.validation;

public class LengthRule implements Validator.Rule {

    public int minLength = 0;
    public int maxLength = 0;
    public int exactLength = 0;


    public LengthRule(int exactLength) {
        this.exactLength = exactLength;
    }

    public LengthRule(int minLength, int maxLength) {
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    @Override
    public boolean check(Object val1, Object val2) {
        boolean valid = false;
        if (val1 != null) {
            valid = true;
            int length = val1.toString().length();
            // A non-zero exact length overrides any range; null input skips all checks and stays
            // invalid.
            if (exactLength != 0) {
                valid = (length == exactLength);
            } else {
                // Example: min 3, max 0 rejects "ab" (2 < 3) but accepts "abcdef", since the zero
                // max places no upper limit.
                boolean minReached = minLength == 0 || (length >= minLength);
                boolean maxReached = maxLength == 0 || (length <= maxLength);
                valid = minReached && maxReached;
            }
        }
        return valid;
    }
}
