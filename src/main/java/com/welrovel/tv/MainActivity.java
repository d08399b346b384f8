/*
 * Builds a single kid-facing screen in code and redraws it from state stored through Prefs and
 * UsageTracker. onResume refreshes the screen and starts a background version check. It then
 * either starts the monitor service, when the device is bound, or asks the server for a pair code
 * on a worker thread. While unbound with a code, refreshUi draws a QR of the pairing link and
 * starts a main-thread poll; every five seconds the poll sends a heartbeat from a worker thread. A
 * claimed reply marks the device bound, and a 401 or 404 reply clears the binding and requests a
 * new code.
 */
package com.welrovel.tv;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Kid-facing hub: brand header, hero remaining-time card,
 * usage stats, parent message, pairing QR.
 */
public class MainActivity extends Activity {

    private static final String TAG = "TpTv";
    /**
     * Delay in milliseconds between pair-status checks, and also the delay before the first one.
     */
    private static final long POLL_MS = 5000;
    /**
     * Bound to the main looper, so poll runnables run on the UI thread and onPause can cancel them
     * all at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Shared by the worker threads for the version, pairing and heartbeat calls.
     */
    private final RemoteClient client = new RemoteClient();

    /**
     * dpm and admin serve only to report, in the stats row, whether this app's device admin
     * receiver is active.
     */
    private DevicePolicyManager dpm;
    private ComponentName admin;

    private TextView heroLabel;
    private TextView heroValue;
    private ProgressBar progress;
    private TextView heroSub;
    private ImageView qrView;
    private Button pairButton;
    private Button parentButton;
    private TextView statLimitValue;
    private TextView statAdminValue;
    private TextView statDateValue;
    private LinearLayout messageCard;
    private TextView messageText;
    private TextView codeHint;

    /**
     * Set when a poll chain is scheduled; the runnable stops rescheduling once it is false. It is
     * read and written only on the main thread.
     */
    private boolean polling = false;
    /** True from onResume to onPause; a refresh that arrives while paused starts no poll chain. */
    private boolean resumed = false;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        admin = new ComponentName(this, TvDeviceAdminReceiver.class);
        // The view tree is built once here; refreshUi later changes only text, progress and
        // visibility.
        buildLayout();
    }

    /**
     * Builds everything in code: a scroll view inside a background frame, holding a column with a
     * brand row, hero card, three stat cards, a hidden message card, hint text, a hidden re-pair
     * button and a fixed tip. Every view field is assigned here, so refreshUi must not run before
     * onCreate.
     */
    private void buildLayout() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(56), dp(32), dp(56), dp(32));
        scroll.addView(root);

        LinearLayout brand = new LinearLayout(this);
        brand.setOrientation(LinearLayout.HORIZONTAL);
        brand.setGravity(android.view.Gravity.CENTER_VERTICAL);
        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.brand_mark);
        brand.addView(mark, new LinearLayout.LayoutParams(dp(52), dp(52)));
        TextView wordmark = new TextView(this);
        wordmark.setText("时间约定 · 电视版");
        wordmark.setTextSize(24);
        wordmark.setTypeface(Typeface.DEFAULT_BOLD);
        wordmark.setTextColor(Color.parseColor("#3A2E35"));
        LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wp.leftMargin = dp(14);
        brand.addView(wordmark, wp);
        View spacer = new View(this);
        // A zero-width spacer with weight 1 takes the free space and pushes the parent button to
        // the right edge.
        brand.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
        parentButton = makeButton("家长中心", R.drawable.btn_secondary, "#3A2E35");
        parentButton.setOnClickListener(v -> startActivity(new Intent(this, ParentActivity.class)));
        brand.addView(parentButton, new LinearLayout.LayoutParams(dp(168), dp(52)));
        root.addView(brand);

        LinearLayout heroCard = new LinearLayout(this);
        heroCard.setOrientation(LinearLayout.VERTICAL);
        heroCard.setBackgroundResource(R.drawable.card_hero);
        heroCard.setElevation(dp(6));
        heroCard.setPadding(dp(36), dp(28), dp(36), dp(28));
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hp.topMargin = dp(24);
        root.addView(heroCard, hp);

        heroLabel = new TextView(this);
        heroLabel.setTextSize(18);
        heroLabel.setTextColor(Color.parseColor("#FFF0F5"));
        heroCard.addView(heroLabel);

        heroValue = new TextView(this);
        heroValue.setTextSize(46);
        heroValue.setTypeface(Typeface.DEFAULT_BOLD);
        heroValue.setTextColor(Color.WHITE);
        heroValue.setPadding(0, dp(6), 0, dp(4));
        heroCard.addView(heroValue);

        // The horizontal style makes setProgress draw as a bar, and a max of 100 makes the value a
        // percentage.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setProgressDrawable(getDrawable(R.drawable.progress_usage));
        progress.setMax(100);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(10));
        pp.topMargin = dp(10);
        heroCard.addView(progress, pp);

        heroSub = new TextView(this);
        heroSub.setTextSize(16);
        heroSub.setTextColor(Color.parseColor("#FFF0F5"));
        heroSub.setPadding(0, dp(12), 0, 0);
        heroCard.addView(heroSub);

        qrView = new ImageView(this);
        qrView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(dp(190), dp(190));
        qp.topMargin = dp(12);
        qp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        heroCard.addView(qrView, qp);
        // Starts hidden; refreshUi shows it only when a pair code exists and encoding succeeded.
        qrView.setVisibility(View.GONE);

        LinearLayout stats = new LinearLayout(this);
        stats.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.topMargin = dp(20);
        root.addView(stats, sp);
        // Each lambda stores the card's value TextView in a field for refreshUi. The first card
        // gets no left margin and the others 12 dp, so gaps appear only between cards.
        stats.addView(makeStat("应用限额", v -> statLimitValue = v), weightParams(0));
        stats.addView(makeStat("设备管理员", v -> statAdminValue = v), weightParams(12));
        stats.addView(makeStat("今天", v -> statDateValue = v), weightParams(12));

        messageCard = new LinearLayout(this);
        messageCard.setOrientation(LinearLayout.VERTICAL);
        messageCard.setBackgroundResource(R.drawable.card_white);
        messageCard.setPadding(dp(28), dp(20), dp(28), dp(20));
        TextView msgTitle = new TextView(this);
        msgTitle.setText("家长留言");
        msgTitle.setTextSize(15);
        msgTitle.setTextColor(Color.parseColor("#8A7A82"));
        messageCard.addView(msgTitle);
        messageText = new TextView(this);
        messageText.setTextSize(21);
        messageText.setTypeface(Typeface.DEFAULT_BOLD);
        messageText.setTextColor(Color.parseColor("#3A2E35"));
        messageText.setPadding(0, dp(8), 0, 0);
        messageCard.addView(messageText);
        messageCard.setVisibility(View.GONE);
        root.addView(messageCard, topMargin(16));

        codeHint = new TextView(this);
        codeHint.setTextSize(16);
        codeHint.setTextColor(Color.parseColor("#8A7A82"));
        codeHint.setGravity(android.view.Gravity.CENTER);
        codeHint.setPadding(0, dp(20), 0, 0);
        root.addView(codeHint);

        pairButton = makeButton("重新生成配对码", R.drawable.btn_secondary, "#3A2E35");
        pairButton.setOnClickListener(v -> resetBinding());
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(dp(320), dp(56));
        bp.topMargin = dp(16);
        bp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        pairButton.setLayoutParams(bp);
        pairButton.setVisibility(View.GONE);
        root.addView(pairButton);

        TextView tip = new TextView(this);
        tip.setText("时间用完会自动提醒并进入休息页，家长密码可以加时。");
        tip.setTextSize(14);
        tip.setTextColor(Color.parseColor("#9A8A92"));
        tip.setGravity(android.view.Gravity.CENTER);
        tip.setPadding(0, dp(24), 0, 0);
        root.addView(tip);

        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundResource(R.drawable.bg_screen);
        frame.addView(scroll);
        setContentView(frame);
    }

    /**
     * Hands the value TextView that makeStat creates back to the caller.
     */
    private interface StatBinder { void bind(TextView value); }

    /**
     * Zero width with weight 1 splits the row into equal thirds whatever the text length; the
     * margin is given in dp.
     */
    private LinearLayout.LayoutParams weightParams(int startMarginDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.leftMargin = dp(startMarginDp);
        return lp;
    }

    private LinearLayout.LayoutParams topMargin(int dpVal) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(dpVal);
        return lp;
    }

    /**
     * Walks the stored JSON array from index 0 and returns the first parent entry that is a voice
     * note, shown as a fixed label, or has non-blank text. Entries from other senders, non-object
     * entries and blank text are skipped. Returns null for an empty array, no match or unparsable
     * JSON, and the caller then hides the message card. Which entry counts as latest depends on
     * the stored order.
     */
    private String latestParentMessage() {
        try {
            org.json.JSONArray arr = new org.json.JSONArray(Prefs.messagesJson(this));
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject m = arr.optJSONObject(i);
                if (m == null || !"parent".equals(m.optString("sender"))) continue;
                // The voice check comes before the text check, so a voice entry yields the label
                // even if it also has text.
                if ("voice".equals(m.optString("kind"))) return "家长发来一条语音";
                String text = m.optString("text", "").trim();
                if (!text.isEmpty()) return text;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private LinearLayout makeStat(String label, StatBinder binder) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.card_white);
        card.setPadding(dp(24), dp(18), dp(24), dp(18));
        TextView l = new TextView(this);
        l.setText(label);
        l.setTextSize(15);
        l.setTextColor(Color.parseColor("#8A7A82"));
        card.addView(l);
        TextView v = new TextView(this);
        v.setTextSize(22);
        v.setTypeface(Typeface.DEFAULT_BOLD);
        v.setTextColor(Color.parseColor("#3A2E35"));
        v.setPadding(0, dp(6), 0, 0);
        card.addView(v);
        card.setElevation(dp(3));
        // The binder runs before the card is returned, so the field is set by the time the caller
        // adds the card.
        binder.bind(v);
        return card;
    }

    /**
     * bg is a drawable resource id, and color must be a string Color.parseColor accepts or it
     * throws. Minimum sizes and the state animator are cleared so the layout params alone set the
     * size and the default press animation is gone.
     */
    private Button makeButton(String text, int bg, String color) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextSize(17);
        button.setAllCaps(false);
        button.setTextColor(Color.parseColor(color));
        button.setBackgroundResource(bg);
        button.setPadding(dp(20), 0, dp(20), 0);
        button.setMinWidth(0);
        button.setMinHeight(0);
        button.setStateListAnimator(null);
        return button;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        refreshUi();
        checkUpdateAsync();
        if (Prefs.bound(this)) {
            MonitorService.start(this);
        } else {
            ensurePairCode();
        }
    }

    /**
     * Runs off the main thread. Only a response with force_update true opens UpgradeActivity,
     * passing the download link and version name. Any exception leaves the hub unchanged.
     */
    private void checkUpdateAsync() {
        new Thread(() -> {
            try {
                org.json.JSONObject v = client.checkVersion(16);
                if (!v.optBoolean("force_update", false)) return;
                Intent intent = new Intent(this, UpgradeActivity.class);
                intent.putExtra("download_url", v.optString("download_url"));
                intent.putExtra("version_name", v.optString("latest_version_name"));
                startActivity(intent);
            } catch (Exception ignored) {
            }
        }, "tp-version").start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops the pending poll and clears the flag so the refresh at the next resume can start a
        // fresh chain.
        handler.removeCallbacksAndMessages(null);
        polling = false;
        // With resumed false, a refresh posted later by a worker thread skips startPolling until
        // the next onResume.
        resumed = false;
    }

    /**
     * Rereads all state on each call, and every call must run on the main thread; worker threads
     * reach it through runOnUiThread. When bound, the hero card shows sessions or minutes left,
     * and the message card shows the first matching parent message. When unbound, the hero card
     * shows the pair code, a QR is drawn and polling starts.
     */
    private void refreshUi() {
        boolean bound = Prefs.bound(this);

        if (bound) {
            if (UsageTracker.isSessions(this)) {
                int left = UsageTracker.remainingSessions(this);
                heroLabel.setText("今天还能看");
                heroValue.setText("还剩 " + left + " 次");
                // Integer division truncates, so 119999 ms shows as 1 minute.
                long sessMin = UsageTracker.sessionRemainingMillis(this) / 60000;
                heroSub.setText("本次 " + sessMin + " 分钟 · 每天 "
                        + UsageTracker.sessionsAllowed(this) + " 次 × "
                        + UsageTracker.minutesPerSession(this) + " 分钟");
                long limitMin = UsageTracker.minutesPerSession(this);
                long usedSess = Prefs.sessionUsedMillis(this) / 60000;
                // Shows the share of the current session already used, capped at 100. For example,
                // 12 of 30 minutes gives 40; a zero per-session limit gives an empty bar.
                progress.setProgress(limitMin <= 0 ? 0 : (int) Math.min(100, usedSess * 100 / limitMin));
            } else {
                long usedMin = UsageTracker.effectiveUsedMillis(this) / 60000;
                long limitMin = UsageTracker.limitMinutes(this);
                long remaining = UsageTracker.remainingMillis(this) / 60000;
                heroLabel.setText("今天还能看");
                // For example, 135 minutes left shows as 2 hours 15 minutes, and anything under 60
                // shows minutes only.
                if (remaining >= 60) {
                    heroValue.setText((remaining / 60) + " 小时 " + (remaining % 60) + " 分钟");
                } else {
                    heroValue.setText(remaining + " 分钟");
                }
                heroSub.setText("已用 " + usedMin + " 分钟 · 每日额度 " + limitMin + " 分钟");
                // A zero or negative daily limit draws a full bar. Otherwise, for example, 45 of
                // 60 minutes used gives 75.
                progress.setProgress(limitMin <= 0 ? 100 : (int) Math.min(100, usedMin * 100 / limitMin));
            }
            statLimitValue.setText(UsageTracker.hasUsageAccess(this) ? "已开启" : "未授权");
            statAdminValue.setText(dpm.isAdminActive(admin) ? "已开启" : "未开启");
            // Month and day of the device's current date, both as two digits.
            statDateValue.setText(new SimpleDateFormat("MM/dd", Locale.CHINA).format(new Date()));
            parentButton.setVisibility(View.VISIBLE);
            pairButton.setVisibility(View.GONE);
            qrView.setVisibility(View.GONE);
            codeHint.setText("");

            String latestMsg = latestParentMessage();
            if (latestMsg != null) {
                messageText.setText(latestMsg);
                messageCard.setVisibility(View.VISIBLE);
            } else {
                messageCard.setVisibility(View.GONE);
            }
            // Called on every bound refresh, including refreshes triggered by poll results.
            MonitorService.start(this);
        } else {
            String code = Prefs.pairCode(this);
            heroLabel.setText("在手机家长端输入配对码");
            // Placeholder shown while the code request is pending or has failed.
            heroValue.setText(code.isEmpty() ? "……" : code);
            heroSub.setText("打开「时间约定」家长端 → 添加设备 → 输入上方 8 位码，或直接扫码");
            progress.setProgress(0);
            statLimitValue.setText("—");
            statAdminValue.setText(dpm.isAdminActive(admin) ? "已开启" : "未开启");
            statDateValue.setText(new SimpleDateFormat("MM/dd", Locale.CHINA).format(new Date()));
            parentButton.setVisibility(View.GONE);
            pairButton.setVisibility(View.VISIBLE);
            messageCard.setVisibility(View.GONE);
            codeHint.setText("配对码有有效期，过期请点下方重新生成");

            if (!code.isEmpty()) {
                // Trailing slashes are stripped from the base so the joined path has exactly one
                // slash.
                String baseUrl = "https://pairing.example".replaceAll("/+$", "");
                String qrContent = baseUrl + "/app?code=" + code;
                // 380 px square; FIT_CENTER scales it into the 190 dp view.
                Bitmap qr = qrBitmap(qrContent, 380);
                if (qr != null) {
                    qrView.setImageBitmap(qr);
                    qrView.setVisibility(View.VISIBLE);
                } else {
                    qrView.setVisibility(View.GONE);
                }
                // Only runs when a code exists. startPolling ignores the call if a chain is
                // already running or the activity is paused, so repeated refreshes add no extra
                // chains.
                startPolling();
            } else {
                qrView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns at once if a code is stored. Otherwise it requests one on a worker thread, stores
     * device id, token and code together, and refreshes on the main thread, which then starts
     * polling. On failure only the hint text changes and the code stays empty, so the next
     * onResume or re-pair tap tries again.
     */
    private void ensurePairCode() {
        if (!Prefs.pairCode(this).isEmpty()) {
            return;
        }
        new Thread(() -> {
            try {
                org.json.JSONObject created = client.pairStart();
                Prefs.saveBinding(this,
                        created.optString("device_id"),
                        created.optString("device_token"),
                        created.optString("pair_code"));
                runOnUiThread(this::refreshUi);
            } catch (Exception e) {
                runOnUiThread(() -> codeHint.setText("无法连接服务器，请检查网络"));
            }
        }, "tp-pair").start();
    }

    /**
     * The first check runs one POLL_MS after scheduling, not at once. The runnable reposts itself
     * after each check until polling is cleared or the device is bound; it then returns without
     * posting again, which ends the chain.
     */
    private void startPolling() {
        if (polling || !resumed) {
            return;
        }
        polling = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!polling || Prefs.bound(MainActivity.this)) {
                    return;
                }
                // checkClaimed returns before its network call completes, so the next check is
                // scheduled whether or not the last one has answered.
                checkClaimed();
                handler.postDelayed(this, POLL_MS);
            }
        }, POLL_MS);
    }

    /**
     * Does nothing when no token is stored. Otherwise it sends a heartbeat with the monitor status
     * from a worker thread and saves the parent count; if the field is absent, the count falls
     * back to 1 when claimed and 0 otherwise. On a claim it marks the device bound, refreshes and
     * shows a toast.
     */
    private void checkClaimed() {
        String token = Prefs.deviceToken(this);
        if (token.isEmpty()) {
            return;
        }
        new Thread(() -> {
            try {
                org.json.JSONObject res = client.heartbeat(token, MonitorService.status(this));
                boolean claimed = res.optBoolean("claimed", false);
                Prefs.setParentCount(this, res.optInt("parent_count", claimed ? 1 : 0));
                // Rules are applied whether or not the device was claimed in this response.
                // They are applied before the refresh, so the screen shows their limit.
                org.json.JSONObject rules = res.optJSONObject("rules");
                if (rules != null) {
                    UsageTracker.applyRules(this, rules);
                }
                if (claimed) {
                    Prefs.setBound(this, true);
                    runOnUiThread(() -> {
                        refreshUi();
                        Toast.makeText(this, "绑定成功", Toast.LENGTH_SHORT).show();
                    });
                } else {
                    runOnUiThread(this::refreshUi);
                }
            } catch (Exception e) {
                // Only messages naming HTTP 401 or 404 reset the binding; other failures are
                // dropped, and the next poll tries again.
                if (isUnauthorized(e)) {
                    runOnUiThread(this::resetBinding);
                }
            }
        }, "tp-poll").start();
    }

    /**
     * Static and package-private, so it can be used without an instance. It matches on the
     * exception message text, so "HTTP 404 Not Found" gives true and "HTTP 500" gives false; a
     * null throwable or null message gives false.
     */
    static boolean isUnauthorized(Throwable e) {
        String m = e == null ? null : e.getMessage();
        return m != null && (m.contains("HTTP 401") || m.contains("HTTP 404"));
    }

    /**
     * Clearing comes first so refreshUi draws the unbound screen with an empty code and
     * ensurePairCode does not return early. It runs on the main thread, both from the button and
     * through runOnUiThread.
     */
    private void resetBinding() {
        Prefs.clearBinding(this);
        refreshUi();
        ensurePairCode();
    }

    /**
     * Encodes content as a QR matrix of size by size with a margin hint of 1 and copies it pixel
     * by pixel into an RGB_565 bitmap, black for set cells and white otherwise. Any encoding
     * exception returns null, which refreshUi handles by hiding the QR view.
     */
    private Bitmap qrBitmap(String content, int size) {
        try {
            java.util.Map<EncodeHintType, Object> hints = new java.util.EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    bmp.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            return bmp;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Converts dp to pixels with the screen density, rounded to the nearest whole pixel; for
     * example, 56 dp at density 2.0 gives 112 px.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
