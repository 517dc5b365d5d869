/*
 * Builds four fixed climate-service calls, each an ApiMethod with its own parameter-type table:
 * rainfall, rivers, user verification and crash reporting. The constructor decides which
 * coordinate keys the two map queries need. The keys lat1/lat2/lon1/lon2 describe a rectangle and
 * lat/lon a point, and whichever group is not used gets a type list that includes NULL. Callers
 * set parameters with setMethodParam and read the finished URL with getCallUrl; both find the
 * method through getMethodIndex. Values persist in each method object between calls.
 */
package edu.melriria.liquidearth_common.v3;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClimateApiMethods {

    /**
     * The order of adds below fixes the indexes getMethod uses: 0 rainfall, 1 rivers, 2
     * user_verify, 3 crash_reporting.
     */
    private List<ApiMethod> methods;

    public ClimateApiMethods(String base_url) {
        // Defaults to rectangle mode.
        this(base_url, true);
    }


    public ClimateApiMethods(String base_url, Boolean uses_rect) {
        methods = new ArrayList<>();

        // With uses_rect true, the corner keys get the list without NULL and the point keys the
        // list with NULL; false swaps them.
        final ApiMethod.Type[] rect_coords = (uses_rect ? new ApiMethod.Type[]{
                ApiMethod.Type.STRING, ApiMethod.Type.INT, ApiMethod.Type.FLOAT
        } : new ApiMethod.Type[]{
                ApiMethod.Type.STRING, ApiMethod.Type.INT, ApiMethod.Type.FLOAT, ApiMethod.Type.NULL
        });

        final ApiMethod.Type[] point_coords = (!uses_rect ? new ApiMethod.Type[]{
                ApiMethod.Type.STRING, ApiMethod.Type.INT, ApiMethod.Type.FLOAT
        } : new ApiMethod.Type[]{
                ApiMethod.Type.STRING, ApiMethod.Type.INT, ApiMethod.Type.FLOAT, ApiMethod.Type.NULL
        });

        // Double-brace initialisation creates an anonymous HashMap subclass; the map becomes the
        // method's METHOD_PARAMS.
        final Map<String, ApiMethod.Type[]> get_rainfall_params = new HashMap<String, ApiMethod.Type[]>() {{
            put("lat1", rect_coords);
            put("lat2", rect_coords);
            put("lon1", rect_coords);
            put("lon2", rect_coords);
            put("lat", point_coords);
            put("lon", point_coords);
            put("trans", ApiMethod.ValidTypes.STRING_NUMERIC_OPTIONAL);
            put("t", ApiMethod.ValidTypes.STRING_NUMERIC_OPTIONAL);
            put("date", ApiMethod.ValidTypes.STRING_DATE_OPTIONAL);
            put("legend", ApiMethod.ValidTypes.STRING_CHAR_OPTIONAL);
            put("debug", ApiMethod.ValidTypes.STRING_INT_BOOL_OPTIONAL);
            put("z", ApiMethod.ValidTypes.STRING_NUMERIC_OPTIONAL);
        }};

        final Map<String, ApiMethod.Type[]> get_rivers_params = new HashMap<String, ApiMethod.Type[]>() {{
            put("lat1", rect_coords);
            put("lat2", rect_coords);
            put("lon1", rect_coords);
            put("lon2", rect_coords);
            put("lat", point_coords);
            put("lon", point_coords);
            put("trans_mode", ApiMethod.ValidTypes.STRING_OPTIONAL);
            put("debug", ApiMethod.ValidTypes.STRING_INT_BOOL_OPTIONAL);
            put("output", ApiMethod.ValidTypes.STRING_OPTIONAL);
        }};

        // Every key except udate and usessid uses a list without NULL.
        final Map<String, ApiMethod.Type[]> user_verify_params = new HashMap<String, ApiMethod.Type[]>() {{
            put("ulat", ApiMethod.ValidTypes.STRING_NUMERIC_REQUIRED);
            put("ulon", ApiMethod.ValidTypes.STRING_NUMERIC_REQUIRED);
            put("from_lat", ApiMethod.ValidTypes.STRING_NUMERIC_REQUIRED);
            put("from_lon", ApiMethod.ValidTypes.STRING_NUMERIC_REQUIRED);
            put("udate", ApiMethod.ValidTypes.STRING_DATE_OPTIONAL);
            put("usessid", ApiMethod.ValidTypes.STRING_OPTIONAL);
            put("verify", ApiMethod.ValidTypes.STRING_INT_BOOL_REQUIRED);
        }};

        final Map<String, ApiMethod.Type[]> crash_reporting_params = new HashMap<String, ApiMethod.Type[]>() {{
            put("package_name", ApiMethod.ValidTypes.STRING_OPTIONAL);
            put("package_version", ApiMethod.ValidTypes.STRING_OPTIONAL);
            put("phone_model", ApiMethod.ValidTypes.STRING_OPTIONAL);
            put("android_version", ApiMethod.ValidTypes.STRING_OPTIONAL);
            // stacktrace is the only crash-report key whose list lacks NULL.
            put("stacktrace", ApiMethod.ValidTypes.STRING_NUMERIC_REQUIRED);
        }};

        // Every type list here contains STRING, which isValid accepts at once, so any value set
        // for these keys is stored. Only crash_reporting uses POST, so its URL has no query string
        // and its values go out through getParams.
        methods.add(new GetRainfall("get_rainfall", base_url, "get", get_rainfall_params, uses_rect));
        methods.add(new GetRivers("get_rivers", base_url, "get", get_rivers_params, uses_rect));
        methods.add(new UserVerify("user_verify", base_url, "get", user_verify_params));
        methods.add(new CrashReporting("crash_reporting", base_url, "post", crash_reporting_params));

    }

    public int getMethodIndex(String name) {
        for (int i = 0; i < methods.size(); i++) {
            // Returns the first method whose name matches, or -1 if none does.
            if (methods.get(i).METHOD_NAME.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public String getParamValue(String name, ApiMethod method) {
        // Scans the method's live map and returns the value stored under name, or null when that
        // key was never set.
        for (Map.Entry<String, String> entry : method.getKvParamsSet().entrySet()) {
            if (entry.getKey().equals(name))
                return entry.getValue();
        }
        return null;
    }

    public <T> void setMethodParam(String name, String key, T value) {
        // An unknown name gives -1, and methods.get(-1) throws IndexOutOfBoundsException;
        // getCallUrl behaves the same way.
        methods.get(getMethodIndex(name)).setParam(key, value);
    }

    public URL getCallUrl(String name) {
        return methods.get(getMethodIndex(name)).getUrl();
    }

    public ApiMethod getMethod(int i) {
        // Indexes follow the order in which the constructor added the methods.
        return methods.get(i);
    }

    /**
     * Inner class that stores the string form of a value only when isValid accepts it for that
     * key.
     */
    private class GetRainfall extends ApiMethod {

        public GetRainfall(String name, String http_method, String url, Map<String, Type[]> params) {
            this(name, url, http_method, params, true);
        }

        public GetRainfall(String name, String url, String http_method, Map<String, Type[]> params, Boolean rect) {
            super(name, url, http_method, params);
        }

        @Override
        public <T> void setParam(String key, T value) {
            String val = String.valueOf(value);
            if (isValid(key, value)) {
                kvParamsSet.put(key, val);
            }
        }
    }


    /**
     * Stores values for the rivers call the same way as GetRainfall.
     */
    private class GetRivers extends ApiMethod {

        public GetRivers(String name, String http_method, String url, Map<String, Type[]> params) {
            this(name, url, http_method, params, true);
        }

        public GetRivers(String name, String url, String http_method, Map<String, Type[]> params, Boolean rect) {
            super(name, url, http_method, params);
        }

        @Override
        public <T> void setParam(String key, T value) {
            String val = String.valueOf(value);
            if (isValid(key, value)) {
                kvParamsSet.put(key, val);
            }
        }
    }

    /**
     * Checks and stores values for the user_verify call.
     */
    private class UserVerify extends ApiMethod {

        public UserVerify(String name, String url, String http_method, Map<String, Type[]> params) {
            super(name, url, http_method, params);
        }

        @Override
        public <T> void setParam(String key, T value) {
            if (isValid(key, value)) {
                kvParamsSet.put(key, String.valueOf(value));
            }
        }
    }

    /**
     * Checks and stores values for the crash_reporting call, which are sent through getParams.
     */
    private class CrashReporting extends ApiMethod {

        public CrashReporting(String name, String url, String http_method, Map<String, Type[]> params) {
            super(name, url, http_method, params);
        }

        @Override
        public <T> void setParam(String key, T value) {
            if (isValid(key, value)) {
                kvParamsSet.put(key, String.valueOf(value));
            }
        }
    }
}
