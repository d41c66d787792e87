package com.github.kr328.clash.servers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CosmeticDiagnosticSanitizer {
    private static final Set<String> BOOL_KEYS = new HashSet<String>(Arrays.asList("ok", "hasKey", "sessionReady", "loginKeyObserved", "selfUidObserved", "archiveReady", "wearSnapshotKnown", "hasLogin", "keyReady", "ready", "loginObserved", "battleEntryObserved", "reconnectStatus", "weaponBodyReturned", "effectsPending", "desiredSaved", "beautifyOnly", "nativeDrawing", "closed", "active", "recent", "controlReady", "detached", "protocolReady"));
    private static final Set<String> COUNT_KEYS = new HashSet<String>(Arrays.asList("activeTcpSessions", "sessionsWithLoginKey", "archivesDecoded", "handshakes", "archiveFailures", "tcpSessions", "udpSessions", "loginSessions", "decodeFailures", "archiveDecodeFailures", "sessionsCount", "activeSessions", "loginPackets", "decodedPackets", "decodeErrors", "sessionCount", "tcpSessionCount", "udpSessionCount", "closedSessions", "recentSessions", "wearCount"));
    private static final Set<String> ENUM_KEYS = new HashSet<String>(Arrays.asList("code", "state", "playerScene", "scene", "reason"));
    private static final Set<String> ENUM_VALUES = new HashSet<String>(Arrays.asList("login-required", "session-not-ready", "ambiguous-session", "local-mode-required", "selection-pending", "invalid-request", "rate-limited", "item-handler-unavailable", "event-not-found", "battle-coat-only", "battle-render-unavailable", "battle-field-unavailable", "vehicle-manual-dye-required", "queued", "awaiting-snapshot", "awaiting-update", "applied", "confirmed", "pending", "unknown", "idle", "ready", "failed", "error", "not-ready", "lobby", "battle", "loading", "login", "none", "connected", "disconnected", "ok", "success", "unchanged", "saved", "rejected", "unsupported", "awaiting-login-handshake", "awaiting-game-archive", "awaiting-scene-entry"));
    private static final Set<String> OPS = new HashSet<String>(Arrays.asList("diagnostics", "select", "select-status", "status", "feature-mode", "profile-logo", "profile-name", "profile", "personal-profile", "other-features", "other-features-status", "legendary-melee-select", "legendary-melee-status", "legendary-pistol-select", "legendary-pistol-status", "weapon-effects", "weapon-effects-status", "weapon-counter", "outfit-emote", "item-emotion", "profile-status"));
    private static final Pattern KEY = Pattern.compile("[A-Za-z][A-Za-z0-9_]{0,47}");
    private static final Pattern HEX = Pattern.compile("[a-fA-F0-9]{12,}");

    public static final int MAX_DEPTH = 8;
    public static final int MAX_ARRAY_ITEMS = 8;
    public static final int MAX_VALUE_LINES = 200;
    public static final int MAX_SCHEMA_LINES = 80;
    public static final int MAX_SCAN_NODES = 10000;
    public static final int MAX_RESPONSE = 2 * 1024 * 1024;

    private CosmeticDiagnosticSanitizer() {
    }

    public static List<String> diagnostics(JSONObject response) {
        List<String> lines = new ArrayList<String>();
        ArrayDeque<Object[]> queue = new ArrayDeque<Object[]>();
        queue.add(new Object[]{response, "$", 0});
        int scanned = 0, values = 0, depthLimited = 0, pendingArrayItems = 0, queuedContainers = 0;
        boolean fieldsOmitted = false;
        while (!queue.isEmpty() && scanned < MAX_SCAN_NODES && values < MAX_VALUE_LINES) {
            Object[] item = queue.removeFirst();
            scanned++;
            Object value = item[0];
            String path = (String) item[1];
            int depth = (Integer) item[2];
            if (value instanceof JSONObject) {
                JSONObject object = (JSONObject) value;
                for (String key : keys(object)) {
                    if (scanned >= MAX_SCAN_NODES || values >= MAX_VALUE_LINES) {
                        fieldsOmitted = true;
                        break;
                    }
                    scanned++;
                    Object child = object.opt(key);
                    String childPath = path + "." + safeKey(key);
                    String safeText = value(key, child);
                    if (safeText != null) {
                        lines.add(childPath + " type=" + type(child) + " value=" + safeText);
                        values++;
                    }
                    if (child instanceof JSONObject || child instanceof JSONArray) {
                        if (depth >= MAX_DEPTH) {
                            depthLimited++;
                            continue;
                        }
                        if (queue.size() + scanned >= MAX_SCAN_NODES) {
                            queuedContainers++;
                            continue;
                        }
                        Object[] queuedItem = new Object[]{child, childPath, depth + 1};
                        // Session containers are scanned before anything else
                        if (key.toLowerCase(Locale.ROOT).contains("session")) {
                            queue.addFirst(queuedItem);
                        } else {
                            queue.addLast(queuedItem);
                        }
                    }
                }
            } else if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                int count = Math.min(MAX_ARRAY_ITEMS, array.length());
                pendingArrayItems += array.length() - count;
                for (int i = count - 1; i >= 0; i--) {
                    if (depth >= MAX_DEPTH) {
                        depthLimited++;
                        continue;
                    }
                    if (queue.size() + scanned >= MAX_SCAN_NODES) {
                        queuedContainers++;
                        continue;
                    }
                    queue.addFirst(new Object[]{array.opt(i), path + "[" + i + "]", depth + 1});
                }
            }
        }
        boolean truncated = fieldsOmitted || !queue.isEmpty() || depthLimited > 0 || pendingArrayItems > 0 || queuedContainers > 0;
        lines.add("priorityScan nodes=" + scanned + " values=" + values + " pending=" + queue.size() + " truncated=" + truncated + " nodeLimitReached=" + (scanned >= MAX_SCAN_NODES) + " valueLimitReached=" + (values >= MAX_VALUE_LINES) + " fieldsOmitted=" + fieldsOmitted + " depthLimited=" + depthLimited + " arrayItemsOmitted=" + pendingArrayItems + " queuedContainersOmitted=" + queuedContainers);
        StringBuilder builder = new StringBuilder("topSchema");
        int topCount = 0;
        for (String key : keys(response)) {
            if (topCount >= MAX_SCAN_NODES) {
                builder.append(" <truncated>");
                break;
            }
            String piece = " " + safeKey(key) + ":" + type(response.opt(key));
            if (builder.length() + piece.length() > 512) {
                lines.add(builder.toString());
                builder = new StringBuilder("topSchema");
            }
            builder.append(piece);
            topCount++;
        }
        if (builder.length() > 9) lines.add(builder.toString());

        List<String> schemaLines = new ArrayList<String>();
        SchemaLimits schemaLimits = new SchemaLimits();
        walkSchema(response, "$", 0, schemaLines, schemaLimits);
        lines.addAll(schemaLines);
        lines.add("schemaScan lines=" + schemaLines.size() + " truncated=" + (schemaLimits.lines || schemaLimits.depth > 0 || schemaLimits.arrayItems > 0) + " lineLimitReached=" + schemaLimits.lines + " depthLimited=" + schemaLimits.depth + " arrayItemsOmitted=" + schemaLimits.arrayItems);
        return lines;
    }

    private static List<String> keys(JSONObject object) {
        List<String> keys = new ArrayList<String>();
        Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) keys.add(iterator.next());
        Collections.sort(keys);
        return keys;
    }

    public static String response(JSONObject request, JSONObject response) {
        StringBuilder builder = new StringBuilder("op=").append(safeOp(request));
        Object id = request == null ? null : request.opt("id");
        if (id instanceof Number) {
            Number number = (Number) id;
            long value = number.longValue();
            if (value > 0 && value <= Integer.MAX_VALUE && number.doubleValue() == value) builder.append(" itemId=").append(value);
        }
        if (response == null) return builder.append(" response=unparsed").toString();
        List<String> keys = new ArrayList<String>();
        Iterator<String> iterator = response.keys();
        while (iterator.hasNext()) keys.add(iterator.next());
        Collections.sort(keys);
        for (String key : keys) {
            String value = value(key, response.opt(key));
            if (value != null) builder.append(' ').append(key).append('=').append(value);
        }
        return builder.toString();
    }

    private static String safeKey(String key) {
        if (!KEY.matcher(key).matches() || HEX.matcher(key).matches()) return "<key>";
        String check = key.toLowerCase(Locale.ROOT);
        if (check.contains("token") || check.contains("secret") || check.contains("password") || check.equals("uid") || check.equals("ip")) return "<redacted-key>";
        return key;
    }

    public static String safeOp(JSONObject request) {
        String op = request == null ? "" : request.optString("op");
        return OPS.contains(op) ? op : "<other>";
    }

    private static String type(Object value) {
        if (value == null || value == JSONObject.NULL) return "null";
        if (value instanceof JSONObject) return "object";
        if (value instanceof JSONArray) return "array";
        if (value instanceof Boolean) return "boolean";
        if (value instanceof Number) return "number";
        return "string";
    }

    private static String value(String key, Object value) {
        if (BOOL_KEYS.contains(key) && value instanceof Boolean) return String.valueOf(value);
        if (COUNT_KEYS.contains(key) && value instanceof Number) {
            Number number = (Number) value;
            long count = number.longValue();
            return count >= 0 && count <= 1000000000000L && number.doubleValue() == count ? String.valueOf(count) : null;
        }
        if (ENUM_KEYS.contains(key) && value instanceof String) return ENUM_VALUES.contains(value) ? (String) value : "<other>";
        return null;
    }

    private static final class SchemaLimits {
        boolean lines;
        int depth;
        int arrayItems;
    }

    private static void walkSchema(Object value, String path, int depth, List<String> lines, SchemaLimits limits) {
        if (!(value instanceof JSONObject) && !(value instanceof JSONArray)) return;
        if (lines.size() >= MAX_SCHEMA_LINES) { limits.lines = true; return; }
        if (depth > MAX_DEPTH) { limits.depth++; return; }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (String key : keys(object)) {
                if (lines.size() >= MAX_SCHEMA_LINES) { limits.lines = true; return; }
                Object child = object.opt(key);
                String childPath = path + "." + safeKey(key);
                lines.add(childPath + " type=" + type(child));
                walkSchema(child, childPath, depth + 1, lines, limits);
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            lines.add(path + " length=" + array.length());
            int count = Math.min(MAX_ARRAY_ITEMS, array.length());
            limits.arrayItems += array.length() - count;
            for (int i = 0; i < count; i++) {
                if (lines.size() >= MAX_SCHEMA_LINES) { limits.lines = true; return; }
                walkSchema(array.opt(i), path + "[" + i + "]", depth + 1, lines, limits);
            }
        }
    }
}
