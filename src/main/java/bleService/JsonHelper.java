package bleService;

import com.google.gson.Gson;

/**
 * Turns objects (the paired BLE device entries) into JSON for the settings and back, with Gson.
 * The JSON keys are the field names. Both directions return null when the conversion fails.
 */
public class JsonHelper {
    private final Gson gson = new Gson();

    /**
     * Returns null when Gson throws, so callers must check the result.
     */
    public String toJson(Object object) {
        try {
            return gson.toJson(object);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Malformed JSON throws a JsonSyntaxException inside Gson, and this method returns null for
     * it. A null json also gives null, so callers cannot tell the two apart.
     */
    public <T> T fromJson(String json, Class<T> classOfT) {
        try {
            return gson.fromJson(json, classOfT);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }
}
