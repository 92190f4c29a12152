package com.solrenex.mUtils;

import android.util.Patterns;

public class EmailUtils {

    /**
     * True when the address is NOT valid (null, blank or malformed): every caller treats true as
     * the error.
     */
    public static boolean isEmailValidation(String email) {
        return email == null || !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }
}
