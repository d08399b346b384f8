/*
 * Stores the TV app's pairing, screen-time limits, session metering, family-shared quotas, bedtime
 * window, cached messages and usage history in one private SharedPreferences file. Each value has
 * a static getter with a default, and setters clamp or normalize their input before writing with
 * apply, which commits in the background. Day-scoped values (bonus minutes, exemption, per-app
 * usage) keep a yyyy-MM-dd stamp beside them and read as their empty default once the stamp no
 * longer equals today. Local overrides record lastRulesVersion at write time, so callers can
 * compare them with later rule versions.
 */
package com.welrovel.tv;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** Small wrapper around the TV app's private preferences. */
public final class Prefs {
    /**
     * File name shared by every accessor; changing it leaves all previously stored values
     * unreachable.
     */
    private static final String NAME = "tp_tv";

    private Prefs() {
    }

    public static SharedPreferences get(Context context) {
        // Every getter and setter in the class goes through here, so they all read and write the
        // same file.
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private static String today() {
        // Local date in the device's default time zone, formatted with the US locale so the digits
        // stay ASCII. Day-scoped keys compare against this string, so a stamp written before local
        // midnight stops matching after it.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public static String deviceToken(Context context) {
        // Empty means no token is stored, either before pairing or after clearBinding removed it.
        return get(context).getString("device_token", "");
    }

    public static String deviceId(Context context) {
        return get(context).getString("device_id", "");
    }

    public static String pairCode(Context context) {
        return get(context).getString("pair_code", "");
    }

    public static boolean bound(Context context) {
        // Kept separately from the stored id and token: saveBinding does not set it, so callers
        // flip it with setBound.
        return get(context).getBoolean("bound", false);
    }

    public static int parentCount(Context context) {
        return get(context).getInt("parent_count", 0);
    }

    public static void setParentCount(Context context, int count) {
        get(context).edit().putInt("parent_count", Math.max(0, count)).apply();
    }

    /**
     * All three keys go into one editor, so they become visible together; the bound flag is left
     * untouched.
     */
    public static void saveBinding(Context context, String deviceId, String token, String code) {
        get(context).edit()
                .putString("device_id", deviceId)
                .putString("device_token", token)
                .putString("pair_code", code)
                .apply();
    }

    public static void setBound(Context context, boolean bound) {
        get(context).edit().putBoolean("bound", bound).apply();
    }

    /**
     * The pairing keys are removed, so their getters fall back to empty strings and a parent count
     * of 0. Bound is written as false rather than removed, which reads the same.
     */
    public static void clearBinding(Context context) {
        get(context).edit()
                .remove("device_id")
                .remove("device_token")
                .remove("pair_code")
                .remove("parent_count")
                .putBoolean("bound", false)
                .apply();
    }

    public static long usedMillis(Context context) {
        // No date check happens here; the day this counter belongs to is kept separately under
        // usage_date, and archiveUsage files a finished day into the history.
        return get(context).getLong("usage_millis", 0L);
    }

    public static void setUsedMillis(Context context, long millis) {
        get(context).edit().putLong("usage_millis", Math.max(0L, millis)).apply();
    }

    public static String usageDate(Context context) {
        return get(context).getString("usage_date", "");
    }

    public static void setUsageDate(Context context, String date) {
        get(context).edit().putString("usage_date", date).apply();
    }

    public static int baseLimitMinutes(Context context) {
        // 120 minutes when nothing has been stored.
        return get(context).getInt("base_limit_minutes", 120);
    }

    /**
     * Floored at 1, so 0 or a negative value is stored as 1 minute.
     */
    public static void setBaseLimitMinutes(Context context, int minutes) {
        get(context).edit().putInt("base_limit_minutes", Math.max(1, minutes)).apply();
    }

    /**
     * Bonus minutes for today. Stored with its day so a value from an
     * earlier day reads as 0.
     */
    public static int bonusMinutes(Context context) {
        // An unset bonus_date reads as an empty string, which cannot equal a formatted date, so an
        // unset bonus yields 0.
        if (!today().equals(get(context).getString("bonus_date", ""))) return 0;
        return get(context).getInt("bonus_minutes", 0);
    }

    public static void addBonusMinutes(Context context, int minutes) {
        // Going through bonusMinutes drops a stale day first: yesterday's 30 plus today's +15
        // stores 15, not 45. Negative input subtracts and is floored at 0, so 10 + (-25) stores 0.
        int current = bonusMinutes(context);
        get(context).edit()
                .putString("bonus_date", today())
                .putInt("bonus_minutes", Math.max(0, current + minutes))
                .apply();
    }

    /** Whether today has been marked as exempt. */
    public static boolean exemptToday(Context context) {
        // The exemption lapses by itself when the date changes; there is no method that clears it.
        return today().equals(get(context).getString("exempt_date", ""));
    }

    public static void setExemptToday(Context context) {
        get(context).edit().putString("exempt_date", today()).apply();
    }

    public static String pin(Context context) {
        return get(context).getString("pin", "123456");
    }

    public static void setPin(Context context, String pin) {
        get(context).edit().putString("pin", pin).apply();
    }

    public static String appLimitsJson(Context context) {
        return get(context).getString("app_limits_json", "{}");
    }

    /**
     * A null argument is stored as an empty JSON object.
     */
    public static void setAppLimitsJson(Context context, String json) {
        get(context).edit().putString("app_limits_json", json == null ? "{}" : json).apply();
    }

    /** Per-app usage for today; reads as empty once the day changes. */
    public static String appUsageJson(Context context) {
        // Same day gating as bonusMinutes; the date and the JSON are written together in
        // setAppUsageJson.
        if (!today().equals(get(context).getString("app_usage_date", ""))) return "{}";
        return get(context).getString("app_usage_json", "{}");
    }

    /**
     * Every write re-stamps today's date, so the stored usage stays readable only until the next
     * local midnight.
     */
    public static void setAppUsageJson(Context context, String json) {
        get(context).edit()
                .putString("app_usage_date", today())
                .putString("app_usage_json", json == null ? "{}" : json)
                .apply();
    }

    /** Cached messages as a JSON array. */
    public static String messagesJson(Context context) {
        return get(context).getString("messages_json", "[]");
    }

    /**
     * A null argument is stored as an empty JSON array.
     */
    public static void setMessagesJson(Context context, String json) {
        get(context).edit().putString("messages_json", json == null ? "[]" : json).apply();
    }

    /** Id of the last message already shown. */
    public static String lastMessageId(Context context) {
        return get(context).getString("last_message_id", "");
    }

    /**
     * A null id is stored as an empty string, matching the getter's default.
     */
    public static void setLastMessageId(Context context, String id) {
        get(context).edit().putString("last_message_id", id == null ? "" : id).apply();
    }

    /** Plan metering mode: TOTAL (minutes per day) or SESSIONS. Default TOTAL. */
    public static String limitMode(Context context) {
        return get(context).getString("limit_mode", "TOTAL");
    }

    /**
     * Anything other than exactly "SESSIONS", including null or lowercase, is stored as TOTAL.
     * Unlike setLimitModeLocal, this leaves mode_override_version unchanged.
     */
    public static void setLimitMode(Context context, String mode) {
        get(context).edit().putString("limit_mode", "SESSIONS".equals(mode) ? "SESSIONS" : "TOTAL").apply();
    }

    /** rules_version at which the metering mode was last changed locally; -1 when never. */
    public static int modeOverrideVersion(Context context) {
        return get(context).getInt("mode_override_version", -1);
    }

    /**
     * Same normalization as setLimitMode, plus it stamps the rules version read before the edit;
     * at rules_version 7 it stores 7.
     */
    public static void setLimitModeLocal(Context context, String mode) {
        get(context).edit()
                .putString("limit_mode", "SESSIONS".equals(mode) ? "SESSIONS" : "TOTAL")
                .putInt("mode_override_version", lastRulesVersion(context))
                .apply();
    }

    public static int sessionsPerDay(Context context) {
        // Defaults are 2 sessions of 30 minutes with 10-minute breaks, the same ranges
        // setSessionConfig clamps into.
        return get(context).getInt("sessions_per_day", 2);
    }

    public static int minutesPerSession(Context context) {
        return get(context).getInt("minutes_per_session", 30);
    }

    public static int breakMinutes(Context context) {
        return get(context).getInt("break_minutes", 10);
    }

    public static boolean playStartEnabled(Context context) {
        return get(context).getBoolean("play_start_enabled", false);
    }

    public static void setPlayStartEnabled(Context context, boolean enabled) {
        get(context).edit().putBoolean("play_start_enabled", enabled).apply();
    }

    public static int playStartMinutes(Context context) {
        // Minute of the day, as the setter's 0..1439 clamp shows; the default 480 is 08:00.
        return get(context).getInt("play_start_minutes", 480);
    }

    public static void setPlayStartMinutes(Context context, int minutes) {
        get(context).edit().putInt("play_start_minutes", Math.max(0, Math.min(23 * 60 + 59, minutes))).apply();
    }

    /**
     * Each value is clamped into its own range: sessions 1..20, minutes 5..240, break 0..120. For
     * example (0, 300, -1) stores 1, 240 and 0, all in one editor.
     */
    public static void setSessionConfig(Context context, int sessionsPerDay, int minutesPerSession, int breakMinutes) {
        get(context).edit()
                .putInt("sessions_per_day", Math.max(1, Math.min(20, sessionsPerDay)))
                .putInt("minutes_per_session", Math.max(5, Math.min(240, minutesPerSession)))
                .putInt("break_minutes", Math.max(0, Math.min(120, breakMinutes)))
                .apply();
    }

    public static int sessionIndex(Context context) {
        return get(context).getInt("session_index", 0);
    }

    public static void setSessionIndex(Context context, int index) {
        get(context).edit().putInt("session_index", Math.max(0, index)).apply();
    }

    public static long sessionUsedMillis(Context context) {
        return get(context).getLong("session_used_millis", 0L);
    }

    public static void setSessionUsedMillis(Context context, long millis) {
        get(context).edit().putLong("session_used_millis", Math.max(0L, millis)).apply();
    }

    public static long breakUntil(Context context) {
        // 0 when no break has been stored; the setter writes the value without clamping.
        return get(context).getLong("break_until", 0L);
    }

    public static void setBreakUntil(Context context, long wallMillis) {
        get(context).edit().putLong("break_until", wallMillis).apply();
    }

    public static String familyMode(Context context) {
        return get(context).getString("family_mode", "equal");
    }

    public static long familyLimitMillis(Context context) {
        return get(context).getLong("family_limit_millis", 0L);
    }

    public static long familyUsedMillis(Context context) {
        return get(context).getLong("family_used_millis", 0L);
    }

    public static int familySessionsTotal(Context context) {
        return get(context).getInt("family_sessions_total", 0);
    }

    public static int familySessionsUsed(Context context) {
        return get(context).getInt("family_sessions_used", 0);
    }

    /** Local usage baseline stored with the family snapshot. */
    public static long familyBaseLocalUsed(Context context) {
        return get(context).getLong("family_base_local_used", 0L);
    }

    public static int familyBaseLocalSessions(Context context) {
        return get(context).getInt("family_base_local_sessions", 0);
    }

    /** Cached family allocation string; empty when none. */
    public static String familyAllocation(Context context) {
        return get(context).getString("family_allocation", "");
    }

    /**
     * Writes the whole snapshot in one editor. A null mode becomes "equal", and each negative
     * count or duration is floored at 0.
     */
    public static void setFamilySnapshot(Context context, String mode, long limitMillis,
            long usedMillis, int sessionsTotal, int sessionsUsed,
            long baseLocalUsed, int baseLocalSessions) {
        get(context).edit()
                .putString("family_mode", mode == null ? "equal" : mode)
                .putLong("family_limit_millis", Math.max(0L, limitMillis))
                .putLong("family_used_millis", Math.max(0L, usedMillis))
                .putInt("family_sessions_total", Math.max(0, sessionsTotal))
                .putInt("family_sessions_used", Math.max(0, sessionsUsed))
                .putLong("family_base_local_used", Math.max(0L, baseLocalUsed))
                .putInt("family_base_local_sessions", Math.max(0, baseLocalSessions))
                .apply();
    }

    public static void setFamilyAllocation(Context context, String serialized) {
        get(context).edit().putString("family_allocation", serialized == null ? "" : serialized).apply();
    }

    /** New family day: zero the used counters. */
    public static void resetFamilyDay(Context context) {
        get(context).edit()
                .putLong("family_used_millis", 0L)
                .putInt("family_sessions_used", 0)
                .putLong("family_base_local_used", 0L)
                .putInt("family_base_local_sessions", 0)
                .apply();
    }

    /**
     * Unlike resetFamilyDay, this also resets the mode, the limit, the session total and the
     * allocation, writing the defaults explicitly instead of removing keys.
     */
    public static void clearFamily(Context context) {
        get(context).edit()
                .putString("family_mode", "equal")
                .putLong("family_limit_millis", 0L)
                .putLong("family_used_millis", 0L)
                .putInt("family_sessions_total", 0)
                .putInt("family_sessions_used", 0)
                .putLong("family_base_local_used", 0L)
                .putInt("family_base_local_sessions", 0)
                .putString("family_allocation", "")
                .apply();
    }

    /** Enforcement on/off; on by default. */
    public static boolean enforceEnabled(Context context) {
        return get(context).getBoolean("enforce", true);
    }

    public static boolean bedtimeEnabled(Context context) {
        return get(context).getBoolean("bedtime_enabled", true);
    }

    public static int bedtimeStart(Context context) {
        // Minutes of the day: 21 * 60 + 30 is 21:30 and 7 * 60 is 07:00, so the default window
        // starts later than it ends and spans midnight.
        return get(context).getInt("bedtime_start", 21 * 60 + 30);
    }

    public static int bedtimeEnd(Context context) {
        return get(context).getInt("bedtime_end", 7 * 60);
    }

    /**
     * All three values are written together in one editor.
     */
    public static void setBedtime(Context context, boolean enabled, int startMinute, int endMinute) {
        get(context).edit()
                .putBoolean("bedtime_enabled", enabled)
                .putInt("bedtime_start", startMinute)
                .putInt("bedtime_end", endMinute)
                .apply();
    }

    public static int lastRulesVersion(Context context) {
        // Reads 0 until setLastRulesVersion is first called. The override setters copy it at the
        // moment they run.
        return get(context).getInt("rules_version", 0);
    }

    public static void setLastRulesVersion(Context context, int version) {
        get(context).edit().putInt("rules_version", version).apply();
    }

    /** Local limit override in minutes; 0 = none set. */
    public static int overrideLimitMinutes(Context context) {
        return get(context).getInt("override_limit_minutes", 0);
    }

    /** rules_version at which the override was set; -1 when none. */
    public static int overrideVersion(Context context) {
        return get(context).getInt("override_version", -1);
    }

    /**
     * The floor of 1 keeps a stored override from ever equalling the getter's 0 "none" value. The
     * current rules version is stored beside it.
     */
    public static void setOverrideLimit(Context context, int minutes) {
        get(context).edit()
                .putInt("override_limit_minutes", Math.max(1, minutes))
                .putInt("override_version", lastRulesVersion(context))
                .apply();
    }

    public static void clearOverride(Context context) {
        get(context).edit().remove("override_limit_minutes").remove("override_version").apply();
    }

    /** {"YYYY-MM-DD": minutesUsed, ...} — trimmed to the last 7 dates on write. */
    public static JSONObject usageHistory(Context context) {
        try {
            // Any parse failure of the stored string yields an empty object, so callers get an
            // object to read instead of an exception.
            return new JSONObject(get(context).getString("usage_history", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public static void archiveUsage(Context context, String date, long usedMillis) {
        try {
            JSONObject history = usageHistory(context);
            // Whole minutes by integer division, so 89,999 ms stores 1; negative input stores 0.
            // Writing an existing date replaces its value.
            history.put(date, Math.max(0L, usedMillis / 60000L));
            // Keep only the most recent 7 dates.
            List<String> keys = new ArrayList<>();
            Iterator<String> it = history.keys();
            while (it.hasNext()) keys.add(it.next());
            // yyyy-MM-dd strings sort in date order, so index 0 is the oldest date.
            Collections.sort(keys);
            // With nine dates present, the two oldest are removed, leaving seven.
            while (keys.size() > 7) {
                history.remove(keys.remove(0));
            }
            get(context).edit().putString("usage_history", history.toString()).apply();
        } catch (Exception ignored) {
        }
    }
}
