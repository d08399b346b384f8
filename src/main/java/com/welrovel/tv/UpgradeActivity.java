/*
 * Shows a full-screen upgrade prompt whose button state is derived from a cached update.apk. A
 * non-empty file makes the button install; otherwise it downloads. download fetches the file on a
 * background thread, writes it to the cache, then calls install on the UI thread. install first
 * checks that the archive has this app's package name, a higher versionCode and the same signing
 * certificate set, deleting the file if not, then opens the system installer through a
 * FileProvider URI. onResume re-reads the file so the screen matches the disk after returning from
 * the installer.
 */
package com.welrovel.tv;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Full-screen upgrade gate: downloads the new APK into the cache directory
 * and hands it to the package installer. Back is disabled.
 */
public class UpgradeActivity extends Activity {
    /**
     * MIME type given to the installer intent alongside the content URI.
     */
    private static final String APK_MIME = "application/vnd.android.package-archive";

    private final RemoteClient client = new RemoteClient();

    private String downloadUrl;
    private String versionName;
    private TextView statusView;
    private Button actionButton;
    /**
     * Guards against a second download thread; it is only read and written on the UI thread.
     */
    private boolean downloading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Either extra may be absent and left null; download reports a missing URL instead of
        // fetching.
        downloadUrl = getIntent().getStringExtra("download_url");
        versionName = getIntent().getStringExtra("version_name");
        buildLayout();
        // buildLayout must run first because refreshState writes into the views it creates.
        refreshState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-derive the screen from what is actually on disk.
        refreshState();
    }

    /** Back is disabled on this screen. */
    @Override
    public void onBackPressed() {
    }

    private void refreshState() {
        File apk = updateFile();
        // A zero-byte file counts as absent, so a failed or truncated write offers the download
        // again.
        if (apk.exists() && apk.length() > 0) {
            statusView.setText("安装包已下载，请在系统提示中确认安装");
            actionButton.setText("立即安装");
        } else {
            statusView.setText("升级后才能继续使用电视版");
            actionButton.setText("立即升级");
        }
    }

    private void buildLayout() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(dp(64), dp(40), dp(64), dp(40));
        root.setBackgroundResource(R.drawable.bg_screen);
        scroll.addView(root);
        setContentView(scroll);

        ImageView brand = new ImageView(this);
        brand.setImageResource(R.drawable.brand_mark);
        root.addView(brand, new LinearLayout.LayoutParams(dp(96), dp(96)));

        TextView title = new TextView(this);
        title.setText("需要升级");
        title.setTextSize(40);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(Color.parseColor("#3A2E35"));
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(20), 0, dp(8));
        root.addView(title);

        TextView body = new TextView(this);
        // The latest version is appended only when the extra is non-empty.
        body.setText("当前 0.1.15"
                + (versionName != null && !versionName.isEmpty() ? " · 最新 " + versionName : ""));
        body.setTextSize(18);
        body.setTextColor(Color.parseColor("#6B5A63"));
        body.setGravity(Gravity.CENTER);
        root.addView(body);

        statusView = new TextView(this);
        statusView.setTextSize(16);
        statusView.setTextColor(Color.parseColor("#9A8A92"));
        statusView.setGravity(Gravity.CENTER);
        statusView.setPadding(0, dp(16), 0, dp(24));
        root.addView(statusView);

        actionButton = new Button(this);
        actionButton.setTextSize(20);
        actionButton.setAllCaps(false);
        actionButton.setTextColor(Color.WHITE);
        actionButton.setBackgroundResource(R.drawable.btn_primary);
        actionButton.setMinWidth(0);
        actionButton.setMinHeight(0);
        actionButton.setStateListAnimator(null);
        actionButton.setOnClickListener(v -> {
            // The file is re-checked at click time rather than trusting the button label.
            File apk = updateFile();
            if (apk.exists() && apk.length() > 0) {
                install(apk);
            } else {
                download();
            }
        });
        root.addView(actionButton, new LinearLayout.LayoutParams(dp(300), dp(62)));
    }

    private File updateFile() {
        // Every call yields the same path, so a new download overwrites the previous archive.
        return new File(getCacheDir(), "update.apk");
    }

    private void download() {
        if (downloading) {
            return;
        }
        if (downloadUrl == null || downloadUrl.isEmpty()) {
            statusView.setText("服务器没有提供安装包地址");
            return;
        }
        // Set before the thread starts, and the button is disabled, so repeated clicks return
        // early.
        downloading = true;
        actionButton.setEnabled(false);
        statusView.setText("正在下载安装包…");
        new Thread(() -> {
            try {
                // Blocking network call, which is why it runs off the UI thread.
                byte[] bytes = client.download(downloadUrl);
                File target = updateFile();
                try (FileOutputStream out = new FileOutputStream(target)) {
                    out.write(bytes);
                }
                // View updates must run on the UI thread; install follows directly once the
                // download succeeds.
                runOnUiThread(() -> {
                    downloading = false;
                    actionButton.setEnabled(true);
                    statusView.setText("下载完成，正在打开安装器");
                    install(target);
                });
            } catch (Exception e) {
                // Any failure, whether from the network or the file write, resets the guard and
                // shows the exception message.
                runOnUiThread(() -> {
                    downloading = false;
                    actionButton.setEnabled(true);
                    statusView.setText("下载失败：" + e.getMessage());
                });
            }
        }, "tp-update").start();
    }

    private void install(File apk) {
        try {
            // A rejected archive is deleted, so the next click downloads a fresh copy instead of
            // offering the same file again.
            if (!matchesInstalledPackage(apk)) {
                apk.delete();
                statusView.setText("安装包校验失败，请重新下载");
                actionButton.setText("立即升级");
                return;
            }
            // The authority must match a FileProvider declared for the package; if it does not,
            // the thrown exception is shown by the catch below.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, APK_MIME);
            // The read grant lets the installer open the content URI, and a new task is needed to
            // start it from this context.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            statusView.setText("请在系统提示中确认安装");
        } catch (Exception e) {
            statusView.setText("无法打开安装器：" + e.getMessage());
        }
    }

    /**
     * Whether the archive is a newer build of this app's package, signed with the installed app's
     * certificates.
     */
    @SuppressWarnings("deprecation")
    private boolean matchesInstalledPackage(File apk) {
        try {
            PackageManager pm = getPackageManager();
            // GET_SIGNATURES supplies the certificate arrays compared below; the deprecation
            // warnings it and versionCode raise are suppressed on this method.
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // An archive no newer than the installed app is left from an earlier upgrade.
            if (archive.versionCode <= installed.versionCode) {
                // Equal codes are rejected too: an archive at 15 against an installed 15 fails,
                // and install deletes the file.
                return false;
            }
            Signature[] a = archive.signatures;
            Signature[] b = installed.signatures;
            // A missing or empty array on either side rejects the archive instead of comparing two
            // empty sets as equal.
            if (a == null || b == null || a.length == 0 || b.length == 0) {
                return false;
            }
            // Comparing sets ignores order and duplicates but requires exactly the same
            // certificates, not a subset.
            return new HashSet<>(Arrays.asList(a)).equals(new HashSet<>(Arrays.asList(b)));
        } catch (Exception e) {
            // Any lookup failure counts as a mismatch, which leads install to delete the file.
            return false;
        }
    }

    private int dp(int value) {
        // Converts dp to pixels, rounding to the nearest pixel; at density 2.0, 64 dp gives 128
        // px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
