/*
 * Shows a full-screen lock page while TV use is blocked, with its message chosen by the "reason"
 * extra, and lets a parent unlock it with a PIN to reach a menu that adds minutes or exempts
 * today. Three states (lock page, PIN keypad, parent menu) share one content container, and every
 * change of state sets the state field and then calls render to rebuild the views. Remote keys and
 * on-screen buttons feed the same handlers. One main-thread Handler runs two timers. One is a 30 s
 * poll that closes the page once no UsageTracker limit still applies. The other is a 60 s sleep
 * that calls lockNow when the device-admin receiver is active. onDestroy cancels both.
 */
package com.welrovel.tv;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class LockActivity extends Activity {

    /**
     * The lock page shown first is LOCKED, PIN is the keypad and MENU holds the parent actions;
     * render picks which page to build from this value.
     */
    private enum State { LOCKED, PIN, MENU }
    /**
     * Caps how many digits are accepted and how many dots are drawn, so only a stored PIN of at
     * most six characters can ever be matched.
     */
    private static final int PIN_LENGTH = 6;

    /**
     * The values read are "start", "bedtime", "session", "break" and "app:" plus a package name;
     * any other value gets the daily-total text.
     */
    private String reason = "total";
    private State state = State.LOCKED;
    private final StringBuilder pinInput = new StringBuilder();
    private TextView pinDots;
    private TextView hintView;
    private LinearLayout content;
    /**
     * Bound to the main looper so both runnables run on the UI thread and may touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * It does nothing if the page has left LOCKED before the delay ran out, and it locks only when
     * TvDeviceAdminReceiver is an active admin. Errors are swallowed, so a failed lock just leaves
     * the page showing.
     */
    private final Runnable autoSleep = () -> {
        if (state != State.LOCKED) return;
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
            ComponentName admin = new ComponentName(this, TvDeviceAdminReceiver.class);
            if (dpm != null && dpm.isAdminActive(admin)) {
                dpm.lockNow();
            }
        } catch (Exception ignored) {}
    };
    // PIN 锁定状态（进程内保持）
    private int failedAttempts = 0;
    /**
     * Wall-clock time in ms until PIN entry is allowed again; 0 means no lockout. Both fields live
     * on this instance, so a newly created activity starts with a clean count.
     */
    private long lockedUntil = 0;

    /**
     * Maps remote keys onto the same actions as the on-screen buttons. Handled keys return true so
     * they go no further, and all others fall through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (state == State.LOCKED) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER) {
                openPin();
                return true;
            }
        } else if (state == State.PIN && pinDots != null) {
            // Digit key codes are consecutive, so KEYCODE_7 minus KEYCODE_0 gives 7 and passes
            // "7", the same label the on-screen key sends.
            if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                onPinKey(String.valueOf(keyCode - KeyEvent.KEYCODE_0), hintView);
                return true;
            }
            // DEL empties the whole entry, the same as the on-screen clear key, rather than
            // removing one digit.
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                onPinKey("清除", hintView);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER) {
                onPinKey("确定", hintView);
                return true;
            }
        } else if (state == State.MENU) {
            // Keys 1 to 4 match the four menu buttons in their order on screen.
            if (keyCode == KeyEvent.KEYCODE_1) { addTime(10); return true; }
            if (keyCode == KeyEvent.KEYCODE_2) { addTime(30); return true; }
            if (keyCode == KeyEvent.KEYCODE_3) { exemptToday(); return true; }
            if (keyCode == KeyEvent.KEYCODE_4
                    || keyCode == KeyEvent.KEYCODE_BACK) {
                state = State.LOCKED;
                render();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void openPin() {
        // Cancels the pending sleep so the device does not lock while a parent is typing.
        handler.removeCallbacks(autoSleep);
        state = State.PIN;
        pinInput.setLength(0);
        render();
    }

    /**
     * Saves the bonus and closes the page; this class does no re-check of limits after closing.
     */
    private void addTime(int minutes) {
        Prefs.addBonusMinutes(this, minutes);
        Toast.makeText(this, "已加 " + minutes + " 分钟", Toast.LENGTH_SHORT).show();
        finish();
    }

    private void exemptToday() {
        Prefs.setExemptToday(this);
        Toast.makeText(this, "今天不再限制", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra falls back to the daily-total message.
        reason = getIntent().getStringExtra("reason");
        if (reason == null) reason = "total";

        // 纵向排列的容器，支持长内容滚动（PIN 页）
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(dp(64), dp(40), dp(64), dp(40));
        content.setBackgroundColor(Color.parseColor("#FFF7FA"));

        ScrollView scroll = new ScrollView(this);
        // fillViewport stretches the container to the screen, so short pages stay centred while
        // long ones scroll.
        scroll.setFillViewport(true);
        scroll.addView(content);
        setContentView(scroll);

        render();

        // 每 30 秒检查限制是否已解除，解除则自动关闭
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                boolean blocking = UsageTracker.beforeStart(LockActivity.this)
                        || UsageTracker.inBedtime(LockActivity.this)
                        || UsageTracker.inBreak(LockActivity.this)
                        || UsageTracker.exhausted(LockActivity.this)
                        || UsageTracker.firstExhaustedApp(LockActivity.this) != null;
                if (!blocking && state != State.PIN) {
                    finish();
                } else {
                    handler.postDelayed(this, 30_000);
                }
            }
        }, 30_000);
    }

    @Override
    protected void onDestroy() {
        // Drops the pending sleep and the 30 s check, so neither outlives the lock page.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * A reused instance takes the new reason and returns to the lock page, dropping any half-typed
     * PIN. The failed-attempt count and the lockout time carry over.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        reason = intent.getStringExtra("reason");
        if (reason == null) reason = "total";
        state = State.LOCKED;
        pinInput.setLength(0);
        render();
    }

    /**
     * super is never called, so back never leaves the activity. From the keypad or the menu it
     * only returns to the lock page.
     */
    @Override
    public void onBackPressed() {
        if (state != State.LOCKED) {
            state = State.LOCKED;
            pinInput.setLength(0);
            render();
        }
        // 锁屏状态下吞掉返回键，不退出
    }

    private void render() {
        // Every render starts from an empty container, so each page builds all of its own views.
        content.removeAllViews();
        switch (state) {
            case PIN:  renderPin();    break;
            case MENU: renderMenu();   break;
            default:   renderLocked(); break;
        }
    }

    // 锁屏页（插图 + 提示 + 解锁按钮）
    private void renderLocked() {
        boolean isStart = "start".equals(reason);
        boolean isBedtime = "bedtime".equals(reason);
        boolean isSession = "session".equals(reason);
        boolean isBreak = "break".equals(reason);
        // For "app:com.example.player", substring(4) gives "com.example.player", which is then
        // looked up for a display label.
        boolean isApp = reason.startsWith("app:");
        String appName = isApp ? appLabel(reason.substring(4)) : "";

        ImageView illustration = new ImageView(this);
        illustration.setImageResource(isBedtime ? R.drawable.tp_kids_sleep_bunny
                : R.drawable.tp_kids_lock_hero);
        illustration.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams illParams = new LinearLayout.LayoutParams(dp(320), dp(240));
        illParams.bottomMargin = dp(8);
        illustration.setLayoutParams(illParams);
        content.addView(illustration);

        TextView title = new TextView(this);
        // The branches run in the same order as the flags above, and "total" or any unknown reason
        // gets the last one.
        if (isStart) {
            title.setText("还没到可以玩的时间");
        } else if (isBedtime) {
            title.setText("现在是睡觉时间");
        } else if (isSession) {
            title.setText("今天的次数用完啦");
        } else if (isBreak) {
            title.setText("先休息一下");
        } else if (isApp) {
            title.setText(appName + " 今天玩够啦");
        } else {
            title.setText("今天的时间用完啦");
        }
        title.setTextSize(40);
        title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        title.setTextColor(Color.parseColor("#3A2E35"));
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(16), 0, dp(12));
        content.addView(title);

        TextView sub = new TextView(this);
        if (isStart) {
            sub.setText("每天 " + UsageTracker.formatMinutes(UsageTracker.playStartMinutes(this))
                    + " 后才能开始使用\n到点后自动恢复");
        } else if (isBedtime) {
            sub.setText("电视也休息了\n21:30 – 07:00\n到点后自动恢复");
        } else if (isSession) {
            sub.setText("每天 " + UsageTracker.sessionsAllowed(this) + " 次，每次 "
                    + UsageTracker.minutesPerSession(this) + " 分钟\n明天 0:00 恢复");
        } else if (isBreak) {
            // Remaining break time is cut to whole minutes with a floor of 1, so 90 s shows 1 and
            // 30 s also shows 1, never 0.
            sub.setText("休息 " + Math.max(1L, UsageTracker.breakRemainingMillis(this)/60_000)
                    + " 分钟后可以继续\n每次 " + UsageTracker.minutesPerSession(this)
                    + " 分钟，今天还剩 " + UsageTracker.remainingSessions(this) + " 次");
        } else {
            // Used time is cut to whole minutes, so 59 s of use shows as 0.
            long used = UsageTracker.effectiveUsedMillis(this) / 60_000;
            sub.setText("今日已看 " + used + " 分钟 · 额度 " + UsageTracker.limitMinutes(this)
                    + " 分钟\n明天 0:00 恢复，还有 " + untilMidnight());
        }
        sub.setTextSize(20);
        sub.setTextColor(Color.parseColor("#6B5A63"));
        sub.setGravity(Gravity.CENTER);
        sub.setLineSpacing(dp(6), 1f);
        content.addView(sub);

        Button unlock = makeButton("家长解锁", R.drawable.btn_primary, "#FFFFFF", 260, 60, 20);
        unlock.setOnClickListener(v -> openPin());
        LinearLayout.LayoutParams uParams = new LinearLayout.LayoutParams(dp(260), dp(60));
        uParams.topMargin = dp(32);
        unlock.setLayoutParams(uParams);
        content.addView(unlock);

        // 60 秒后仍停留在锁屏页则让设备休眠
        handler.removeCallbacks(autoSleep);
        handler.postDelayed(autoSleep, 60_000);
    }

    // PIN 输入页（屏幕数字键盘）
    private void renderPin() {
        TextView t = new TextView(this);
        t.setText("输入家长密码");
        t.setTextSize(32);
        t.setTextColor(Color.parseColor("#3A2E35"));
        t.setGravity(Gravity.CENTER);
        content.addView(t);

        // A fresh view replaces the field on each keypad render, so updateDots always draws into
        // the keypad now on screen.
        pinDots = new TextView(this);
        pinDots.setTextSize(40);
        pinDots.setLetterSpacing(0.4f);
        pinDots.setTextColor(Color.parseColor("#D25C7C"));
        pinDots.setGravity(Gravity.CENTER);
        pinDots.setPadding(0, dp(20), 0, dp(20));
        content.addView(pinDots);
        updateDots();

        TextView hint = new TextView(this);
        hint.setTextColor(Color.parseColor("#9A8A92"));
        hint.setTextSize(16);
        hint.setGravity(Gravity.CENTER);
        content.addView(hint);
        // Kept in a field so remote-key input reports messages into the same hint line as the
        // buttons.
        hintView = hint;

        // 数字键盘 3×4
        GridLayout kb = new GridLayout(this);
        kb.setColumnCount(3);
        kb.setRowCount(4);
        kb.setAlignmentMode(GridLayout.ALIGN_BOUNDS);

        // Filled row by row across three columns: 1–9 in three rows, then clear, 0 and confirm on
        // the last row.
        String[] keys = {"1","2","3","4","5","6","7","8","9","清除","0","确定"};
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            Button b = "确定".equals(key)
                    ? makeButton(key, R.drawable.btn_primary, "#FFFFFF", 120, 62, 20)
                    : makeButton(key, R.drawable.btn_key, "#3A2E35", 120, 62, 22);
            GridLayout.LayoutParams p = new GridLayout.LayoutParams();
            p.width = dp(120); p.height = dp(62);
            p.setMargins(dp(8), dp(8), dp(8), dp(8));
            b.setLayoutParams(p);
            b.setOnClickListener(v -> onPinKey(key, hint));
            kb.addView(b);
        }
        LinearLayout.LayoutParams kbp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        kbp.topMargin = dp(16);
        kb.setLayoutParams(kbp);
        content.addView(kb);

        Button back = makeButton("返回", R.drawable.btn_secondary, "#3A2E35", 160, 50, 17);
        back.setOnClickListener(v -> { state = State.LOCKED; pinInput.setLength(0); render(); });
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(dp(160), dp(50));
        bp.topMargin = dp(14);
        back.setLayoutParams(bp);
        content.addView(back);
    }

    private void onPinKey(String key, TextView hint) {
        long now = System.currentTimeMillis();
        // The lockout is checked before anything else, so every key, clear included, is ignored
        // until it ends. The seconds shown are cut down, for example 59.8 s left shows 59.
        if (now < lockedUntil) {
            hint.setText("尝试次数过多，请 " + ((lockedUntil - now) / 1000) + " 秒后再试");
            return;
        }
        if ("清除".equals(key)) {
            pinInput.setLength(0); updateDots(); return;
        }
        if ("确定".equals(key)) {
            // An empty confirm is ignored and does not count as a failed attempt.
            if (pinInput.length() == 0) return;
            String input = pinInput.toString();
            if (input.equals(Prefs.pin(this))) {
                failedAttempts = 0;
                state = State.MENU;
                render();
            } else {
                failedAttempts++;
                pinInput.setLength(0); updateDots();
                // On the third wrong PIN in a row, entry locks for 60 s and the count resets, so
                // three more tries follow once it ends. A correct PIN also resets the count.
                if (failedAttempts >= 3) {
                    lockedUntil = System.currentTimeMillis() + 60_000;
                    failedAttempts = 0;
                    hint.setText("密码错误，请 60 秒后再试");
                } else {
                    hint.setText("密码错误，还可以试 " + (3 - failedAttempts) + " 次");
                }
            }
            return;
        }
        // Digits past the sixth are dropped without any message.
        if (pinInput.length() < PIN_LENGTH) { pinInput.append(key); updateDots(); }
    }

    /**
     * Draws one filled dot per typed digit and hollow dots for the rest, so two digits give
     * ●●○○○○.
     */
    private void updateDots() {
        if (pinDots == null) return;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pinInput.length(); i++) sb.append("●");
        for (int i = pinInput.length(); i < PIN_LENGTH; i++) sb.append("○");
        pinDots.setText(sb.toString());
    }

    // 家长菜单
    private void renderMenu() {
        TextView t = new TextView(this);
        t.setText("家长操作");
        t.setTextSize(32);
        t.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        t.setTextColor(Color.parseColor("#3A2E35"));
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, 0, 0, dp(20));
        content.addView(t);

        addMenuButton("加时 10 分钟", true, () -> {
            Prefs.addBonusMinutes(this, 10);
            Toast.makeText(this, "已加 10 分钟", Toast.LENGTH_SHORT).show();
            finish();
        });
        addMenuButton("加时 30 分钟", true, () -> {
            Prefs.addBonusMinutes(this, 30);
            Toast.makeText(this, "已加 30 分钟", Toast.LENGTH_SHORT).show();
            finish();
        });
        addMenuButton("今天豁免", false, () -> {
            Prefs.setExemptToday(this);
            Toast.makeText(this, "今天不再限制", Toast.LENGTH_SHORT).show();
            finish();
        });
        addMenuButton("返回", false, () -> { state = State.LOCKED; render(); });
    }

    /**
     * The primary flag picks both the background and the white or dark text colour.
     */
    private void addMenuButton(String text, boolean primary, Runnable action) {
        Button b = makeButton(text, primary ? R.drawable.btn_primary : R.drawable.btn_secondary,
                primary ? "#FFFFFF" : "#3A2E35", 420, 62, 19);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(420), dp(62));
        p.topMargin = dp(10);
        b.setLayoutParams(p);
        b.setOnClickListener(v -> action.run());
        content.addView(b);
    }

    /**
     * Zero minimum sizes and padding let the fixed dp size take effect, and the null animator
     * removes the pressed elevation effect. The default LinearLayout params are replaced by
     * callers that place the button in another layout.
     */
    private Button makeButton(String text, int bgRes, String textColor, int wDp, int hDp, float textSp) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextSize(textSp);
        b.setAllCaps(false);
        b.setTextColor(Color.parseColor(textColor));
        b.setBackgroundResource(bgRes);
        b.setMinWidth(0); b.setMinHeight(0);
        b.setPadding(0, 0, 0, 0);
        b.setStateListAnimator(null);
        b.setLayoutParams(new LinearLayout.LayoutParams(dp(wDp), dp(hDp)));
        return b;
    }

    /**
     * Adding a day and zeroing the time fields gives the next local midnight. At 22:15:30 the gap
     * is 1 h 44 min 30 s, shown as 1 hour 44 min with the seconds cut.
     */
    private String untilMidnight() {
        java.util.Calendar a = java.util.Calendar.getInstance();
        java.util.Calendar b = java.util.Calendar.getInstance();
        b.add(java.util.Calendar.DAY_OF_MONTH, 1);
        b.set(java.util.Calendar.HOUR_OF_DAY, 0);
        b.set(java.util.Calendar.MINUTE, 0);
        b.set(java.util.Calendar.SECOND, 0);
        b.set(java.util.Calendar.MILLISECOND, 0);
        long diff = b.getTimeInMillis() - a.getTimeInMillis();
        return java.util.concurrent.TimeUnit.MILLISECONDS.toHours(diff) + " 小时 "
                + (java.util.concurrent.TimeUnit.MILLISECONDS.toMinutes(diff) % 60) + " 分";
    }

    /**
     * Falls back to the raw package name when the package is not installed or its label cannot be
     * read.
     */
    private String appLabel(String pkg) {
        try {
            PackageManager pm = getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
        } catch (Exception e) {
            return pkg;
        }
    }

    /**
     * Converts dp to pixels by scaling with the screen density and rounding, so 64 dp at density
     * 2.0 gives 128 px.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
