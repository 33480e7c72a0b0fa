/*
 * Each factory call returns a new Validator.Rule that judges only its first value.
 */
package com.elmetia.validation;

import android.util.Patterns;

/**
 * The shared rules of the input forms.
 */
public class RuleFactory {

    /**
     * Passes when the value holds something besides white space.
     */
    public static Validator.Rule notEmpty() {
        return new Validator.Rule() {
            @Override
            public boolean check(Object val1, Object val2) {
                // trim() drops spaces and control characters at both ends, so "  " fails while "
                // a" passes.
                return val1 != null && val1.toString().trim().length() > 0;
            }
        };
    }

    /**
     * Passes when the value, without surrounding white space, is an email address.
     */
    public static Validator.Rule email() {
        return new Validator.Rule() {
            @Override
            public boolean check(Object val1, Object val2) {
                // The value is trimmed first, so an address with surrounding spaces still passes;
                // the format check is Android's Patterns.EMAIL_ADDRESS.
                return val1 != null && Patterns.EMAIL_ADDRESS.matcher(val1.toString().trim()).matches();
            }
        };
    }
}
