/*
 * Describes one call to a remote API. It holds a base URL, a method name, an HTTP verb and a table
 * of the value types each parameter key accepts. Subclasses implement setParam, which in the shown
 * implementations checks a value with isValid against that table and stores its string form in
 * kvParamsSet. getUrl then joins the base URL, the method name and, for GET only, a query string
 * built from that map. getParams hands out the same map as name/value pairs, and both read the map
 * at call time, so parameters must be set first.
 */
package edu.melriria.liquidearth_common.v3;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public abstract class ApiMethod {

    /**
     * Joined directly to METHOD_NAME with no separator added, so any slash between them must
     * already end this value.
     */
    protected final String BASE_URL;
    public final String METHOD_NAME;
    public final String HTTP_METHOD;
    /**
     * Maps each parameter key to the types isValid tries, in order.
     */
    protected final Map<String, Type[]> METHOD_PARAMS;

    /**
     * Holds accepted values as strings keyed by parameter; setting a key again replaces its
     * earlier value.
     */
    protected Map<String, String> kvParamsSet;

    /**
     * NULL lets a parameter be given as null, which String.valueOf turns into the text "null".
     */
    public enum Type {
        STRING,
        FLOAT,
        INT,
        BOOL,
        DATE,
        CHAR,
        NULL
    }

    /**
     * Lists whose names end in OPTIONAL include NULL and the REQUIRED ones do not; every list
     * starts with STRING.
     */
    public static class ValidTypes {
        private static final Type S = Type.STRING;
        private static final Type F = Type.FLOAT;
        private static final Type I = Type.INT;
        private static final Type B = Type.BOOL;
        private static final Type C = Type.CHAR;
        private static final Type D = Type.DATE;
        private static final Type N = Type.NULL;

        public static final Type[] STRING_OPTIONAL = {S, N};
        public static final Type[] STRING_NUMERIC_OPTIONAL = {S, I, F, N};
        public static final Type[] STRING_NUMERIC_REQUIRED = {S, I, F};
        public static final Type[] STRING_DATE_OPTIONAL = {S, D, N};
        public static final Type[] STRING_INT_BOOL_REQUIRED = {S, I, B};
        public static final Type[] STRING_CHAR_OPTIONAL = {S, C, N};
        public static final Type[] STRING_INT_BOOL_OPTIONAL = {S, I, B, N};
    }

    public ApiMethod(String name, String url, String http_method, Map<String, Type[]> params) {
        METHOD_NAME = name;
        BASE_URL = url;
        METHOD_PARAMS = params;
        // Lowercased so that "GET" and "get" both produce a query string in getQueryString.
        HTTP_METHOD = http_method.toLowerCase();
        kvParamsSet = new HashMap<>();
    }

    // Returns true if the date matches at least one of the formats
    protected Boolean parseDate(String date, SimpleDateFormat[] possibleFormats) {

        Boolean retVal = false;

        for (SimpleDateFormat f : possibleFormats) {

            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them over; this also changes the caller's format objects.
            f.setLenient(false);

            try {
                // The loop does not stop at a match, so the result is true when any one format
                // parses.
                f.parse(date);
                retVal = true;
            } catch (ParseException e) {
                // this format does not match, try the next one
            }
        }

        return retVal;

    }

    @SuppressLint("SimpleDateFormat")
    protected <T> Boolean isValid(String key, T value) {
        Boolean valid = false;
        // String.valueOf turns a null value into "null", which the NULL case below accepts.
        String val = String.valueOf(value);
        Type[] vt = METHOD_PARAMS.get(key);

        // The first accepted type makes the value valid
        for (Type t : vt) {
            switch (t) {
                case STRING:
                    valid = true;
                    return valid;
                case INT:
                case FLOAT:
                    NumberFormat formatter = NumberFormat.getInstance();
                    ParsePosition pos = new ParsePosition(0);
                    // Parsing with a ParsePosition does not throw; it moves the index past the
                    // parsed prefix. The value counts only if the whole string was consumed: "42"
                    // ends at index 2 of 2 and passes, while "42abc" stops at 2 of 5 and fails.
                    // Symbols follow the device locale, and INT shares this check with FLOAT, so
                    // "1.5" passes for an INT key.
                    formatter.parse(val, pos);
                    if (val.length() == pos.getIndex()) {
                        valid = true;
                        return valid;
                    }
                    break;
                case DATE:
                    if (!valid) {
                        // Try multiple date formats, fail only if all formats fail
                        valid = parseDate(val, new SimpleDateFormat[]{
                                new SimpleDateFormat("yyyy/MM/dd"),
                                new SimpleDateFormat("yyyyMMdd")
                        });
                        if (valid) {
                            return valid;
                        }
                    }
                    break;
                case BOOL:
                    // Matching is case-sensitive, so "TRUE" or "yes" is rejected here.
                    List<String> bools = Arrays.asList("0", "F", "f", "false", "1", "T", "t", "true");
                    if (bools.contains(val)) {
                        valid = true;
                        return valid;
                    }
                    break;
                case NULL:
                    if (val == null || val.equals("null")) {
                        valid = true;
                        return valid;
                    }
                    break;
            }

        }

        // Reached only when no type matched, so this logs rejected values and valid is false.
        Log.w("isValid", key + " -> " + val + "?: " + valid);

        return valid;

    }

    public Map<String, String> getKvParamsSet() {
        return kvParamsSet;
    }

    /**
     * Empty for any method other than GET. With no params the result is just "?". Entries follow
     * HashMap order, e.g. "?a=1&b=2" or "?b=2&a=1"; each value is percent-encoded.
     */
    protected String getQueryString() {
        String s = "";
        if (HTTP_METHOD.equals("get")) {
            s = "?";
            for (Map.Entry<String, String> entry : kvParamsSet.entrySet()) {
                // The first pair gets no "&" because s is still just "?" with length 1.
                if (s.length() > 1)
                    s += "&";
                // Only the value is encoded; keys go in as they are.
                s += entry.getKey() + "=" + Uri.encode(entry.getValue());
            }
        }
        return s;
    }

    public URL getUrl() {
        String url = BASE_URL + METHOD_NAME;
        String query_string = getQueryString();
        try {
            return new URL(url + query_string);

        } catch (MalformedURLException e) {
            // A malformed URL is logged with its stack trace and the method returns null, so
            // callers must handle null.
            Log.e("ApiMethod.getUrl()", url + query_string);
            for (StackTraceElement ste : e.getStackTrace()) {
                Log.e("ApiMethod.getUrl()", ste.toString());
            }
        }
        return null;
    }

    public ArrayList<NameValuePair> getParams() {

        // Holds the same entries as the query string, in HashMap order, with values not
        // percent-encoded.
        ArrayList<NameValuePair> params = new ArrayList<>();

        for (Map.Entry<String, String> entry : kvParamsSet.entrySet() ) {
            params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }

        return params;
    }

    /**
     * The implementations in ClimateApiMethods store the value only when isValid accepts it.
     */
    public abstract <T> void setParam(String key, T value);

}
