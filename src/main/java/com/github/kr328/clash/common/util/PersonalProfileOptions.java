/*
 * Defines the default personal profile and the checks any profile must pass. validated starts from
 * defaults and copies every supplied key over them, so missing keys take default values and
 * unknown keys, such as rank, pass through unchanged. It then checks the name, the boolean switch,
 * the defaults version and each currency in turn.
 */
package com.github.kr328.clash.common.util;

import com.github.kr328.clash.core.fwq.FwqPresentationConfig;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class PersonalProfileOptions {
    public static final String DEFAULT_NAME = "CL美化";
    /**
     * Upper bound for every currency, and also the value that defaults fills in.
     */
    public static final long MAX_CURRENCY = 9_999_999L;
    public static final int CURRENCY_DEFAULTS_VERSION = 1;
    /**
     * Every key listed here is filled by defaults and range-checked by validated.
     */
    public static final List<String> currencyKeys = Arrays.asList("gold", "diamond");

    private PersonalProfileOptions() {
    }

    public static JSONObject defaults() {
        try {
            JSONObject profile = new JSONObject()
                    .put("name", DEFAULT_NAME)
                    .put("battleNameEnabled", true)
                    .put("virtualCurrencyDefaultsVersion", CURRENCY_DEFAULTS_VERSION);
            // Each currency starts at the maximum, so a fresh profile reads 9_999_999 for gold and
            // for diamond.
            for (String key : currencyKeys) profile.put(key, MAX_CURRENCY);
            return profile;
        } catch (JSONException error) {
            // None of these values can make put fail, so reaching this branch would be a
            // programming error rather than bad input.
            throw new IllegalStateException(error);
        }
    }

    // Names that older builds stored as the default, taken from the overlay and island titles.
    public static boolean hasLegacyDefault(JSONObject profile) {
        String name = profile.optString("name");
        return name.equals(FwqPresentationConfig.OVERLAY_TITLE) || name.equals(FwqPresentationConfig.ISLAND_TITLE);
    }

    // Returns the defaults overlaid with the given keys, or throws for a value of the wrong type or range.
    public static JSONObject validated(JSONObject profile) throws JSONException {
        JSONObject result = defaults();
        Iterator<String> keys = profile.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // get keeps the supplied type, so the checks below see exactly what the caller passed;
            // for example, the string "yes" for battleNameEnabled is refused.
            result.put(key, profile.get(key));
        }
        Object name = result.get("name");
        // A name of only spaces trims to empty and is refused. The 32 limit counts UTF-16 units.
        if (!(name instanceof String) || ((String) name).trim().isEmpty() || ((String) name).length() > 32) {
            throw new IllegalArgumentException("昵称需为 1 到 32 个字符");
        }
        if (!(result.get("battleNameEnabled") instanceof Boolean)) {
            throw new IllegalArgumentException("战斗昵称开关需为布尔值");
        }
        requireWhole(result, "virtualCurrencyDefaultsVersion", 1, Integer.MAX_VALUE);
        for (String key : currencyKeys) requireWhole(result, key, 0, MAX_CURRENCY);
        return result;
    }

    private static void requireWhole(JSONObject profile, String key, long min, long max) throws JSONException {
        Object value = profile.get(key);
        // Checks for a whole number within bounds. For example, 1.5 fails because its double value
        // 1.5 differs from its long value 1, and 10_000_000 for gold fails the maximum of
        // 9_999_999.
        if (!(value instanceof Number) || ((Number) value).doubleValue() != ((Number) value).longValue()
                || ((Number) value).longValue() < min || ((Number) value).longValue() > max) {
            throw new IllegalArgumentException(key + " 需为 " + min + " 到 " + max + " 的整数");
        }
    }
}
