/*
 * Holds the login form's error flags and the text checks that Presenter.getFormErrors uses to set
 * them.
 */
package com.sellelia.tipon.mvp.ui.intro.login;

import java.util.EnumSet;

/**
 * Class containing {@link Presenter} static methods and variables for easy of use
 *
 */
class Utils {

  enum ErrorFlag {
    MIN_4_CHARS, PASSWORD_STRENGHT;

    public static final EnumSet<ErrorFlag> ALL_ERRORS = EnumSet.allOf(ErrorFlag.class);
  }

  static class InputValidator {

    public static boolean hasText(String text) {
      return !text.trim().isEmpty();
    }

    public static boolean greatest6(String text) {
      return hasText(text) && text.trim().length() >= 6;
    }

    public static boolean greatest4(String text) {
      return hasText(text) && text.trim().length() >= 4;
    }

    public static boolean strength(String text) {
      // Text must be non-null. The regex needs a digit and an ASCII letter and allows only the
      // listed symbols, so "abc123" passes while "abcdef" and "abc 12" fail.
      return greatest6(text) && text.matches("^(?=.*[0-9])(?=.*[a-zA-Z])([a-zA-Z0-9@#$%^&+=*.\\-_]){6,}$");
    }
  }

}
