/*
 * Keeps the live activity in a static field that the game's helper and the managers read. Most
 * methods are thin entry points for native code: dialogs, store and web links, mail, local
 * notifications, saved images and banner control. Local notifications are alarms with rising
 * request codes counted in shared preferences, so cancelling can walk every code issued since the
 * last cancel. Static methods need onCreate to have run first.
 */
package com.alvinex.popcat;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.widget.Toast;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.io.File;

/**
 * The game's activity. Native code reaches it through LDJniHelper; ads, billing and analytics are
 * started by the game, not here.
 */
public class PopCat extends Cocos2dxActivity {
    /**
     * Set in onCreate and never cleared, so after a recreation it points at the newest activity.
     * AdManager and ConsentManager compare against it.
     */
    private static PopCat sharedInstance;
    /**
     * Reused while shown; set to null on dismiss, so the next show builds a new dialog.
     */
    private ProgressDialog waitingScreen;

    public static PopCat sharedInstance() {
        return sharedInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedInstance = this;
    }

    public String getAppName() {
        return getApplicationInfo().loadLabel(getPackageManager()).toString();
    }

    public String getPackageID() {
        return getPackageName();
    }

    public static String getAppVersion() {
        try {
            return sharedInstance.getPackageManager().getPackageInfo(sharedInstance.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public void showAlert(String title, String message, String buttonText) {
        // The null listener means the button only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonText, null)
                .create().show();
    }

    public void showWaitingScreen(String message) {
        if (waitingScreen == null) {
            waitingScreen = new ProgressDialog(this);
            // Back cannot close it; only dismissWaitingScreen does.
            waitingScreen.setCancelable(false);
        }
        waitingScreen.setMessage(message);
        waitingScreen.show();
    }

    public void dismissWaitingScreen() {
        if (waitingScreen != null) {
            waitingScreen.dismiss();
            waitingScreen = null;
        }
    }

    /**
     * Returns false when no app handles the URL, which lets openRateUrl fall back.
     */
    private boolean openUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** The game's page in the store app, or the store's web page when no app takes it. */
    public static void openRateUrl() {
        // The market: scheme opens the store app at details?id=<package>; the https page is used
        // when nothing takes it.
        if (!sharedInstance.openUrl("market://details?id=" + sharedInstance.getPackageName())) {
            openRateUrlNormal();
        }
    }

    public static void openRateUrlNormal() {
        sharedInstance.openUrl("https://play.google.com/store/apps/details?id=" + sharedInstance.getPackageName());
    }

    public void openMoreGames() {
        openUrl(getString(R.string.more_games_url));
    }

    public void openGDPRPrivacyPolicyUrl() {
        openUrl(getString(R.string.privacy_policy_url));
    }

    public void openGDPRTermsOfServicesUrl() {
        openUrl(getString(R.string.terms_of_service_url));
    }

    public void openSupportMail(String recipient, String subject, String content, String extraInfo) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + recipient));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The body is content and extraInfo separated by a blank line.
        intent.putExtra(Intent.EXTRA_TEXT, content + "\n\n" + extraInfo);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    public static void gameExit() {
        sharedInstance.finish();
        // The process is killed right after finish is requested, so nothing queued after this call
        // runs.
        Process.killProcess(Process.myPid());
    }

    // Each scheduled notification has its own request code, 0 up to the count kept here, so that
    // several can wait at once and all of them can be cancelled.
    private SharedPreferences notificationPrefs() {
        return getSharedPreferences("local_notifications", Context.MODE_PRIVATE);
    }

    private PendingIntent notificationIntent(int requestCode, String message, int flags) {
        // An alarm is matched by target class and request code only; extras are ignored, so the
        // cancel path finds it with a null message.
        Intent intent = new Intent(this, LocalNotificationReceiver.class)
                .putExtra(LocalNotificationReceiver.EXTRA_ID, requestCode)
                .putExtra(LocalNotificationReceiver.EXTRA_MESSAGE, message);
        // FLAG_IMMUTABLE is added to every flag set used here.
        return PendingIntent.getBroadcast(this, requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    public void scheduleLocalNotification(double delay, String message) {
        // Read, then increment: the first notification uses code 0 and leaves count at 1. apply
        // updates the in-memory value at once, so back-to-back calls get distinct codes.
        int requestCode = notificationPrefs().getInt("count", 0);
        notificationPrefs().edit().putInt("count", requestCode + 1).apply();
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // delay is in seconds, for example 1.5 gives 1500 ms; fractions below a millisecond are
        // cut off. RTC_WAKEUP fires even when the device sleeps.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (long) (delay * 1000),
                notificationIntent(requestCode, message, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public void cancelAllLocalNotifications() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        int count = notificationPrefs().getInt("count", 0);
        for (int requestCode = 0; requestCode < count; requestCode++) {
            // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so codes with
            // nothing behind them are skipped.
            PendingIntent pending = notificationIntent(requestCode, null, PendingIntent.FLAG_NO_CREATE);
            if (pending != null) {
                alarmManager.cancel(pending);
                // Cancels both the alarm and the PendingIntent, so that one no longer matches
                // later.
                pending.cancel();
            }
        }
        // Numbering restarts at 0 after a full cancel.
        notificationPrefs().edit().putInt("count", 0).apply();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    public String getImageAlbumFolderPath() {
        // The folder is Pictures/<app name>; mkdirs does nothing when it already exists.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getAppName());
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    public void didSaveImageToAlbum(String path) {
        // The scan makes the saved file visible to gallery apps; the game is then told on its GL
        // thread.
        MediaScannerConnection.scanFile(this, new String[] {path}, null, null);
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                LDJniHelper.didSaveImageToAlbum();
            }
        });
    }

    public void saveImageToAlbumFailed(String path) {
        // The text is looked up in the game's Text/Common.plist under SaveImageFailed.
        Toast.makeText(this, LDJniHelper.getLocalizedString("SaveImageFailed", "Text/Common.plist"), Toast.LENGTH_SHORT).show();
    }

    public static boolean isInstalledApp(String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is not visible as
            // installed, which gives false.
            sharedInstance.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void showBannerAd() {
        // The banner always goes at the bottom center through the current activity's AdManager.
        AdManager.getInstance().showBannerAtBottom();
    }

    public boolean isDisplayingBannerAd() {
        return AdManager.getInstance().isBannerShowing();
    }

    public void dismissBannerAd() {
        AdManager.getInstance().hideBanner();
    }
}
