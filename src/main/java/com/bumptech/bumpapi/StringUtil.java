/*
 * String helpers for the protocol: literal splitting, recursive replacement and decimal trimming.
 * It also converts Double.toString's scientific output into plain digits so that format can print
 * values with exactly three decimals for request URLs.
 */
package com.bumptech.bumpapi;

import java.util.Vector;

class StringUtil {

    /**
     * Splits on a literal separator, not a regex, and keeps empty pieces: "a,,b" gives
     * ["a","","b"] and "a," gives ["a",""]. A null input yields [""].
     */
    public static String[] split(String stringValue, String splitValue) {
        String[] values = null;
        Vector<String> vector = new Vector<String>();
        splitContent(vector, stringValue, splitValue);


        if (vector.size() > 0) {
            values = new String[vector.size()];
            vector.copyInto(values);
        } else {
            values = new String[1];
            values[0] = stringValue;
        }

        return values;

    }

    /**
     * Recurses once per separator found, collecting the text before each one and finally the
     * remainder.
     */
    private static void splitContent(Vector<String> vector,
                                     String stringValue, String splitValue) {
        if (stringValue == null) {
            stringValue = "";
        }

        int splitIndex = stringValue.indexOf(splitValue);

        if (splitIndex != -1) {
            String content = stringValue.substring(0, splitIndex);
            vector.addElement(content);
            String subString = stringValue
                    .substring(splitIndex + splitValue.length());
            splitContent(vector, subString, splitValue);
        } else {
            vector.addElement(stringValue);
        }
    }

    public static String encode(String url) {
        return encode(url, "UTF-8");
    }

    public static String encode(String url, String encoding) {
        return MobileUrlEncoder.urlEncode(url);

    }

    /**
     * Literal replacement that resumes after each inserted replacement, so a replacement
     * containing the target cannot loop. For example, replaceAll("aa","a","ab") goes "aba", then
     * "ab" + replaceAll("a",…), giving "abab".
     */
    public static String replaceAll(String source, String toReplace, String replacement) {
        StringBuffer ret = new StringBuffer(source);
        int idx = source.indexOf(toReplace);
        if (idx != -1) {
            ret = ret.delete(idx, idx + toReplace.length());
            ret = ret.insert(idx, replacement);
            int done = idx + replacement.length();
            return (ret.substring(0, done) + replaceAll(ret.substring(done), toReplace, replacement));
        }
        return ret.toString();
    }

    /**
     * Validates with Float.parseFloat, then pads or truncates to two decimals without rounding:
     * "5" becomes "5.00", "3.14159" becomes "3.14", and "2.5" stays "2.5". Non-numeric input comes
     * back trimmed.
     */
    public static String getFormatedDecimalValue(String value) {
        if (value != null) {
            try {
                value = value.trim();
                Float.parseFloat(value);
                int startIndex = value.indexOf(".");
                if (startIndex == -1) {
                    value = value + ".00";
                } else {
                    if (value.length() - (startIndex) > 3) {
                        value = value.substring(0, (startIndex) + 3);
                    }
                }
            } catch (Exception e) {
                return value;
            }
        }

        return value;
    }

    public static String getTrimmedValue(String value) {
        if (value != null) {
            value = value.trim();
        }

        return value;


    }

    /**
     * Rewrites "mantissaEexp" as plain digits by removing the point, padding with zeros and
     * reinserting the point. For example, "1.5E3" becomes "15" plus two zeros, giving "1500".
     * "1.234E2" becomes "123.4", and "1.5E-3" pads to "0015" and then gets a "0." prefix, giving
     * "0.0015". Strings without a single "E" and a "." come back unchanged.
     */
    public static String scientificToNormal(String sciNotationString) {


        String result = sciNotationString;
        String[] parts = split(result, "E");
        if (parts.length == 2) {
            String number = parts[0];
            String exp = parts[1];
            String[] numParts = split(number, ".");
            if (numParts.length == 2) {
                int wholePartLen = numParts[0].length();
                int fractionalPartLen = numParts[1].length();
                String decimalRemoved = numParts[0] + numParts[1];
                StringBuffer resBuf = new StringBuffer(decimalRemoved);
                int intExp = Integer.parseInt(exp);
                if (intExp > 0) {
                    int padZeros = 0;
                    if (fractionalPartLen < intExp) {
                        padZeros = intExp - fractionalPartLen;
                    }
                    for (int i = 0; i < padZeros; i++) {
                        resBuf.insert(decimalRemoved.length(), "0");
                    }
                    if (padZeros <= 0 && fractionalPartLen != intExp) {
                        resBuf.insert(wholePartLen + intExp, ".");
                    }
                } else {
                    int padZeros = Math.abs(intExp) - wholePartLen;
                    for (int i = 0; i < padZeros; i++) {
                        resBuf.insert(0, "0");
                    }
                    if (padZeros > 0) {
                        resBuf.insert(0, "0.");
                    } else {
                        resBuf.insert(wholePartLen + intExp, ".");
                    }
                }
                result = resBuf.toString();
            } else {
                //not decimal format so don't implicitly add decimal
            }
        } else {
            //not scientifc notation ...
        }

        return result;
    }

    /**
     * Rounds half away from zero to three decimals by adding 0.0005 to the magnitude and then
     * truncating. For example, 12.3456 becomes 12.3461 and then "12.346", and -0.0042 becomes
     * "-0.004". Magnitudes below 0.001 print as "0.000".
     */
    public static String format(double num) {

        if (Math.abs(num) < .001) {
            return "0.000";
        }
        if (num > 0) {
            num = num + .0005; //round up!
        } else {
            num = num - .0005; //round down!
        }
        String result = Double.toString(num);
        //watch out for scientific notation!

        result = scientificToNormal(result);

        // A whole-number result from scientificToNormal has no point and gets ".000" appended
        // instead.
        int point = result.indexOf('.');
        if (point > 0)//let it be 'fixed' by previous logic
        {
            // keep exactly three decimal places
            result += "000";
            result = result.substring(0, point + 4);


        } else {
            result += ".000";
        }

        return result;
    }

}
