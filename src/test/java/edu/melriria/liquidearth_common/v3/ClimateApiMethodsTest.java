/*
 * Checks how ClimateApiMethods builds call URLs and validates values. GET methods put
 * percent-encoded parameters in the query string, crash_reporting and the post OneTypeMethod keep
 * them out of the URL and return them as name-value pairs, and unknown methods or keys fail.
 * OneTypeMethod gives each key a single type so isValid's per-type rules can be tested apart from
 * the real method tables.
 */
package edu.melriria.liquidearth_common.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClimateApiMethodsTest {

    private static Set<String> query(URL url) {
        // Compared as a set because the order of parameters in the URL is not asserted.
        return new HashSet<>(Arrays.asList(url.getQuery().split("&")));
    }

    @Test
    public void callUrlsCarryTheMethodAndItsParameters() {
        ClimateApiMethods api = new ClimateApiMethods("http://127.0.0.1/river_api/");
        api.setMethodParam("get_rivers", "lat1", 23.5);
        api.setMethodParam("get_rivers", "lon2", 90);
        api.setMethodParam("get_rivers", "output", "json");
        // A space becomes %20 rather than +, and &, =, # and the two UTF-8 bytes of é are
        // percent-escaped.
        api.setMethodParam("get_rivers", "trans_mode", "a b&c=d#é");
        URL rivers = api.getCallUrl("get_rivers");
        assertEquals("/river_api/get_rivers", rivers.getPath());
        assertEquals(new HashSet<>(Arrays.asList("lat1=23.5", "lon2=90", "output=json", "trans_mode=a%20b%26c%3Dd%23%C3%A9")), query(rivers));

        api.setMethodParam("get_rainfall", "date", "2024/01/05");
        api.setMethodParam("get_rainfall", "lat", null);
        // Slashes in the date are escaped, and a null value is accepted and written as the text
        // null.
        assertEquals(new HashSet<>(Arrays.asList("date=2024%2F01%2F05", "lat=null")), query(api.getCallUrl("get_rainfall")));

        api.setMethodParam("user_verify", "verify", true);
        assertEquals("http://127.0.0.1/river_api/user_verify?verify=true", api.getCallUrl("user_verify").toString());

        api.setMethodParam("crash_reporting", "phone_model", "Pixel 8");
        // crash_reporting's URL carries no query; its parameters are read through getParams
        // instead.
        assertEquals("http://127.0.0.1/river_api/crash_reporting", api.getCallUrl("crash_reporting").toString());
        ApiMethod crash = api.getMethod(api.getMethodIndex("crash_reporting"));
        assertEquals(Arrays.asList(new BasicNameValuePair("phone_model", "Pixel 8")), crash.getParams());
        assertEquals("Pixel 8", api.getParamValue("phone_model", crash));
        // An unset parameter reads as null, and an unknown method name gives index -1.
        assertNull(api.getParamValue("stacktrace", crash));
        assertEquals(-1, api.getMethodIndex("get_lakes"));
    }

    /** A method whose parameters each accept one type, so that the rules of isValid show. */
    private static class OneTypeMethod extends ApiMethod {

        OneTypeMethod(String httpMethod) {
            // The double-brace HashMap is an anonymous subclass filled in its initializer; each
            // key allows only the types listed for it.
            super("check", "http://127.0.0.1/", httpMethod, new HashMap<String, Type[]>() {{
                put("int", new Type[]{Type.INT});
                put("date", new Type[]{Type.DATE});
                put("bool", new Type[]{Type.BOOL});
                put("null", new Type[]{Type.NULL});
                put("bool_or_null", new Type[]{Type.BOOL, Type.NULL});
            }});
        }

        @Override
        public <T> void setParam(String key, T value) {
            // Invalid values are dropped silently, which the URL checks below rely on.
            if (isValid(key, value)) {
                kvParamsSet.put(key, String.valueOf(value));
            }
        }
    }

    @Test
    public void isValidAcceptsAValueOnlyWhenOneOfItsTypesDoes() {
        OneTypeMethod m = new OneTypeMethod("GET");
        // INT accepts a decimal and the empty string but not trailing letters.
        assertTrue(m.isValid("int", "12.5"));
        assertTrue(m.isValid("int", ""));
        assertFalse(m.isValid("int", "12abc"));
        assertTrue(m.isValid("date", "2024/01/05"));
        // DATE accepts slashed or plain digits but rejects an impossible day and a day-first
        // order.
        assertTrue(m.isValid("date", "20240105"));
        assertFalse(m.isValid("date", "2024/02/30"));
        assertFalse(m.isValid("date", "05-01-2024"));
        // BOOL is case-sensitive: f passes, TRUE does not.
        assertTrue(m.isValid("bool", "f"));
        assertFalse(m.isValid("bool", "TRUE"));
        assertTrue(m.isValid("null", null));
        assertFalse(m.isValid("null", "none"));
        assertTrue(m.isValid("bool_or_null", null));

        m.setParam("int", 7);
        // seven fails INT and is dropped, so the URL keeps int=7.
        m.setParam("int", "seven");
        assertEquals("http://127.0.0.1/check?int=7", m.getUrl().toString());

        OneTypeMethod post = new OneTypeMethod("post");
        // With the lowercase post method the URL stays bare and the one parameter is kept for the
        // body.
        post.setParam("bool", "1");
        assertEquals("http://127.0.0.1/check", post.getUrl().toString());
        assertEquals(1, post.getParams().size());
    }

    @Test(expected = NullPointerException.class)
    public void aKeyTheMethodDoesNotListIsAnError() {
        // A key that get_rivers does not list ends in NullPointerException.
        new ClimateApiMethods("http://127.0.0.1/").setMethodParam("get_rivers", "colour", "blue");
    }
}
