package com.valdanix.sds.util;

import com.alibaba.fastjson.JSON;

/**
 * Tells JSON text apart from plain text before it is parsed.
 */
public class JsonValidator {

    /**
     * True when the text is well-formed JSON (object, array or single value).
     */
    public boolean validate(String text) {
        return JSON.isValid(text);
    }
}
