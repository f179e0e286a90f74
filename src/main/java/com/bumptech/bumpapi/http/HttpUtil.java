/*
 * Reads an input stream to its end into a byte array, or into a string in the platform default
 * charset. Both return null for null input or a read error.
 */
package com.bumptech.bumpapi.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HttpUtil {

    public static byte [] getBytesFromStream(InputStream input){
    	byte [] retString = null;
    	if (input != null) {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            try {
                int len = 0;
                byte[] buffer = new byte[8*1024];
                // The loop ends at end of stream. If read throws, the result stays null and bytes
                // already read are dropped. The input stream is left open for the caller.
                while ((len = input.read(buffer)) > 0) {
                        bout.write(buffer, 0, len);
                }
                bout.flush();
                retString = bout.toByteArray();
            } catch (IOException e) {
            } finally {
                try {
                        bout.close();
                } catch (IOException e) {
                }
            }
        }
    	return retString;
    }

    public static String  getStringFromStream(InputStream input){
    	byte [] bytes = getBytesFromStream(input);
    	// An empty stream gives an empty string, not null.
    	if(bytes != null){
    		return new String(bytes);
    	}
    	return null;
    }
}
