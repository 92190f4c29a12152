package com.solrenex.mUtils;

/**
 * Static string checks. isEmpty returns a boxed Boolean that is never null.
 */
public class StringUtil {

    // True for null, empty or whitespace-only strings.
    public static Boolean isEmpty(String str) {
        if(str == null)
            return true;
        else if (str.trim().isEmpty() || str.length() <= 0) {
            return true;
        } else {
            return false;
        }
    }
}
