/*
 * Returns true for a non-null string with exactly one @, allowed characters on both sides, and a
 * final dot-separated label of two or more letters.
 */
package org.telmerel.eh.util;

import java.util.regex.Pattern;

/**
 * Checks the form of e-mail addresses.
 */
public class EmailValidator {
    private static final Pattern EMAIL_PATTERN =
            Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    public static boolean isValidEmail(String email) {
        return email != null && EMAIL_PATTERN.matcher(email).matches();
    }
}
