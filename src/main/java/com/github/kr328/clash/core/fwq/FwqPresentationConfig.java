/*
 * Holds the fixed overlay and island titles and downloads the update configuration over HTTP. The
 * public no-argument fetch passes the plain connection opener and the current time to the overload
 * that does the work. That overload sets timeouts, disables caching, requires status 200 and reads
 * a body of 1 to 65536 bytes. It always disconnects, and it rethrows checked failures without
 * declaring them.
 */
package com.github.kr328.clash.core.fwq;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public final class FwqPresentationConfig {
    public static final String OVERLAY_TITLE = "CL美化@SampleAuthor";
    public static final String ISLAND_TITLE = "@SampleAuthor";
    public static final String UPDATE_CONFIG_URL = "https://updates.example/nt1.2";
    private static final int TIMEOUT_MS = 8000;
    private static final int MAX_RESPONSE_BYTES = 64 * 1024;

    public static final FwqPresentationConfig INSTANCE = new FwqPresentationConfig();

    private FwqPresentationConfig() {
    }

    public final byte[] fetchUpdateConfig() {
        return fetchUpdateConfig(
                url -> openUpdateConnection(url),
                System.currentTimeMillis()
        );
    }

    /**
     * The factory lets the caller supply the connection. This method configures the connection,
     * reads it and always disconnects it.
     */
    public final byte[] fetchUpdateConfig(
            @NotNull Function1<URL, HttpURLConnection> connectionFactory,
            long requestTime
    ) {
        try {
            // The time is added as a query value, so each request has a distinct URL, for example
            // "?update_check=1234", and no cache can serve an old copy.
            URL url = new URL(UPDATE_CONFIG_URL + "?update_check=" + requestTime);
            HttpURLConnection connection = connectionFactory.invoke(url);
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setUseCaches(false);
                connection.setRequestProperty("Cache-Control", "no-cache, no-store");
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Update HTTP status " + status);
                }
                try (InputStream input = connection.getInputStream()) {
                    ByteArrayOutputStream output =
                            new ByteArrayOutputStream(MAX_RESPONSE_BYTES);
                    byte[] chunk = new byte[4096];
                    int count;
                    // A read of -1 ends the loop. Any chunk is rejected before it is written if it
                    // would push the total past 65536. For example, after 15 full chunks the total
                    // is 61440, so a 16th chunk of 4096 fits exactly, and then any further byte
                    // throws.
                    while ((count = input.read(chunk)) >= 0) {
                        if (count == 0) continue;
                        if (count > MAX_RESPONSE_BYTES - output.size()) {
                            throw new IOException("Update response exceeds 64 KiB");
                        }
                        output.write(chunk, 0, count);
                    }
                    if (output.size() == 0) {
                        throw new IOException("Empty update response");
                    }
                    return output.toByteArray();
                }
            } finally {
                // This runs on success and on every failure path, including the size and status
                // errors.
                connection.disconnect();
            }
        } catch (Throwable error) {
            // Checked IOExceptions pass through unchanged even though the method declares none.
            throw rethrow(error);
        }
    }

    public static HttpURLConnection openUpdateConnection(URL url) {
        try {
            return (HttpURLConnection) url.openConnection();
        } catch (IOException error) {
            throw rethrow(error);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
        throw (T) error;
    }
}
