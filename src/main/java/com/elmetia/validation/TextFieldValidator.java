/*
 * Validates a TextView's current text against every added rule, and when the view is an EditText,
 * re-runs the check after each edit so its groups receive the new state through update().
 */
package com.elmetia.validation;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

public class TextFieldValidator extends Validator implements TextWatcher {
    public TextView textView;

    public TextFieldValidator(TextView field) {
        textView = field;
        // Only an EditText gets the listener, so a plain TextView needs update() called by hand.
        if (textView instanceof EditText) {
            ((EditText) textView).addTextChangedListener(this);
        }
    }

    @Override
    public boolean isValid() {
        CharSequence value = textView.getText();
        // Stops at the first failing rule; with no rules, the field counts as valid.
        for (Rule rule : getRules()) {
            if (rule.check(value, null) == false) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void clear() {
        // The listener is removed first so that no later edit calls update() after the view and
        // the group list are set to null.
        if (textView instanceof EditText) {
            ((EditText) textView).removeTextChangedListener(this);
        }
        textView = null;
        super.clear();
    }

    @Override
    public void afterTextChanged(Editable arg0) {
        // Pushes the new pass/fail state to every group this validator belongs to.
        update();
    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {
    }

    @Override
    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
    }

}
