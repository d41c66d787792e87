package com.github.kr328.clash.servers;

import org.json.JSONException;
import org.json.JSONObject;

public final class CosmeticOnlyPolicy {
    public static void enforce(JSONObject request) throws JSONException {
        String operation = request.optString("op");
        if ("feature-mode".equals(operation)) {
            request.put("beautifyOnly", true);
            request.put("nativeDrawing", false);
            return;
        }
        if ("overlay-frame".equals(operation) || "sdk-lua-probe".equals(operation)) deny();
        if ("overlay-source".equals(operation) && !"off".equals(request.optString("source"))) deny();
        if ("lua-weapon-features".equals(operation)) {
            requireFalse(request, "heartbeat");
            requireFalse(request, "editionEnabled");
            requireFalse(request, "noRecoil");
            requireFalse(request, "antiShake");
            requireFalse(request, "noSpread");
            requireFalse(request, "characterRange");
        }
        if ("other-features".equals(operation)) {
            JSONObject settings = request.optJSONObject("settings");
            if (settings != null) {
                settings.put("wideAngleEnabled", false);
                settings.put("frame185", false);
                settings.remove("wideAngleDistance");
            }
        }
    }

    private static void requireFalse(JSONObject request, String field) {
        if (request.optBoolean(field)) deny();
    }

    private static void deny() {
        throw new IllegalStateException("仅美化版本已停用此功能");
    }
}
