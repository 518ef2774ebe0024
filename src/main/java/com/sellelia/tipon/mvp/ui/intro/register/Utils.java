/*
 * Each length and format check calls hasText first, so null or blank input returns false instead
 * of throwing.
 */
package com.sellelia.tipon.mvp.ui.intro.register;

import com.sellelia.tipon.mvp.domain.Constants;

/**
 * Form flags and checks of the register screen. ExistsFlag names the fields the server reports as
 * already taken.
 */
class Utils {

    enum ErrorFlag {
        MIN_6_CHARS, IS_EMAIL, MIN_4_CHARS, PASSWORD_STRENGTH, PASSWORD_EQUALS
    }

    enum ExistsFlag {
        EMAIL, USERNAME
    }

    static class InputValidator {

        public static boolean hasText(String text) {
            return text != null && !text.trim().isEmpty();
        }

        public static boolean greatest6(String text) {
            // Counts after trimming: "  abcde  " has 5 characters and fails.
            return hasText(text) && text.trim().length() >= 6;
        }

        public static boolean greatest4(String text) {
            return hasText(text) && text.trim().length() >= 4;
        }

        public static boolean strength(String text) {
            // The length is checked on the trimmed text, but the pattern is matched on the text as
            // given.
            return greatest6(text) && text.matches(Constants.PASSWORD_REGEX);
        }

        public static boolean isEmailAddress(String text) {
            return hasText(text) && text.trim().matches(Constants.EMAIL_REGEX);
        }

        public static boolean isPasswordEqual(String password, String confirmation) {
            // Exact, case-sensitive comparison without trimming; a null password or confirmation
            // gives false.
            return password != null && password.equals(confirmation);
        }
    }
}
