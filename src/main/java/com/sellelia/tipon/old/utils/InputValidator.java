/*
 * Validates form fields and reports failures by setting an error message, read from the
 * application's string resources, on the field itself. Each EditText check returns true only when
 * the input passes and otherwise leaves an error on the field. Most checks trim the text first and
 * call hasText, so an empty field shows the "required" error instead of a format error. strength
 * builds on greatest6. isEmailAddress(String) is the only check that touches no view.
 */
package com.sellelia.tipon.old.utils;

import android.widget.EditText;
import android.widget.TextView;

import com.sellelia.tipon.R;
import com.sellelia.tipon.old.application.GlobalApplication;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Pattern;

public class InputValidator {

	/**
	 * Accepts letters, digits, underscore, hyphen and plus before the first dot, then
	 * dot-separated segments, then "@", a domain made of dotted labels, and a final label of at
	 * least two letters.
	 */
	private static final String EMAIL_REGEX = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	/**
	 * The two lookaheads require at least one digit and at least one letter. The whole string must
	 * be six or more characters drawn from letters, digits and the listed symbols.
	 */
	private static final String PASSWORD_REGEX = "^(?=.*[0-9])(?=.*[a-zA-Z])([a-zA-Z0-9@#$%^&+=*.\\-_]){6,}$";

	public static boolean hasText(EditText editText) {
		boolean result = true;
		String input = editText.getText().toString().trim();

		if (input.length() == 0) {
			editText.setError(GlobalApplication.getInstance().getResources().getString(R.string.required_message));
			result = false;
		}

		return result;
	}

	public static boolean hasText(TextView textView) {
		boolean result = true;
		String input = textView.getText().toString().trim();

		if (input.length() == 0) {
			textView.setError(GlobalApplication.getInstance().getResources().getString(R.string.required_message));
			result = false;
		}

		return result;
	}

	public static boolean isEmailAddress(EditText editText) {
		boolean result = false;
		String email = editText.getText().toString().trim();

		if (hasText(editText)) {
			if (!Pattern.matches(EMAIL_REGEX, email)) {
				editText.setError(GlobalApplication.getInstance().getResources().getString(R.string.invalid_email));
			} else {
				result = true;
			}
		}

		return result;
	}

    /**
     * Does not trim and sets no error. An empty string returns false before the pattern is tried,
     * and a null argument throws.
     */
    public static boolean isEmailAddress(String email) {
        boolean result = false;

        if (email.length() >= 1) {
            if (Pattern.matches(EMAIL_REGEX, email)) {
                result = true;
            }
        }

        return result;
    }

	/**
	 * Checks only the trimmed length, so any ten characters pass, including letters. "12345"
	 * fails.
	 */
	public static boolean isPhone(EditText editText) {
		boolean result = false;
		String telephone = editText.getText().toString().trim();

		if (hasText(editText)) {
			if (telephone.length() < 10) {
				editText.setError(GlobalApplication.getInstance().getResources().getString(R.string.mobile_invalid));
			} else {
				result = true;
			}
		}

		return result;
	}

	public static boolean greatest6(EditText editText) {
		boolean result = false;
		String input = editText.getText().toString().trim();

		if (hasText(editText)) {
			if (input.length() < 6) {
				editText.setError(GlobalApplication.getInstance().getResources().getString(R.string.required_message6));
			} else {
				result = true;
			}
		}

		return result;
	}
	
	public static boolean greatest4(EditText editText) {
		boolean result = false;
		String input = editText.getText().toString().trim();

		if (hasText(editText)) {
			if (input.length() < 4) {
				editText.setError(GlobalApplication.getInstance().getResources().getString(R.string.required_message4));
			} else {
				result = true;
			}
		}

		return result;
	}
	
	public static boolean greatest3(EditText editText) {
		boolean result = false;
		String input = editText.getText().toString().trim();

		if (hasText(editText)) {
			if (input.length() < 3) {
				editText.setError(GlobalApplication.getInstance().getResources().getString(R.string.required_message3));
			} else {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Integer.parseInt decides the result, so "-5" passes. "2147483648" fails because it overflows
	 * an int, and "3.5" fails because it is not an integer.
	 */
	public static boolean isNumber(EditText editText){
		boolean result = false;

		String input = editText.getText().toString().trim();

		if(hasText(editText)){
			try {
				Integer.parseInt(input);
				result = true;
			} catch (NumberFormatException e) {
				editText.setError(GlobalApplication.getInstance().getResources().getString(R.string.number_required));
			}
		}

		return result;
	}

	/**
	 * greatest6 runs first, so short input gets the length error and never reaches the pattern
	 * check.
	 */
	public static boolean strength(EditText editText) {
		boolean result = false;
		String input = editText.getText().toString().trim();

		if (greatest6(editText)) {
			if (!Pattern.matches(PASSWORD_REGEX, input)) {
				editText.setError(GlobalApplication.getInstance().getResources().getString(R.string.password_strength));
			} else {
				result = true;
			}
		}

		return result;
	}
	
	/**
	 * Compares the untrimmed texts and puts the mismatch error on the confirmation field, not on
	 * the password field.
	 */
	public static boolean isPasswordEqual(EditText etPassword, EditText etPasswordConfirmation) {
		String password = etPassword.getText().toString();
		String passwordConfirmation = etPasswordConfirmation.getText().toString();
		boolean result = false;
		if (password.equals(passwordConfirmation)) {
			result = true;
		} else {
			etPasswordConfirmation.setError(GlobalApplication.getInstance().getResources().getString(R.string.password_mismatch));
		}
		
		return result;
	}
	
	
	
	
	/**
	 * The length check uses the text with dashes removed, while the prefix checks read the raw
	 * text. For example, "4111-1111-1111-1111" has 16 digits and starts with 4, so it is accepted.
	 * "5612-..." fails because its second digit is 6, and any text containing a lowercase "x" gets
	 * the sixteen-digit error.
	 */
	public static boolean isValidCreditCard(EditText editText) {
		boolean validCard = false;
		String cardNumber = editText.getText().toString();
		String fixedCardNumber = cardNumber.replace("-", "");
		
		if (fixedCardNumber.length() == 16 && !cardNumber.contains("x")){
			if (cardNumber.length()>0){
				int firstCardNumber = Character.digit(cardNumber.charAt(0), 10);
				
				if (firstCardNumber == 4) { // First digit for Visa
					validCard = true;
				} else if (firstCardNumber == 5) { // First digit for Mastercard
					int secondCardNumber = Character.digit(cardNumber.charAt(1), 10);
					if (secondCardNumber >=1 && secondCardNumber <= 5) { // Second digit for Mastercard
						validCard = true;
					} else {
						editText.setError(GlobalApplication.getInstance().getString(R.string.only_visa_or_mastercard));	
					}
				} else {
					editText.setError(GlobalApplication.getInstance().getString(R.string.only_visa_or_mastercard));
				}
			}
		} else {
			editText.setError(GlobalApplication.getInstance().getString(R.string.sixteen_digits_card));
		}
		return validCard;
	}
	
	
	/**
	 * Expects "MM/YY". The two-digit year is prefixed with "20" and compared only to the current
	 * year, so every month of the current year passes. For example, "07/29" becomes 2029. "07/5"
	 * becomes 205 and fails. Any parse error or missing slash also sets the error.
	 */
	public static boolean isValidExpirationDate(EditText editText) {
		boolean validExpirationDate = false;
		String date = editText.getText().toString();
		if (date.length()>0){
			String[] dates = date.split("/");
			if (dates.length == 2) {
				try {
					int month = Integer.parseInt(dates[0]);
					int year = Integer.parseInt(dates[1]);
					
					Calendar fecha = new GregorianCalendar();
					int currentYear = fecha.get(Calendar.YEAR);
					
					if (month > 0 && month < 13 && Integer.parseInt("20" + year) >= currentYear) {
						validExpirationDate = true;
					}
				} catch (NumberFormatException e) {
				}
			}	
			
		}
		if (!validExpirationDate) {
			editText.setError(GlobalApplication.getInstance().getString(R.string.invalid_expiration_date));
		}
		return validExpirationDate;
	}
}
