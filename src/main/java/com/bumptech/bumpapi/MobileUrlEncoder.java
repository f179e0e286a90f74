/*
 * Form-encodes a string as UTF-8, e.g. a space becomes "+" and "&" becomes "%26".
 */
package com.bumptech.bumpapi;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

class MobileUrlEncoder {

    public static String urlEncode(String url) {
        return URLEncoder.encode(url, StandardCharsets.UTF_8);
    }
}
