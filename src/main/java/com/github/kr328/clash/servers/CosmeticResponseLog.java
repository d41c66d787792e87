package com.github.kr328.clash.servers;

import android.util.Log;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class CosmeticResponseLog {
    private static final int MAX_RESPONSE = 2 * 1024 * 1024;

    private CosmeticResponseLog() {
    }

    public static void response(JSONObject request, byte[] responseBytes) {
        try {
            if (responseBytes == null || responseBytes.length > MAX_RESPONSE) {
                Log.i("CosmeticResponse", CosmeticDiagnosticSanitizer.response(request, null));
                return;
            }
            JSONObject response = new JSONObject(new String(responseBytes, StandardCharsets.UTF_8));
            Log.i("CosmeticResponse", CosmeticDiagnosticSanitizer.response(request, response));
            if ("diagnostics".equals(CosmeticDiagnosticSanitizer.safeOp(request))) {
                for (String line : CosmeticDiagnosticSanitizer.diagnostics(response)) Log.i("CosmeticDiag", line);
            }
        } catch (Throwable ignored) {
            try { Log.i("CosmeticResponse", "response=unparsed"); } catch (Throwable ignored2) { }
        }
    }
}
