/*
 * Pairs an extension ID with an extension type; the constructor takes the ID first and the type
 * second, the reverse of the field declaration order.
 */
package com.solrenex.mModels;

public class Extension {

    String extension_type,extension_id;

    public Extension(String extension_id,String extension_type) {
        this.extension_id = extension_id;
        this.extension_type = extension_type;
    }

    public String getExtension_id() {
        return extension_id;
    }

    public String getExtension_type() {
        return extension_type;
    }
}
