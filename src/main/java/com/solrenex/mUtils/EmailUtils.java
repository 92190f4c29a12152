package com.solrenex.mUtils;

import android.util.Patterns;

public class EmailUtils {

    // True when the address is null, blank or malformed.
    public static boolean isEmailInvalid(String email) {
        return email == null || !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }
}
