/*
 * Counts viewing time on a chain of ticks, posted every five seconds on the main looper, for as
 * long as the TV stays bound. Each tick measures the elapsed time since the last one and handles a
 * change of day. While the screen is interactive and nothing blocks, it adds that time to the
 * daily, per-app and session totals, then asks LockActivity to show the first lock reason that
 * holds. Once a minute the tick builds a status body and hands it to a worker thread, which sends
 * the heartbeat and fetches messages. The results are posted back to the main looper, so rules,
 * family data and the message toast are applied on the same thread as the ticks.
 */
package com.welrovel.tv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Foreground service of a bound TV: counts viewing time per day and per app, runs sessions and
 * breaks, opens LockActivity when something blocks, and syncs status, rules, the family plan and
 * parent messages with the device API.
 */
public class MonitorService extends Service {

    /** One tick counts the time since the previous one and checks the locks. */
    private static final long TICK_MS = 5000;
    /**
     * Checked only inside tick, so syncs come on the first tick at least 60 s after the last one,
     * which is 12 ticks when the looper runs on time.
     */
    private static final long SYNC_MS = 60_000;
    private static final String CHANNEL = "monitor";

    /**
     * Ticks, applySync and the unbinding posted by the sync thread all run on the main thread, so
     * the fields below are only changed from there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final RemoteClient client = new RemoteClient();

    /** Guards against a second tick chain when start() is called while the service runs. */
    private boolean running = false;
    /**
     * Uses elapsedRealtime, so changing the wall clock neither adds time to nor takes time from
     * the counted viewing.
     */
    private long lastTick;
    private long lastSync;
    /** Reason of the last lock request sent, null while nothing blocks. */
    private String lastReason;
    /**
     * Kept between queries: when a query window holds no foreground event, the app found by an
     * earlier window stays in front.
     */
    private String frontApp;
    /**
     * Wall-clock start of the next usage-event window; each query moves it to the query's end, so
     * no event is read twice.
     */
    private long lastEventQuery;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            tick();
            // A tick that sets running to false ends the chain here, because nothing posts the
            // next tick.
            if (running) handler.postDelayed(this, TICK_MS);
        }
    };

    public static void start(Context context) {
        context.startForegroundService(new Intent(context, MonitorService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start only returns START_STICKY, so no second channel, notification or tick
        // chain is set up.
        if (!running) {
            running = true;
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "时间约定",
                    NotificationManager.IMPORTANCE_LOW));
            Notification notification = new Notification.Builder(this, CHANNEL)
                    .setSmallIcon(R.drawable.brand_mark)
                    .setContentTitle("时间约定")
                    .setContentText("正在守护今天的观看时间")
                    .setOngoing(true)
                    .build();
            // A service started by startForegroundService has to promote itself to the foreground
            // like this soon after it starts.
            startForeground(1, notification);
            lastTick = SystemClock.elapsedRealtime();
            // The first sync runs on the first tick.
            lastSync = lastTick - SYNC_MS;
            // The first event window reaches ten minutes back, so an app that was already in front
            // is known on the first tick.
            lastEventQuery = System.currentTimeMillis() - 10 * 60_000L;
            handler.postDelayed(tick, TICK_MS);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        // Drops the pending tick, so no tick runs after destroy even if running was still true.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void tick() {
        if (!Prefs.bound(this)) {
            running = false;
            stopSelf();
            return;
        }
        long now = SystemClock.elapsedRealtime();
        long elapsed = now - lastTick;
        lastTick = now;
        // A stored usage date that differs from today means the day has changed since the last
        // counted tick.
        if (!UsageTracker.today().equals(Prefs.usageDate(this))) {
            Prefs.resetFamilyDay(this);
            // Archives yesterday and zeroes the local counters.
            UsageTracker.usedMillis(this);
        }
        String app = foregroundApp();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // lockReason is checked before adding time, so a blocked tick counts nothing toward the
        // daily, per-app or session totals.
        if (pm.isInteractive() && lockReason(app) == null) {
            UsageTracker.add(this, elapsed);
            UsageTracker.addAppUsage(this, app, elapsed);
            countSession(elapsed);
        }
        // Computed again after the time is added, so the tick that uses up the last of the quota
        // locks at once instead of one tick later.
        String reason = lockReason(app);
        // Sent again only for a new reason, or when the child left the lock page for another app,
        // since every request drops a half-typed PIN.
        if (reason != null && (!reason.equals(lastReason) || app != null)) {
            Intent lock = new Intent(this, LockActivity.class);
            lock.putExtra("reason", reason);
            lock.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(lock);
        }
        // Becomes null once nothing blocks, so the next lock is sent even when its reason matches
        // the previous one.
        lastReason = reason;
        if (now - lastSync >= SYNC_MS) {
            lastSync = now;
            sync();
        }
    }

    /**
     * Counts time only in sessions mode with more than one session allowed. Example: with
     * 20-minute sessions, 1,198,000 ms used plus a 5,000 ms tick reaches 1,200,000, so the index
     * moves on, the 3 s overshoot is dropped, and a break starts if sessions are left.
     */
    private void countSession(long elapsed) {
        if (!UsageTracker.isSessions(this) || UsageTracker.sessionsAllowed(this) <= 1) return;
        long used = Prefs.sessionUsedMillis(this) + elapsed;
        // The multiplication is done in long, so a large minutes value cannot overflow int.
        if (used >= UsageTracker.minutesPerSession(this) * 60_000L) {
            Prefs.setSessionIndex(this, Prefs.sessionIndex(this) + 1);
            used = 0;
            if (UsageTracker.hasSessionsLeft(this)) {
                Prefs.setBreakUntil(this,
                        System.currentTimeMillis() + UsageTracker.breakMinutes(this) * 60_000L);
            }
        }
        Prefs.setSessionUsedMillis(this, used);
    }

    /** The first lock that holds, as LockActivity.renderLocked knows it, or null. */
    private String lockReason(String app) {
        // The first matching check wins, so a start or bedtime lock shows even when the quota is
        // also spent, and a per-app lock shows only when no lock of the whole TV holds.
        if (UsageTracker.beforeStart(this)) return "start";
        if (UsageTracker.inBedtime(this)) return "bedtime";
        if (UsageTracker.inBreak(this)) return "break";
        if (UsageTracker.exhausted(this)) {
            return UsageTracker.isSessions(this) && UsageTracker.sessionsAllowed(this) > 1
                    ? "session" : "total";
        }
        if (UsageTracker.appExhausted(this, app)) return "app:" + app;
        return null;
    }

    /** Package of the other app in front, from the usage events; null for this app or unknown. */
    private String foregroundApp() {
        // Without usage access, no app is known, so per-app counting and per-app locks get null.
        if (!UsageTracker.hasUsageAccess(this)) return null;
        UsageStatsManager usm = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        UsageEvents events = usm.queryEvents(lastEventQuery, now);
        lastEventQuery = now;
        UsageEvents.Event event = new UsageEvents.Event();
        while (events != null && events.hasNextEvent()) {
            events.getNextEvent(event);
            // The last foreground event in the window decides the result; events of other types
            // leave frontApp unchanged.
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                frontApp = event.getPackageName();
            }
        }
        // Returns null while this app, including its lock page, is in front, which lets tick tell
        // the lock page apart from another app.
        return getPackageName().equals(frontApp) ? null : frontApp;
    }

    /** Heartbeat body: today's figures and per-app usage of this TV. */
    static JSONObject status(Context context) throws Exception {
        JSONObject state = new JSONObject();
        // Seconds are truncated: 125,400 ms is sent as 125.
        state.put("usedSeconds", UsageTracker.usedMillis(context) / 1000);
        state.put("limitSeconds", UsageTracker.limitMillis(context) / 1000);
        state.put("platform", "android_tv");
        JSONArray appUsage = new JSONArray();
        // The stored per-app JSON maps each package to milliseconds; a value that is not a number
        // reads as 0 through optLong.
        JSONObject perApp = new JSONObject(Prefs.appUsageJson(context));
        for (Iterator<String> it = perApp.keys(); it.hasNext(); ) {
            String pkg = it.next();
            appUsage.put(new JSONObject().put("package", pkg)
                    .put("usedSeconds", perApp.optLong(pkg) / 1000));
        }
        JSONObject hb = new JSONObject();
        hb.put("date", UsageTracker.today());
        hb.put("state", state);
        hb.put("appUsage", appUsage);
        hb.put("apps", new JSONArray());
        hb.put("events", new JSONArray());
        hb.put("platform", "android_tv");
        hb.put("app_version", "0.1.15");
        hb.put("capabilities", new JSONArray().put("lock"));
        return hb;
    }

    /**
     * The body is built on the main thread and only the network calls run on the worker. If
     * building fails, this round is skipped, and the next try comes SYNC_MS later because lastSync
     * was already moved.
     */
    private void sync() {
        String token = Prefs.deviceToken(this);
        JSONObject hb;
        try {
            hb = status(this);
        } catch (Exception e) {
            return;
        }
        new Thread(() -> {
            try {
                // The heartbeat and the message fetch succeed or fail together: if either throws,
                // applySync is not posted and nothing from this round is applied.
                JSONObject res = client.heartbeat(token, hb);
                JSONArray messages = client.deviceMessages(token).optJSONArray("messages");
                handler.post(() -> applySync(res, messages));
            } catch (Exception e) {
                // Only an unauthorized reply unbinds and stops; other failures are ignored until
                // the next sync.
                if (MainActivity.isUnauthorized(e)) {
                    handler.post(() -> {
                        Prefs.clearBinding(this);
                        running = false;
                        stopSelf();
                    });
                }
            }
        }, "tp-sync").start();
    }

    private void applySync(JSONObject res, JSONArray messages) {
        // When parent_count is missing, the count falls back to 1 if claimed is true and to 0
        // otherwise.
        Prefs.setParentCount(this, res.optInt("parent_count", res.optBoolean("claimed") ? 1 : 0));
        UsageTracker.applyRules(this, res.optJSONObject("rules"));
        JSONObject family = res.optJSONObject("family");
        if (family != null) {
            UsageTracker.applyFamily(this, family);
        } else {
            // A reply without a family object clears the stored family data instead of keeping the
            // old plan.
            Prefs.clearFamily(this);
        }
        // When no message list came back, the stored messages stay as they were.
        if (messages == null) return;
        Prefs.setMessagesJson(this, messages.toString());
        // Newest first: the first parent entry with something to show is the newest.
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.optJSONObject(i);
            if (m == null || !"parent".equals(m.optString("sender"))) continue;
            boolean voice = "voice".equals(m.optString("kind"));
            String text = m.optString("text", "").trim();
            // A voice message counts even with empty text; a text message with blank text is
            // passed over for the next one.
            if (!voice && text.isEmpty()) continue;
            String id = m.optString("id");
            // Each message id is toasted at most once, and later syncs that see the same newest id
            // show nothing.
            if (!id.equals(Prefs.lastMessageId(this))) {
                Prefs.setLastMessageId(this, id);
                Toast.makeText(this, voice ? "家长发来一条语音" : "家长留言：" + text,
                        Toast.LENGTH_LONG).show();
            }
            // Returns after the first parent message that has something to show, so older messages
            // are never toasted.
            return;
        }
    }
}
