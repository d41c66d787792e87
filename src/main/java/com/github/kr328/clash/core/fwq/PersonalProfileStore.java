/*
 * Reads, migrates, validates and saves the JSON personal profile kept under the app files
 * directory, and pushes profiles into the native library. Reading falls back to defaults when the
 * file is missing. Legacy values are rewritten once and written back atomically. Saving first
 * validates in Java and then in native code, writes atomically and only then bumps the change
 * counter that observers watch.
 */
package com.github.kr328.clash.core.fwq;

import android.content.Context;
import android.system.ErrnoException;
import android.util.Log;

import com.github.kr328.clash.common.util.PersonalProfileOptions;

import java.io.File;
import java.io.IOException;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class PersonalProfileStore {
    public static final PersonalProfileStore INSTANCE = new PersonalProfileStore();

    /**
     * The counter's value has no meaning beyond changing. Each successful persist adds one, so
     * collectors of changes are woken.
     */
    public static final MutableStateFlow<Long> mutableChanges = StateFlowKt.MutableStateFlow(0L);
    public static final StateFlow<Long> changes =
            FlowKt.asStateFlow(mutableChanges);

    /**
     * The full JSON is sent first and the name second. If "name" is missing, getString throws
     * JSONException after the profile has already been applied.
     */
    public static void applyNative(JSONObject settings) {
        try {
            byte[] bytes = settings.toString().getBytes(Charsets.UTF_8);
            NativePackets.INSTANCE.setPersonalProfile(bytes);
            NativePackets.INSTANCE.setDisplayName(settings.getString("name"));
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    public final synchronized JSONObject read(Context context) {
        return read(new File(context.getFilesDir(), "fwq/personal-profile.json"), true);
    }

    public static JSONObject read(File file, boolean migrate) {
        try {
            // A missing path, or a directory, yields defaults and writes nothing.
            if (file == null || !file.isFile()) return PersonalProfileOptions.defaults();
            long length = file.length();
            // Only sizes from 1 to 16384 bytes are accepted. A size of 16384 passes, while 0 or
            // 16385 throws IllegalArgumentException.
            if (1 > length || length >= 16385) throw new IllegalArgumentException("资料配置大小无效");
            JSONObject source = new JSONObject(FilesKt.readText(file, Charsets.UTF_8));
            // This works on a deep copy, so later legacy checks still see the original source
            // values.
            JSONObject isolated = new JSONObject(source.toString());
            if (PersonalProfileOptions.hasLegacyDefault(source)) isolated.put("name", PersonalProfileOptions.DEFAULT_NAME);
            if (!source.has("virtualCurrencyDefaultsVersion")) {
                for (String key : PersonalProfileOptions.currencyKeys) {
                    Object value = source.opt(key);
                    // Both the number 99999 and the string "99999" match here. A value such as
                    // 99999.0 fails toLongOrNull and stays unchanged.
                    Long legacyValue = value == null ? null : StringsKt.toLongOrNull(value.toString());
                    if (legacyValue != null && legacyValue == 99999L) isolated.put(key, PersonalProfileOptions.MAX_CURRENCY);
                }
            }
            JSONObject candidate = PersonalProfileOptions.validated(isolated);
            // A rewrite happens when any legacy marker is present. The rewritten file then carries
            // the validated keys, so later reads skip this branch.
            if (migrate
                    && (PersonalProfileOptions.hasLegacyDefault(source)
                    || !source.has("virtualCurrencyDefaultsVersion")
                    || !source.has("battleNameEnabled"))) {
                // Write the migrated profile back so the legacy values are only converted once.
                LocalCapability.atomicWritePersonalProfile(
                        file,
                        output -> output.write(candidate.toString().getBytes(Charsets.UTF_8))
                );
            }
            return candidate;
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    public static JSONObject persist(Context context, JSONObject settings)
            throws ErrnoException, IOException, JSONException {
        // Java validation runs first. Its output is both the bytes checked natively and the bytes
        // written, so the two cannot differ.
        JSONObject validated = PersonalProfileOptions.validated(settings);
        byte[] bytes = validated.toString().getBytes(Charsets.UTF_8);
        // A rejection here throws before the file is touched or the counter is bumped.
        if (!NativePackets.INSTANCE.validatePersonalProfile(bytes)) {
            throw new IllegalArgumentException("当前引擎不接受这些资料值，请检查段位和等级");
        }
        LocalCapability.atomicWritePersonalProfile(
                new File(context.getFilesDir(), "fwq/personal-profile.json"),
                output -> output.write(bytes)
        );
        // The bump happens only after the atomic write returns without error.
        mutableChanges.setValue(mutableChanges.getValue() + 1);
        return validated;
    }

    /**
     * Returns the profile that native code accepted, or null when nothing new was applied. Only
     * IllegalArgumentException is handled. A JSONException from a missing name, for example, still
     * propagates.
     */
    public static JSONObject applyNativeSafely(JSONObject settings, boolean retryDefaultsOnInvalid) {
        try {
            applyNative(settings);
            return settings;
        } catch (IllegalArgumentException invalid) {
            Log.w("PersonalProfile", "Rejected profile settings; keeping last good values", invalid);
            // With the retry flag off, a rejection leaves the native side holding whatever it had
            // before.
            if (!retryDefaultsOnInvalid) return null;
            JSONObject defaults = PersonalProfileOptions.defaults();
            try {
                applyNative(defaults);
                return defaults;
            } catch (IllegalArgumentException defaultInvalid) {
                Log.w("PersonalProfile", "Default profile rejected; retaining native profile", defaultInvalid);
                return null;
            }
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
        throw (T) error;
    }
}
