/*
 * Tracks a child's daily screen time and decides whether the device should be locked: by total
 * minutes, by counted sessions with breaks, by a start-of-play time, by bedtime, or by per-app
 * caps. All state lives in Prefs, and usedMillis rolls the stored counters over when the calendar
 * date changes. Most other reads go through usedMillis or effectiveUsedMillis. Limits are resolved
 * in priority order: the family mode (a per-device allocation JSON, a shared total, or shared
 * sessions), then a rules override tied to the current rules version, then base plus bonus
 * minutes. applyFamily and applyRules write server responses into Prefs, and the query methods
 * read them back on each call.
 */
package com.welrovel.tv;

import android.app.AppOpsManager;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Räknar användningstid per kalenderdag och avgör om barnets skärmtid är
 * slut. Gränsen kommer från familjeläget, en regelövertid eller den lokala
 * basgränsen + bonusminuter.
 */
public final class UsageTracker {

    /**
     * Static-only utility; the private constructor prevents instances.
     */
    private UsageTracker() {}

    /** Dagens datum som "åååå-MM-dd" (enhetens lokaltid). */
    public static String today() {
        // Locale.US keeps the digits ASCII, so the string compares equal to the stored usage date
        // whatever the device language. The date uses the default time zone, so the day rolls over
        // at device local midnight.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /** Har appen Usage Access — krävs för att räkna/blockera. */
    public static boolean hasUsageAccess(Context ctx) {
        // Any failure, including a missing service, is treated as no access rather than
        // propagated.
        try {
            AppOpsManager m = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
            // checkOpNoThrow returns a mode instead of throwing, and only MODE_ALLOWED counts, so
            // MODE_DEFAULT also reads as false here.
            int mode = m.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), ctx.getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return false;
        }
    }

    /** Dagens använda ms. Bytter till ny dag automatiskt (nollställer). */
    public static long usedMillis(Context ctx) {
        String today = today();
        // Every usage read passes through this check, so the first read after midnight resets the
        // counters even if nothing was added.
        if (!today.equals(Prefs.usageDate(ctx))) {
            // Arkivera gårdagens rad innan nollställning; appernas
            // skärmtid nollställs också.
            String yesterday = Prefs.usageDate(ctx);
            // When no date has been stored yet (empty string), nothing is archived; otherwise the
            // previous day's total is archived under its own date before being zeroed.
            if (!yesterday.isEmpty()) {
                Prefs.archiveUsage(ctx, yesterday, Prefs.usedMillis(ctx));
            }
            // The break end time is cleared along with the counters, so a break still running at
            // midnight does not carry into the new day.
            Prefs.setUsageDate(ctx, today);
            Prefs.setUsedMillis(ctx, 0L);
            Prefs.setAppUsageJson(ctx, "{}");
            // Sessioner återställs dagligen.
            Prefs.setSessionIndex(ctx, 0);
            Prefs.setSessionUsedMillis(ctx, 0L);
            Prefs.setBreakUntil(ctx, 0L);
            // Returns 0 directly, matching the value just written, rather than re-reading it.
            return 0L;
        }
        return Prefs.usedMillis(ctx);
    }

    /**
     * Adds elapsed foreground time to today's total and ignores zero or negative deltas. Reading
     * via usedMillis first means a delta arriving just after midnight counts toward the new day;
     * for example, 30000 ms at 00:00:10 leaves a total of 30000.
     */
    public static void add(Context ctx, long ms) {
        if (ms <= 0) return;
        Prefs.setUsedMillis(ctx, usedMillis(ctx) + ms);
    }

    /** Dagens gräns i minuter (TOTAL-läget). */
    public static int limitMinutes(Context ctx) {
        // With sessions mode and at most one session, that single session is the whole day's
        // budget, so its length becomes the daily limit; for example, one 45-minute session gives
        // a limit of 45.
        if (isSessions(ctx) && sessionsAllowed(ctx) <= 1) {
            return minutesPerSession(ctx);
        }
        // Per-device tilldelar skärmtid direkt.
        if (isPerDevice(ctx)) {
            // A zero or missing allocation for today's day type falls through to the other
            // sources.
            int alloc = allocationMinutes(ctx);
            if (alloc > 0) return alloc;
        }
        if (isSharedTotal(ctx) && Prefs.familyLimitMillis(ctx) > 0) {
            // The family limit is stored in ms, and integer division truncates, so 5,430,000 ms
            // becomes 90 minutes.
            return (int) (Prefs.familyLimitMillis(ctx) / 60_000L);
        }
        // Övertid gäller endast om den hör till den aktuella regelversionen.
        int override = Prefs.overrideLimitMinutes(ctx);
        // An override applies only when it is tagged with the rules version last applied;
        // otherwise it is ignored here. Bonus minutes are added only to the base limit, not to an
        // override.
        if (override > 0 && Prefs.overrideVersion(ctx) == Prefs.lastRulesVersion(ctx)) return override;
        return Prefs.baseLimitMinutes(ctx) + Prefs.bonusMinutes(ctx);
    }

    public static long limitMillis(Context ctx) {
        // Long multiplication keeps large minute values from overflowing int.
        return limitMinutes(ctx) * 60_000L;
    }

    /** Summan som räknas MOT barnets gräns. I shared_total-läge är det
     *  familjens gemensamma summa plus denna enhets egna tillväxt sedan
     *  baslinjen. */
    public static long effectiveUsedMillis(Context ctx) {
        if (isSharedTotal(ctx)) {
            // The baseline is the local usage captured with the family snapshot, so only usage
            // since then is added on top of the server's family total. Example: family 3,600,000,
            // baseline 600,000 and local 900,000 give 3,900,000. Negative growth, such as after
            // the midnight reset, is clamped to 0.
            long localGrowth = usedMillis(ctx) - Prefs.familyBaseLocalUsed(ctx);
            if (localGrowth < 0) localGrowth = 0;
            return Prefs.familyUsedMillis(ctx) + localGrowth;
        }
        return usedMillis(ctx);
    }

    /** Kvarvarande tid i millisekunder. */
    public static long remainingMillis(Context ctx) {
        long left = limitMillis(ctx) - effectiveUsedMillis(ctx);
        // Clamped so callers never see negative remaining time.
        return Math.max(0L, left);
    }

    /** Är skärmtiden slut? Respekterar avstängd tvång och undantagsdagar. */
    public static boolean exhausted(Context ctx) {
        // Enforcement being off, or an exempt day, short-circuits before any limit is computed.
        if (!Prefs.enforceEnabled(ctx)) return false;
        if (Prefs.exemptToday(ctx)) return false;
        if (isSessions(ctx)) {
            // Med högst en session räknas den kvarvarande tiden.
            if (sessionsAllowed(ctx) <= 1) return remainingMillis(ctx) <= 0;
            // With several sessions, time used is not checked here; the day ends only when the
            // used count reaches the allowance, for example 2 used of 2 allowed.
            return effectiveSessionsUsed(ctx) >= sessionsAllowed(ctx);
        }
        return remainingMillis(ctx) <= 0;
    }

    /* ---- Per-enhet-allokering ---- */

    /** Aktiv allokering, eller null. */
    private static org.json.JSONObject allocation(Context ctx) {
        // An empty or unparsable allocation both mean no allocation, and callers then fall back to
        // local settings.
        String s = Prefs.familyAllocation(ctx);
        if (s == null || s.isEmpty()) return null;
        try { return new org.json.JSONObject(s); } catch (Exception e) { return null; }
    }

    /* ---- Sessionsläge ---- */

    public static boolean isSessions(Context ctx) {
        // In per-device mode the allocation's limitMode wins when it is exactly SESSIONS or TOTAL.
        // Any other value, or no allocation, falls back to the locally stored mode.
        if (isPerDevice(ctx)) {
            org.json.JSONObject a = allocation(ctx);
            String lm = a != null ? a.optString("limitMode", "") : "";
            if ("SESSIONS".equals(lm)) return true;
            if ("TOTAL".equals(lm)) return false;
        }
        return "SESSIONS".equals(Prefs.limitMode(ctx));
    }

    public static boolean isSharedTotal(Context ctx) {
        // Mode strings are compared exactly; applyFamily defaults a missing mode to "equal", which
        // matches none of these three checks.
        return "shared_total".equals(Prefs.familyMode(ctx));
    }
    public static boolean isSharedSessions(Context ctx) {
        return "shared_sessions".equals(Prefs.familyMode(ctx));
    }
    /** Per-enhet-tilldelning. */
    public static boolean isPerDevice(Context ctx) {
        return "per_device".equals(Prefs.familyMode(ctx));
    }

    /** Använda sessioner: i shared_sessions-läge familjens antal plus
     *  denna enhets sessionsindex som vuxit sedan baslinjen. */
    public static int effectiveSessionsUsed(Context ctx) {
        if (isSharedSessions(ctx)) {
            // Uses the same baseline scheme as effectiveUsedMillis, with the session index
            // captured alongside the family snapshot; growth below zero is clamped.
            int localGrowth = Prefs.sessionIndex(ctx)
                    - Prefs.familyBaseLocalSessions(ctx);
            if (localGrowth < 0) localGrowth = 0;
            return Prefs.familySessionsUsed(ctx) + localGrowth;
        }
        return Prefs.sessionIndex(ctx);
    }

    public static int sessionsAllowed(Context ctx) {
        // Sources are tried in order: the shared family total, then the per-device allocation for
        // today's day type, then the local sessionsPerDay. A zero at a higher level falls through
        // to the next.
        if (isSharedSessions(ctx) && Prefs.familySessionsTotal(ctx) > 0) {
            return Prefs.familySessionsTotal(ctx);
        }
        if (isPerDevice(ctx)) {
            int alloc = allocationSessions(ctx);
            if (alloc > 0) return alloc;
        }
        return Prefs.sessionsPerDay(ctx);
    }

    public static boolean hasSessionsLeft(Context ctx) {
        // Uses the same effective count as exhausted, so both agree in shared_sessions mode.
        return effectiveSessionsUsed(ctx) < sessionsAllowed(ctx);
    }

    public static boolean inBreak(Context ctx) {
        // Pauser finns bara i sessionsläget med fler än en session.
        if (!isSessions(ctx) || sessionsAllowed(ctx) <= 1) return false;
        // breakUntil is an absolute wall-clock time in ms, and the 0 written at day rollover is
        // always in the past.
        return Prefs.breakUntil(ctx) > System.currentTimeMillis();
    }

    /** Kvarvarande tid i aktuell session; med högst en session gäller
     *  dagens kvarvarande tid. */
    public static long sessionRemainingMillis(Context ctx) {
        // Mirrors limitMinutes: a single session is bounded by the day's remaining time rather
        // than by a per-session cap.
        if (isSessions(ctx) && sessionsAllowed(ctx) <= 1) return remainingMillis(ctx);
        long cap = minutesPerSession(ctx) * 60_000L;
        // Example: with 30-minute sessions and 1,200,000 ms used this session, 600,000 ms remain.
        return Math.max(0L, cap - Prefs.sessionUsedMillis(ctx));
    }

    public static long breakRemainingMillis(Context ctx) {
        // Unlike inBreak, this does not check the mode, so it reports any future breakUntil.
        return Math.max(0L, Prefs.breakUntil(ctx) - System.currentTimeMillis());
    }

    public static int remainingSessions(Context ctx) {
        return Math.max(0, sessionsAllowed(ctx) - effectiveSessionsUsed(ctx));
    }

    /** Dagens minuter från tilldelningen (vardag/helg), annars 0. */
    private static int allocationMinutes(Context ctx) {
        org.json.JSONObject a = allocation(ctx);
        if (a == null) return 0;
        // Saturday and Sunday count as weekend; the day of week comes from the default calendar
        // and time zone.
        int dow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        boolean wknd = dow == Calendar.SATURDAY || dow == Calendar.SUNDAY;
        return a.optInt(wknd ? "weekendMinutes" : "weekdayMinutes", 0);
    }

    private static int allocationSessions(Context ctx) {
        org.json.JSONObject a = allocation(ctx);
        if (a == null) return 0;
        int dow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        boolean wknd = dow == Calendar.SATURDAY || dow == Calendar.SUNDAY;
        // The weekend count falls back to the weekday key when no weekend-specific value is
        // present, and 0 means the allocation gives none.
        return wknd ? a.optInt("weekendSessionsPerDay", a.optInt("sessionsPerDay", 0))
                    : a.optInt("sessionsPerDay", 0);
    }

    /** Dagstypens sessionslängd. Prio: allocation → manuell. */
    public static int minutesPerSession(Context ctx) {
        if (isPerDevice(ctx)) {
            org.json.JSONObject a = allocation(ctx);
            if (a != null) {
                int dow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                boolean wknd = dow == Calendar.SATURDAY || dow == Calendar.SUNDAY;
                // Uses the same weekend fallback as allocationSessions; a non-positive result
                // falls back to the local setting.
                int m = wknd ? a.optInt("weekendMinutesPerSession",
                        a.optInt("minutesPerSession", 0)) : a.optInt("minutesPerSession", 0);
                if (m > 0) return m;
            }
        }
        return Prefs.minutesPerSession(ctx);
    }

    /** Tillämpa en familjestatus-respons. */
    public static void applyFamily(Context ctx, org.json.JSONObject f) {
        if (f == null) return;
        String mode = f.optString("mode", "equal");
        // Server seconds become ms. The current local usage and session index are stored as
        // baselines for effectiveUsedMillis and effectiveSessionsUsed. Calling usedMillis here
        // applies any pending day rollover before the baseline is taken.
        Prefs.setFamilySnapshot(ctx, mode,
                f.optLong("limit_seconds", 0) * 1000L,
                f.optLong("used_seconds", 0) * 1000L,
                f.optInt("sessions_total", 0),
                f.optInt("sessions_used", 0),
                usedMillis(ctx), Prefs.sessionIndex(ctx));
        // Dagstypens allokering.
        org.json.JSONObject alloc = f.optJSONObject("allocation");
        // An absent allocation stores an empty string, which allocation() reads as none, so
        // switching away from per_device clears it.
        Prefs.setFamilyAllocation(ctx, alloc != null ? alloc.toString() : "");
        // Per-device: bedtime och app-gränser lyfts hit.
        if ("per_device".equals(mode) && alloc != null) {
            // Each bedtime field falls back to the current local value when the allocation omits
            // it; app limits are replaced only when the allocation carries them.
            Prefs.setBedtime(ctx,
                    alloc.optBoolean("bedtimeEnabled", Prefs.bedtimeEnabled(ctx)),
                    alloc.optInt("bedtimeStartMinutes", Prefs.bedtimeStart(ctx)),
                    alloc.optInt("bedtimeEndMinutes", Prefs.bedtimeEnd(ctx)));
            org.json.JSONObject appLimits = alloc.optJSONObject("appLimits");
            if (appLimits != null) Prefs.setAppLimitsJson(ctx, appLimits.toString());
        }
        // Familjens paus förlänger bara, förkortar aldrig den lokala.
        if ("shared_sessions".equals(mode)) {
            // The family break time arrives in seconds. It only extends the local break, so a
            // later local break end is kept.
            long familyBreakUntil = f.optLong("break_until", 0) * 1000L;
            if (familyBreakUntil > Prefs.breakUntil(ctx)) {
                Prefs.setBreakUntil(ctx, familyBreakUntil);
            }
        }
    }

    /** Tillämpa en regelversion: basgräns, app-gränser, bedtime,
     *  sessioner och uppstartstid. */
    public static void applyRules(Context ctx, org.json.JSONObject ruleSet) {
        if (ruleSet == null) return;
        org.json.JSONObject cfg = ruleSet.optJSONObject("config");
        if (cfg == null) return;
        java.util.Calendar cal = java.util.Calendar.getInstance();
        int dow = cal.get(java.util.Calendar.DAY_OF_WEEK);
        boolean weekend = dow == java.util.Calendar.SATURDAY || dow == java.util.Calendar.SUNDAY;
        // camelCase keys take precedence, with snake_case as the fallback and 0 when neither
        // exists. Only today's day-type limit is chosen, so the base limit reflects the day on
        // which the rules were applied.
        int wl = cfg.optInt("weekdayLimitMinutes", cfg.optInt("weekday_limit_minutes", 0));
        int wel = cfg.optInt("weekendLimitMinutes", cfg.optInt("weekend_limit_minutes", 0));
        int chosen = weekend ? wel : wl;
        int newVersion = ruleSet.optInt("version", 0);
        // Local choices carry the rules version they were made under, so resent rules of that
        // version keep them and a new version replaces them.
        Prefs.setLastRulesVersion(ctx, newVersion);
        // En övertid som hör till samma version behålls; annars
        // rensas den och basgränsen uppdateras.
        if (Prefs.overrideLimitMinutes(ctx) <= 0
                || Prefs.overrideVersion(ctx) != newVersion) {
            // A zero chosen limit keeps the previous base limit rather than writing 0.
            Prefs.clearOverride(ctx);
            if (chosen > 0) Prefs.setBaseLimitMinutes(ctx, chosen);
        }
        org.json.JSONObject cfgLimits = cfg.optJSONObject("appLimits");
        if (cfgLimits == null) cfgLimits = cfg.optJSONObject("app_limits");
        // App limits are always replaced, with an empty object when the config has none, so
        // removed caps disappear.
        Prefs.setAppLimitsJson(ctx, cfgLimits != null ? cfgLimits.toString() : "{}");
        // Missing start and end values default to 21:30 (1290) and 07:00 (420), not to the current
        // local values.
        Prefs.setBedtime(ctx,
                cfg.optBoolean("bedtimeEnabled", Prefs.bedtimeEnabled(ctx)),
                cfg.optInt("bedtimeStartMinutes", 21 * 60 + 30),
                cfg.optInt("bedtimeEndMinutes", 7 * 60));
        // Mode/sessioner: ett lokalt val för samma version vinner.
        if (Prefs.modeOverrideVersion(ctx) != newVersion) {
            // Mode and session settings are left alone when a local mode choice was made under
            // this same rules version. Defaults are TOTAL mode, 2 sessions of 30 minutes and
            // 10-minute breaks.
            Prefs.setLimitMode(ctx, cfg.optString("limitMode",
                    cfg.optString("limit_mode", "TOTAL")));
            Prefs.setSessionConfig(ctx,
                    cfg.optInt("sessionsPerDay", cfg.optInt("sessions_per_day", 2)),
                    cfg.optInt("minutesPerSession", cfg.optInt("minutes_per_session", 30)),
                    cfg.optInt("breakMinutes", cfg.optInt("break_minutes", 10)));
        }
        // Start-of-play defaults to off, at 08:00 (480 minutes).
        Prefs.setPlayStartEnabled(ctx, cfg.optBoolean("playStartEnabled",
                cfg.optBoolean("play_start_enabled", false)));
        Prefs.setPlayStartMinutes(ctx, cfg.optInt("playStartMinutes",
                cfg.optInt("play_start_minutes", 8 * 60)));
    }

    /** Pauslängd i minuter; per-device-allokeringen begränsas till 0–120. */
    public static int breakMinutes(Context ctx) {
        if (isPerDevice(ctx)) {
            org.json.JSONObject a = allocation(ctx);
            if (a != null && a.has("breakMinutes")) {
                // Only the allocation value is clamped, so 200 becomes 120 and -5 becomes 0; the
                // local value is returned as stored.
                return Math.max(0, Math.min(120, a.optInt("breakMinutes", Prefs.breakMinutes(ctx))));
            }
        }
        return Prefs.breakMinutes(ctx);
    }

    /** Uppstartstiden: allokeringen har företräde i per-device-läget. */
    public static boolean playStartEnabled(Context ctx) {
        if (isPerDevice(ctx)) {
            org.json.JSONObject a = allocation(ctx);
            if (a != null && a.has("playStartEnabled")) {
                // The has() check means an allocation without this key defers to the local
                // setting.
                return a.optBoolean("playStartEnabled", Prefs.playStartEnabled(ctx));
            }
        }
        return Prefs.playStartEnabled(ctx);
    }

    public static int playStartMinutes(Context ctx) {
        int m = Prefs.playStartMinutes(ctx);
        if (isPerDevice(ctx)) {
            org.json.JSONObject a = allocation(ctx);
            if (a != null && a.has("playStartMinutes")) {
                m = a.optInt("playStartMinutes", m);
            }
        }
        // The result is clamped to a minute of the day, 0–1439, whichever source it came from.
        return Math.max(0, Math.min(1439, m));
    }

    /** Är det innan dagens uppstartstid? Då ska allt vara låst. */
    public static boolean beforeStart(Context ctx) {
        if (!Prefs.enforceEnabled(ctx)) return false;
        if (Prefs.exemptToday(ctx)) return false;
        if (!playStartEnabled(ctx)) return false;
        int startMinute = playStartMinutes(ctx);
        // A start of 0 (midnight) means no gate, since no minute of the day is earlier.
        if (startMinute <= 0) return false;
        java.util.Calendar cal = java.util.Calendar.getInstance();
        // Minutes since local midnight; with a start of 480, 07:45 gives 465, so the check returns
        // true.
        int now = cal.get(java.util.Calendar.HOUR_OF_DAY) * 60
                + cal.get(java.util.Calendar.MINUTE);
        return now < startMinute;
    }

    /** Är det mitt i nattens läggtid? Stöder läggning över midnatt
     *  (t.ex. 21.30 → 07.00). start == end betyder avstängd.
     *  Per-device får bedtime via allokeringen. */
    public static boolean inBedtime(Context ctx) {
        if (!Prefs.enforceEnabled(ctx)) return false;
        if (Prefs.exemptToday(ctx)) return false;
        boolean enabled = Prefs.bedtimeEnabled(ctx);
        int startMin = Prefs.bedtimeStart(ctx);
        int endMin = Prefs.bedtimeEnd(ctx);
        // Each allocation field overrides only its own local value.
        if (isPerDevice(ctx)) {
            org.json.JSONObject a = allocation(ctx);
            if (a != null) {
                enabled = a.optBoolean("bedtimeEnabled", enabled);
                startMin = a.optInt("bedtimeStartMinutes", startMin);
                endMin = a.optInt("bedtimeEndMinutes", endMin);
            }
        }
        if (!enabled) return false;
        if (startMin == endMin) return false;
        java.util.Calendar cal = java.util.Calendar.getInstance();
        int now = cal.get(java.util.Calendar.HOUR_OF_DAY) * 60 + cal.get(java.util.Calendar.MINUTE);
        // Example: 21:30–07:00 gives start 1290 and end 420, so the overnight branch applies. At
        // 23:00 (1380) now ≥ start holds, and at 06:59 (419) now < end holds.
        if (startMin < endMin) {
            // Samma dygn (t.ex. eftermiddag→kväll).
            return now >= startMin && now < endMin;
        }
        // Över midnatt (t.ex. 21.30 → 07.00).
        return now >= startMin || now < endMin;
    }

    /** "21:30" — klockslag som minuter sedan midnatt. */
    public static String formatMinutes(int minutes) {
        // The double modulo normalizes negative values and values past a day, so -30 becomes 1410
        // ("23:30") and 1500 becomes "01:00".
        int m = ((minutes % 1440) + 1440) % 1440;
        return String.format(Locale.US, "%02d:%02d", m / 60, m % 60);
    }

    /* ---- Appars egna skärmtids-tak ---- */

    /** {"com.roblox.client":420, ...} dagens ms per app, återställs vid dagsbyte. */
    private static org.json.JSONObject appUsage(Context ctx) {
        // Unparsable stored JSON yields an empty object, so every app reads as 0 ms.
        try { return new org.json.JSONObject(Prefs.appUsageJson(ctx)); }
        catch (Exception e) { return new org.json.JSONObject(); }
    }

    public static long appUsedMillis(Context ctx, String pkg) {
        return appUsage(ctx).optLong(pkg, 0L);
    }

    /** Lägg till förgrundstid för en app. */
    public static void addAppUsage(Context ctx, String pkg, long ms) {
        // Read-modify-write on the stored JSON; if put throws, the stored usage is left unchanged.
        if (pkg == null || pkg.isEmpty() || ms <= 0) return;
        org.json.JSONObject u = appUsage(ctx);
        try {
            u.put(pkg, Math.max(0L, u.optLong(pkg, 0L) + ms));
            Prefs.setAppUsageJson(ctx, u.toString());
        } catch (Exception ignored) {}
    }

    /** {"com.roblox.client":90,...} egna tak i minuter. */
    public static org.json.JSONObject appLimits(Context ctx) {
        // Caps are minutes keyed by package name, and a parse failure means no caps.
        try { return new org.json.JSONObject(Prefs.appLimitsJson(ctx)); }
        catch (Exception e) { return new org.json.JSONObject(); }
    }

    /** Ska appen blockeras? Respekterar avstängd tvång och undantagsdagar. */
    public static boolean appExhausted(Context ctx, String pkg) {
        if (!Prefs.enforceEnabled(ctx)) return false;
        if (pkg == null || pkg.isEmpty()) return false;
        if (Prefs.exemptToday(ctx)) return false;
        // A missing or non-positive cap means the app is never blocked; for example, a cap of 90
        // blocks once usage reaches 5,400,000 ms.
        int limitMin = appLimits(ctx).optInt(pkg, 0);
        if (limitMin <= 0) return false;
        return appUsedMillis(ctx, pkg) >= limitMin * 60_000L;
    }

    /** Första appen vars tak är nått idag, annars null. */
    public static String firstExhaustedApp(Context ctx) {
        org.json.JSONObject used = appUsage(ctx);
        org.json.JSONObject lim = appLimits(ctx);
        // Keys are checked in JSONObject's iteration order and the first match wins. This method
        // does not consult enforcement or exemptions.
        java.util.Iterator<String> it = lim.keys();
        while (it.hasNext()) {
            String pkg = it.next();
            int limitMin = lim.optInt(pkg, 0);
            if (limitMin > 0 && used.optLong(pkg, 0L) >= limitMin * 60_000L) return pkg;
        }
        return null;
    }
}
