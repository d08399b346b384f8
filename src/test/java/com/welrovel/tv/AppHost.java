package com.welrovel.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's host for the README's start command, not a test: Robolectric stands in for the TV.
 * It launches the manifest's launcher activity, starts what the app asks Android to start, runs
 * the main looper in step with real time for host.seconds, and prints the screen in front when it
 * changes. Lines appended to the file host.input act as the remote: "click TEXT", "type TEXT"
 * (into the first text field), "key NAME" (a KeyEvent.KEYCODE_ name, such as 1 or BACK),
 * "open PACKAGE" (that app comes to the front) and "admin on" (the app's device admin is turned
 * on, as in the TV's settings). Like Android, it records a usage event whenever an app, this one
 * included, comes to the front. When the app puts the TV to sleep, the screen stays off until the
 * next remote line wakes it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
    private final PowerManager power = app.getSystemService(PowerManager.class);
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private String lastScreen = "";
    private int toasts = 0;
    private int inputLines = 0;
    private boolean asleep = false;

    @Test
    public void run() throws Exception {
        long end = new Date().getTime() + 1000 * Long.getLong("host.seconds", 300);
        handOn(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        long last = new Date().getTime();
        while (last < end) {
            Thread.sleep(100);
            long now = new Date().getTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) handOn(next);
            while ((next = shadowOf(app).getNextStartedService()) != null) startService(next);
            services.values().removeIf(s -> {
                boolean stopped = shadowOf(s.get()).isStoppedBySelf();
                if (stopped) s.destroy();
                return stopped;
            });
            while (!stack.isEmpty() && top().isFinishing()) {
                stack.remove(stack.size() - 1).pause().destroy();
                if (!stack.isEmpty()) stack.get(stack.size() - 1).resume();
            }
            if (!asleep && keyguard.isKeyguardLocked()) {
                asleep = true;
                shadowOf(power).setIsInteractive(false);
                System.out.println("[电视] 已休眠");
            }
            readInput();
            print();
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    private void handOn(Intent intent) throws Exception {
        if (intent.getComponent() == null) {
            System.out.println("→ 交给系统：" + intent);
            return;
        }
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        boolean reuse = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        for (int i = stack.size() - 1; reuse && i >= 0; i--) {
            if (stack.get(i).get().getClass() != cls) continue;
            while (stack.size() > i + 1) stack.remove(stack.size() - 1).pause().destroy();
            stack.get(i).newIntent(intent).resume();
            toFront(app.getPackageName());
            return;
        }
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        toFront(app.getPackageName());
    }

    /** The usage event that Android records when an app comes to the front. */
    private void toFront(String pkg) {
        shadowOf(app.getSystemService(UsageStatsManager.class))
                .addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        ServiceController<? extends Service> running = services.get(cls);
        if (running == null) {
            running = Robolectric.buildService(cls, intent).create();
            services.put(cls, running);
        }
        running.withIntent(intent).startCommand(0, 1);
    }

    private void readInput() throws Exception {
        String path = System.getProperty("host.input");
        if (path == null || !Files.exists(Paths.get(path))) return;
        List<String> lines = Files.readAllLines(Paths.get(path));
        // One line a step, so that what a line starts is on screen before the next one.
        if (inputLines < lines.size() && !stack.isEmpty()) {
            String line = lines.get(inputLines++).trim();
            System.out.println("> " + line);
            if (asleep) {
                asleep = false;
                shadowOf(power).setIsInteractive(true);
                shadowOf(keyguard).setKeyguardLocked(false);
                shadowOf(keyguard).setIsDeviceLocked(false);
            }
            String arg = line.substring(line.indexOf(' ') + 1);
            for (TextView v : TestSupport.texts(top())) {
                if (line.startsWith("click ") && arg.equals(v.getText().toString())) {
                    v.performClick();
                    break;
                } else if (line.startsWith("type ") && v instanceof EditText) {
                    v.setText(arg);
                    break;
                }
            }
            if (line.startsWith("open ")) toFront(arg);
            if (line.equals("admin on")) {
                shadowOf(app.getSystemService(DevicePolicyManager.class))
                        .setActiveAdmin(new ComponentName(app, TvDeviceAdminReceiver.class));
            }
            if (line.startsWith("key ")) {
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + arg);
                top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            }
        }
    }

    private void print() {
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("[提示] " + ShadowToast.getTextOfLatestToast());
        }
        if (stack.isEmpty()) return;
        StringBuilder screen = new StringBuilder("[" + top().getClass().getSimpleName() + "]");
        for (TextView v : TestSupport.texts(top())) {
            CharSequence text = v.getText().length() > 0 || !(v instanceof EditText)
                    ? v.getText() : "[" + v.getHint() + "]";
            if (text.length() > 0) screen.append(" | ").append(text.toString().replace('\n', ' '));
        }
        if (!screen.toString().equals(lastScreen)) {
            lastScreen = screen.toString();
            System.out.println(lastScreen);
        }
    }
}
