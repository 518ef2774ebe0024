/*
 * hasText treats null and whitespace-only input as empty; isEmail returns false for null and
 * matches the untrimmed text against the shared email pattern.
 */
package com.sellelia.tipon.mvp.ui.intro.forgot;

import com.sellelia.tipon.mvp.domain.Constants;

/**
 * Form flags and checks of the forgot-password screen.
 */
class Utils {

    enum ErrorFlag {
        IS_EMAIL, NO_TEXT
    }

    static class InputValidator {

        public static boolean hasText(String text) {
            return text != null && !text.trim().isEmpty();
        }

        public static boolean isEmail(String text) {
            return text != null && text.matches(Constants.EMAIL_REGEX);
        }
    }
}
