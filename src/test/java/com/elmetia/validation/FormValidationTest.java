/*
 * Robolectric tests of TextFieldValidator, its rules and ViewEnabler on real EditText and Button
 * views. A validator is bound to one field and holds the rules added to it, and isValid checks the
 * field's current text against all of them. The second test shows a ViewEnabler combining several
 * validators and updating its button as the fields' text changes.
 */
package com.elmetia.validation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormValidationTest {

	@Test
	public void rulesAcceptAndRefuseWhatTheFormsExpect() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		EditText field = new EditText(activity);
		// All three rules must pass. "" and "   " are refused, "12a4" has a non-digit, "123" is
		// short by one, and only "1234" passes.
		TextFieldValidator code = new TextFieldValidator(field);
		code.addRule(RuleFactory.notEmpty());
		code.addRule(new NumericRule(NumericRule.TYPE_DIGITS));
		code.addRule(new LengthRule(4));

		field.setText("");
		assertFalse(code.isValid());
		field.setText("   ");
		assertFalse(code.isValid());
		field.setText("12a4");
		assertFalse(code.isValid());
		field.setText("123");
		assertFalse(code.isValid());
		field.setText("1234");
		assertTrue(code.isValid());

		// The password range of the account pages: 6 to 18 characters.
		TextFieldValidator password = new TextFieldValidator(field);
		// Both bounds are inclusive: 5 characters are refused, 18 accepted and 19 refused.
		password.addRule(new LengthRule(6, 18));
		field.setText("12345");
		assertFalse(password.isValid());
		field.setText("123456789012345678");
		assertTrue(password.isValid());
		field.setText("1234567890123456789");
		assertFalse(password.isValid());

		TextFieldValidator email = new TextFieldValidator(field);
		email.addRule(RuleFactory.email());
		field.setText("player@example.com");
		assertTrue(email.isValid());
		field.setText("player@");
		assertFalse(email.isValid());

		TextFieldValidator number = new TextFieldValidator(field);
		// TYPE_NUMERIC accepts a leading minus sign, as in "-12", but refuses a decimal point, as
		// in "1.5".
		number.addRule(new NumericRule(NumericRule.TYPE_NUMERIC));
		field.setText("-12");
		assertTrue(number.isValid());
		field.setText("1.5");
		assertFalse(number.isValid());
	}

	@Test
	public void theButtonIsEnabledOnlyWhileEveryFieldIsValid() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Button submit = new Button(activity);
		EditText name = new EditText(activity);
		EditText code = new EditText(activity);
		ViewEnabler enabler = new ViewEnabler(submit);
		TextFieldValidator nameValidator = new TextFieldValidator(name);
		nameValidator.addRule(RuleFactory.notEmpty());
		TextFieldValidator codeValidator = new TextFieldValidator(code);
		codeValidator.addRule(new LengthRule(4));
		enabler.addValidator(nameValidator);
		enabler.addValidator(codeValidator);
		// refresh() sets the button from the validators' current state, so it starts disabled
		// before any text is typed.
		enabler.refresh();
		assertFalse(submit.isEnabled());

		// Typing updates the button through the validators' text watchers.
		name.setText("Ann");
		assertFalse(submit.isEnabled());
		code.setText("1234");
		assertTrue(submit.isEnabled());
		code.setText("12");
		// Shortening the code to "12" disables the button again and also makes it unclickable.
		assertFalse(submit.isEnabled());
		assertFalse(submit.isClickable());
	}
}
