/*
 * Robolectric tests of PopCat's non-ad jobs, driven through the static LDJniHelper calls: dialogs,
 * links and mail, alarms and notifications, file copies, album saves, and checks on locale and
 * device brand. Each test checks the effect through Robolectric shadows (started intents, dialogs,
 * alarms, toasts, a killed process) or through the calls into the game that ShadowLDJniHelper
 * records. start() restores those static calls and settings before each test and builds a resumed
 * activity.
 */
package com.alvinex.popcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The activity's own jobs, driven through LDJniHelper as the game calls them. */
@RunWith(RobolectricTestRunner.class)
public class PopCatTest {
    private PopCat activity;

    @Before
    public void start() {
        ShadowLDJniHelper.reset();
        activity = Robolectric.buildActivity(PopCat.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nextStartedUrl() {
        // Takes the next started intent off the queue, so calls in a row see the intents in the
        // order they were started; with none left this throws.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void appInfoComesFromTheManifest() {
        assertEquals("PopCat", LDJniHelper.getAppName());
        assertEquals("com.alvinex.popcat", LDJniHelper.getAppPackageName());
        assertEquals("1.0", LDJniHelper.getAppVersion());
    }

    @Test
    public void showAlertHasOneButton() {
        LDJniHelper.showAlert("Title", "Message", "OK");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Message", shadowOf(dialog).getMessage());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        // The negative button exists but has no text, which is how a one-button alert shows up
        // here.
        assertEquals("", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
    }

    @Test
    public void rateAlertReportsEachButtonAndRateOpensTheStore() {
        LDJniHelper.showAlertRate("Rate us?", "Rate", "Later");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LDJniHelper.showAlertRate("Rate us?", "Rate", "Later");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Rate is clicked first, yet its report is expected after Later's, once the looper has
        // idled.
        assertEquals(Arrays.asList("didPressRateLaterButton()", "didPressRateButton()"), ShadowLDJniHelper.calls);
        assertEquals("market://details?id=com.alvinex.popcat", nextStartedUrl());
    }

    @Test
    public void waitingScreenShowsUpdatesAndCloses() {
        LDJniHelper.showWaitingScreen("Loading");
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The waiting screen cannot be cancelled by the player; a second show changes the message
        // of the same dialog instead of opening another.
        assertFalse(shadowOf(dialog).isCancelable());
        LDJniHelper.showWaitingScreen("Almost there");
        assertEquals("Almost there", shadowOf(dialog).getMessage());
        LDJniHelper.dismissWaitingScreen();
        assertFalse(dialog.isShowing());
        // A second dismiss, with nothing showing, must not throw.
        LDJniHelper.dismissWaitingScreen();
    }

    @Test
    public void linksOpenTheirPages() {
        LDJniHelper.openRateUrl();
        assertEquals("market://details?id=com.alvinex.popcat", nextStartedUrl());
        LDJniHelper.openRateUrlNormal();
        assertEquals("https://play.google.com/store/apps/details?id=com.alvinex.popcat", nextStartedUrl());
        LDJniHelper.showMoreGamesPage();
        assertEquals(activity.getString(R.string.more_games_url), nextStartedUrl());
        LDJniHelper.openGDPRPrivacyPolicyUrl();
        assertEquals(activity.getString(R.string.privacy_policy_url), nextStartedUrl());
        LDJniHelper.openGDPRTermsOfServicesUrl();
        assertEquals(activity.getString(R.string.terms_of_service_url), nextStartedUrl());

        LDJniHelper.openSupportMail("help@example.com", "Help", "It broke.", "v1.0");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@example.com", mail.getDataString());
        assertEquals("Help", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is the text, a blank line, then the version.
        assertEquals("It broke.\n\nv1.0", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateFallsBackToTheWebPageWithoutAStoreApp() {
        // With checkActivities on, starting an intent that nothing resolves throws; only the web
        // page is given a resolver, so the market link fails and the call must fall back to it.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/apps/details?id=com.alvinex.popcat"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new android.content.pm.ResolveInfo());
        LDJniHelper.openRateUrl();
        assertEquals(web.getDataString(), nextStartedUrl());
    }

    @Test
    public void gameExitEndsTheActivityAndProcess() {
        LDJniHelper.gameExit();
        assertTrue(activity.isFinishing());
        // Robolectric records the kill instead of ending the test process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void notificationsFireThroughTheReceiverAndAreCancelled() {
        LDJniHelper.scheduleLocalNotification(60, "Come back!");
        LDJniHelper.scheduleLocalNotification(120, "Your cat misses you");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        assertEquals(2, alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Firing sends the broadcasts; the notifications appear only once idle() lets the
            // receiver run.
            alarms.fireAlarm(alarm);
        }
        idle();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(2, shown.size());
        for (Notification notification : shown) {
            // Every notification is titled with the app name and carries its own message; tapping
            // it reopens PopCat.
            assertEquals("PopCat", notification.extras.getString(Notification.EXTRA_TITLE));
        }
        assertEquals("Come back!", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(PopCat.class.getName(),
                shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

        LDJniHelper.scheduleLocalNotification(30, "Later");
        LDJniHelper.cancelAllLocalNotifications();
        // Cancelling clears the alarm scheduled just before it as well as the two notifications
        // already shown.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void filesAreCopiedAndDeleted() throws Exception {
        File source = File.createTempFile("save", ".plist");
        File copy = new File(source.getParent(), "copy.plist");
        Files.write(source.toPath(), "level=3".getBytes());
        // The copy starts out longer (14 bytes against 7), so any leftover tail would make the
        // exact comparison below fail.
        Files.write(copy.toPath(), "old and longer".getBytes());
        assertTrue(LDJniHelper.keyedArchiverCopyFile(source.getPath(), copy.getPath()));
        assertEquals("level=3", new String(Files.readAllBytes(copy.toPath())));

        LDJniHelper.deleteFile(source.getPath());
        assertFalse(source.exists());
        // Deleting a file that is already gone must not throw.
        LDJniHelper.deleteFile(source.getPath());
        // Copying from a missing source answers false and leaves the destination as it was.
        assertFalse(LDJniHelper.keyedArchiverCopyFile(source.getPath(), copy.getPath()));
        assertEquals("level=3", new String(Files.readAllBytes(copy.toPath())));
    }

    @Test
    public void albumSavesAreReportedAndFailuresShown() {
        File folder = new File(LDJniHelper.getImageAlbumFolderPath());
        assertTrue(folder.isDirectory());
        // The album folder exists by the time its path is returned.
        assertTrue(folder.getPath().endsWith("Pictures/PopCat"));

        String picture = new File(folder, "cat.png").getPath();
        LDJniHelper.didSaveImageToAlbum(picture);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(picture));
        // The media scan is asked for at once, but the game is told only after the looper idles.
        assertTrue(ShadowLDJniHelper.calls.isEmpty());
        idle();
        assertEquals(Arrays.asList("didSaveImageToAlbum()"), ShadowLDJniHelper.calls);

        LDJniHelper.saveImageToAlbumFailed(picture);
        assertEquals("The picture could not be saved.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installedAppsAreFound() {
        assertTrue(LDJniHelper.isInstalledApp("com.alvinex.popcat"));
        assertFalse(LDJniHelper.isInstalledApp("com.example.unknown"));
    }

    @Test
    public void gdprCountriesAreTheListedOnes() {
        Locale.setDefault(Locale.FRANCE);
        assertTrue(LDJniHelper.isGDPRCountry());
        Locale.setDefault(new Locale("hr", "HR"));
        // The country decides: Croatia is listed, the UK is not, and French with no country is
        // not.
        assertTrue(LDJniHelper.isGDPRCountry());
        Locale.setDefault(Locale.UK);
        assertFalse(LDJniHelper.isGDPRCountry());
        Locale.setDefault(new Locale("fr"));
        assertFalse(LDJniHelper.isGDPRCountry());
    }

    @Test
    public void indonesianPlayersAreNotAskedToRate() {
        Locale.setDefault(new Locale("in", "ID"));
        // Only the Indonesian locale turns the rate invitation off here.
        assertFalse(LDJniHelper.isInitiativeInviteRateUs());
        Locale.setDefault(Locale.US);
        assertTrue(LDJniHelper.isInitiativeInviteRateUs());
    }

    @Test
    public void traditionalChineseIsDecidedByCountry() {
        Locale.setDefault(Locale.TAIWAN);
        assertTrue(LDJniHelper.isTraditionalChineseLanguage());
        Locale.setDefault(new Locale("zh", "HK"));
        assertTrue(LDJniHelper.isTraditionalChineseLanguage());
        Locale.setDefault(Locale.CHINA);
        assertFalse(LDJniHelper.isTraditionalChineseLanguage());
        // Both are needed: Chinese language and a country of TW or HK; English in Taiwan does not
        // count.
        Locale.setDefault(new Locale("en", "TW"));
        assertFalse(LDJniHelper.isTraditionalChineseLanguage());
    }

    @Test
    public void soundEffectsAreOffOnlyForListedBrands() {
        ShadowBuild.setBrand(" motorola ");
        // Spaces around the brand are ignored, but the brand must match a listed one whole:
        // "motorola-x" is not taken as motorola.
        assertFalse(LDJniHelper.checkSoundEffectAvailable());
        ShadowBuild.setBrand("motorola-x");
        assertTrue(LDJniHelper.checkSoundEffectAvailable());
    }
}
