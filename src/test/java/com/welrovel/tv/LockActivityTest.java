/*
 * Drives LockActivity under Robolectric by starting it with a reason extra and reading or clicking
 * its views through TestSupport helpers. The tests cover the text shown for each reason and the TV
 * going to sleep after a minute when a device admin is active. They also cover the page closing
 * itself once nothing blocks, the keypad lockout after wrong PINs, and both ways in to the parent
 * menu. Time is advanced with idleFor on the main looper. The PIN 123456 is accepted as the parent
 * PIN in these tests.
 */
package com.welrovel.tv;

import static com.welrovel.tv.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LockActivityTest {

    private static LockActivity lock(String reason) {
        Intent intent = new Intent(ctx(), LockActivity.class).putExtra("reason", reason);
        // setup runs create, start and resume, so the returned activity is already on screen.
        return Robolectric.buildActivity(LockActivity.class, intent).setup().get();
    }

    /** Today's minute used up, so the daily total blocks. */
    private static Context dayUsedUp() {
        Context ctx = daytime();
        // A 1-minute limit and 60,000 ms of use put the total exactly at the limit, which already
        // counts as exhausted, as the later exhausted check asserts.
        Prefs.setBaseLimitMinutes(ctx, 1);
        UsageTracker.add(ctx, 60_000L);
        return ctx;
    }

    private static void pinKeys(LockActivity activity, String pin) {
        // Each digit is pressed by the label of its on-screen key, then the confirm key.
        for (char c : pin.toCharArray()) click(activity, String.valueOf(c));
        click(activity, "确定");
    }

    private static void remote(LockActivity activity, int keyCode) {
        // Calls onKeyDown directly and sends no key-up, so only the key-down handling is tested.
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void eachReasonHasItsText() {
        daytime();
        String[][] cases = {{"start", "还没到可以玩的时间"}, {"bedtime", "现在是睡觉时间"},
                {"session", "今天的次数用完啦"}, {"break", "先休息一下"},
                {"app:com.example.game", "com.example.game 今天玩够啦"}, {"total", "今天的时间用完啦"}};
        for (String[] c : cases) {
            // The reason is the assertion message, so a failure names the case that broke.
            assertTrue(c[0], screen(lock(c[0])).contains(c[1]));
        }
    }

    @Test
    public void sleepsTheTvAfterAMinuteAndClosesWhenNothingBlocks() {
        Context ctx = dayUsedUp();
        ComponentName admin = new ComponentName(ctx, TvDeviceAdminReceiver.class);
        shadowOf(ctx.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        LockActivity activity = lock("total");
        // Advancing the looper clock a full minute fires the sleep while the page stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertFalse(activity.isFinishing());
        assertTrue(ctx.getSystemService(KeyguardManager.class).isKeyguardLocked());
        // After the exemption, the page must close on its own within the next 30 s.
        Prefs.setExemptToday(ctx);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lockPageThatClosedItselfDoesNotSleepTheTv() {
        Context ctx = dayUsedUp();
        shadowOf(ctx.getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(ctx, TvDeviceAdminReceiver.class));
        ActivityController<LockActivity> lock = Robolectric.buildActivity(LockActivity.class,
                new Intent(ctx, LockActivity.class).putExtra("reason", "total")).setup();
        Prefs.setExemptToday(ctx);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(lock.get().isFinishing());
        // The page is destroyed before its minute is up; the remaining 60 s check that the pending
        // sleep no longer fires.
        lock.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertFalse(ctx.getSystemService(KeyguardManager.class).isKeyguardLocked());
    }

    @Test
    public void threeWrongPinsLockTheKeypadFor60Seconds() {
        dayUsedUp();
        LockActivity activity = lock("total");
        click(activity, "家长解锁");
        pinKeys(activity, "000000");
        // One wrong PIN out of three leaves two tries.
        assertTrue(screen(activity).contains("密码错误，还可以试 2 次"));
        pinKeys(activity, "000000");
        pinKeys(activity, "000000");
        assertTrue(screen(activity).contains("密码错误，请 60 秒后再试"));
        // During the 60 s lockout even the correct PIN is refused, and the parent menu never
        // appears.
        pinKeys(activity, "123456");
        assertTrue(screen(activity).contains("尝试次数过多"));
        assertFalse(screen(activity).contains("家长操作"));
    }

    @Test
    public void remoteDigitsOpenTheMenuAndExemptToday() {
        Context ctx = dayUsedUp();
        LockActivity activity = lock("total");
        remote(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // Each digit maps to a keycode by offset: '5' gives KEYCODE_0 + 5, which is KEYCODE_5.
        for (char c : "123456".toCharArray()) remote(activity, KeyEvent.KEYCODE_0 + (c - '0'));
        remote(activity, KeyEvent.KEYCODE_ENTER);
        assertTrue(screen(activity).contains("家长操作"));
        // In the parent menu, key 3 exempts today, which both closes the page and ends the
        // exhaustion.
        remote(activity, KeyEvent.KEYCODE_3);
        assertTrue(activity.isFinishing());
        assertFalse(UsageTracker.exhausted(ctx));
    }

    @Test
    public void plusTenMinutesLiftsTheDailyLock() {
        Context ctx = dayUsedUp();
        assertTrue(UsageTracker.exhausted(ctx));
        LockActivity activity = lock("total");
        click(activity, "家长解锁");
        pinKeys(activity, "123456");
        click(activity, "加时 10 分钟");
        assertTrue(activity.isFinishing());
        // The limit rises from the 1 minute set by dayUsedUp by 10, to 11.
        assertEquals(11, UsageTracker.limitMinutes(ctx));
        assertFalse(UsageTracker.exhausted(ctx));
    }
}
