/*
 * Builds every screen in code inside one scrolling vertical layout. render() empties the layout
 * and draws either the PIN gate or the parent center, depending on the unlocked flag. Chips change
 * local limits and modes through Prefs and then redraw the page, so the figures shown follow the
 * change. Getting a pair code and unbinding run on worker threads. Their results come back through
 * runOnUiThread into the status line at the bottom of the center.
 */
package com.welrovel.tv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** Parent center behind the parent PIN: today's figures, the week, limits, PIN, parents, unbind. */
public class ParentActivity extends Activity {

    private final RemoteClient client = new RemoteClient();
    /**
     * Starts false in every new instance, because onCreate does not read the saved state; a
     * recreated activity therefore asks for the PIN again.
     */
    private boolean unlocked = false;
    private LinearLayout content;
    /**
     * Created last by renderCenter and replaced on every render, so it only exists once the center
     * has been drawn, and a handler has to render before it writes here.
     */
    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(dp(64), dp(40), dp(64), dp(40));
        content.setBackgroundResource(R.drawable.bg_screen);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(content);
        setContentView(scroll);
        render();
    }

    private void render() {
        // Clearing first means each render builds the page from scratch instead of adding below
        // the old views.
        content.removeAllViews();
        if (unlocked) {
            renderCenter();
        } else {
            renderPin();
        }
    }

    private void renderPin() {
        content.addView(text("输入家长密码", 32, "#3A2E35", true));
        EditText pin = numberField("6 位数字密码");
        content.addView(pin, new LinearLayout.LayoutParams(dp(320), dp(64)));
        TextView hint = text("", 16, "#9A8A92", false);
        content.addView(hint);
        Button ok = makeButton("确定", R.drawable.btn_primary, "#FFFFFF");
        ok.setOnClickListener(v -> {
            String input = pin.getText().toString();
            // An empty entry does nothing, not even the error hint.
            if (input.isEmpty()) return;
            // Compared as exact strings with the stored PIN; a wrong entry clears the field so the
            // next try starts empty.
            if (input.equals(Prefs.pin(this))) {
                unlocked = true;
                render();
            } else {
                pin.setText("");
                hint.setText("密码错误");
            }
        });
        content.addView(ok, params(260, 60, 16));
    }

    private void renderCenter() {
        content.addView(text("家长中心", 32, "#3A2E35", true));
        content.addView(text("设备 " + Prefs.deviceId(this) + " · 已绑定家长 "
                + Prefs.parentCount(this) + " 位", 16, "#8A7A82", false));
        // Minutes are truncated: 5,999,999 ms shows as 99.
        content.addView(text("今天已看 " + UsageTracker.effectiveUsedMillis(this) / 60_000
                + " 分钟 · 额度 " + UsageTracker.limitMinutes(this) + " 分钟", 22, "#3A2E35", true));

        content.addView(text("最近 7 天", 16, "#8A7A82", false));
        JSONObject history = Prefs.usageHistory(this);
        List<String> days = new ArrayList<>();
        for (Iterator<String> it = history.keys(); it.hasNext(); ) days.add(it.next());
        // Day keys are sorted as strings, and each row shows the key without its first five
        // characters.
        Collections.sort(days);
        for (String day : days) {
            long minutes = history.optLong(day);
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(text(day.substring(5) + "  " + minutes + " 分钟", 16, "#3A2E35", false),
                    new LinearLayout.LayoutParams(dp(200), LinearLayout.LayoutParams.WRAP_CONTENT));
            View bar = new View(this);
            bar.setBackgroundResource(R.drawable.bar_fill);
            // One dp for each minute, up to 400.
            row.addView(bar, new LinearLayout.LayoutParams(dp((int) Math.min(400, minutes) + 4), dp(12)));
            content.addView(row);
        }

        content.addView(text("今天的额度", 16, "#8A7A82", false));
        LinearLayout limits = row();
        for (int minutes : new int[] {30, 60, 90, 120}) {
            // The loop variable is captured fresh on each pass, so each chip sets its own 30, 60,
            // 90 or 120.
            chip(limits, minutes + " 分钟", () -> Prefs.setOverrideLimit(this, minutes));
        }
        // Clearing the override lets the limit from the rules apply again.
        chip(limits, "按规则", () -> Prefs.clearOverride(this));

        content.addView(text("计时方式", 16, "#8A7A82", false));
        LinearLayout modes = row();
        // These chips change only the mode stored on this TV.
        chip(modes, "按总时长", () -> Prefs.setLimitModeLocal(this, "TOTAL"));
        chip(modes, "按次数", () -> Prefs.setLimitModeLocal(this, "SESSIONS"));

        content.addView(text("修改家长密码", 16, "#8A7A82", false));
        EditText newPin = numberField("新的 6 位数字密码");
        content.addView(newPin, new LinearLayout.LayoutParams(dp(320), dp(64)));
        Button savePin = makeButton("保存密码", R.drawable.btn_secondary, "#3A2E35");
        savePin.setOnClickListener(v -> {
            String pin = newPin.getText().toString();
            // Only exactly six digits are saved: "12345" and "12345a" both get the error instead.
            if (pin.matches("\\d{6}")) {
                Prefs.setPin(this, pin);
                newPin.setText("");
                statusView.setText("密码已修改");
            } else {
                statusView.setText("密码需要 6 位数字");
            }
        });
        content.addView(savePin, params(260, 56, 10));

        Button addParent = makeButton("添加家长", R.drawable.btn_secondary, "#3A2E35");
        addParent.setOnClickListener(v -> addParent());
        content.addView(addParent, params(260, 56, 24));
        Button unbind = makeButton("解除绑定", R.drawable.btn_secondary, "#3A2E35");
        unbind.setOnClickListener(v -> unbind());
        content.addView(unbind, params(260, 56, 10));
        Button back = makeButton("返回", R.drawable.btn_primary, "#FFFFFF");
        back.setOnClickListener(v -> finish());
        content.addView(back, params(260, 56, 10));

        statusView = text("", 18, "#D25C7C", true);
        content.addView(statusView);
    }

    private void addParent() {
        // The token is read on the UI thread before the worker starts, so the worker does not
        // touch Prefs.
        String token = Prefs.deviceToken(this);
        statusView.setText("正在获取配对码…");
        new Thread(() -> {
            try {
                // optString yields an empty string when pair_code is missing, so the message can
                // show no code.
                String code = client.refreshPairCode(token).optString("pair_code");
                runOnUiThread(() -> statusView.setText("另一位家长请在手机上输入配对码 " + code));
            } catch (Exception e) {
                runOnUiThread(() -> statusView.setText("无法连接服务器，请检查网络"));
            }
        }, "tp-pair-code").start();
    }

    private void unbind() {
        String token = Prefs.deviceToken(this);
        statusView.setText("正在解除绑定…");
        new Thread(() -> {
            try {
                // The server unbind comes first. Local binding and family data are cleared only
                // after it succeeds, so a failed call leaves the TV bound and shows the error.
                client.unbind(token);
                runOnUiThread(() -> {
                    // Once this binding is cleared, MonitorService ends itself on its next tick,
                    // because its tick stops when Prefs.bound is false.
                    Prefs.clearBinding(this);
                    Prefs.clearFamily(this);
                    Intent main = new Intent(this, MainActivity.class);
                    // With CLEAR_TOP, an existing MainActivity in the task comes to the front and
                    // the activities above it close.
                    main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(main);
                    finish();
                });
            } catch (Exception e) {
                runOnUiThread(() -> statusView.setText("解除绑定失败：" + e.getMessage()));
            }
        }, "tp-unbind").start();
    }

    /** A chip runs its action, then redraws the page so today's figures follow. */
    private void chip(LinearLayout row, String label, Runnable action) {
        Button b = makeButton(label, R.drawable.btn_chip, "#3A2E35");
        b.setOnClickListener(v -> {
            // The action runs before render, so the redraw already shows the new limit or mode.
            action.run();
            render();
            // The status is set after render because render replaced statusView with a new, empty
            // view.
            statusView.setText("已设置：" + label);
        });
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(140), dp(52));
        p.rightMargin = dp(10);
        row.addView(b, p);
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.topMargin = dp(8);
        // The row is added to content right away, so the order of row() calls sets where each chip
        // group appears.
        content.addView(row, p);
        return row;
    }

    private EditText numberField(String hint) {
        EditText field = new EditText(this);
        field.setHint(hint);
        // The number class with the password variation gives a digit keyboard and hides the typed
        // digits.
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        field.setGravity(Gravity.CENTER);
        field.setTextSize(24);
        return field;
    }

    private TextView text(String value, float sp, String color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(value);
        t.setTextSize(sp);
        t.setTextColor(Color.parseColor(color));
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, dp(12), 0, dp(4));
        return t;
    }

    private Button makeButton(String text, int bgRes, String textColor) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextSize(18);
        b.setAllCaps(false);
        b.setTextColor(Color.parseColor(textColor));
        b.setBackgroundResource(bgRes);
        b.setMinWidth(0);
        b.setMinHeight(0);
        b.setPadding(0, 0, 0, 0);
        b.setStateListAnimator(null);
        return b;
    }

    private LinearLayout.LayoutParams params(int wDp, int hDp, int topDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(wDp), dp(hDp));
        p.topMargin = dp(topDp);
        return p;
    }

    private int dp(int v) {
        // Rounds to the nearest pixel: at density 1.5, 64 dp becomes 96 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
