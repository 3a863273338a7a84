package com.teltario.linkrim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LinkRimActivityTest {
    private LinkRimHost host;
    private LinkRimService service;
    private SharedPreferences prefs;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new LinkRimHost();
        service = host.startService();
        prefs = host.app.getSharedPreferences("com.teltario.linkrim", 0);
        prefs.edit().putBoolean("show_tutorial", false).putString("prev_version", "1.0").commit();
        grantNotificationAccess(true);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        host.stopService();
    }

    @Test
    public void mainScreenFollowsTheServiceAndClosesOnFinish() throws Exception {
        service.connectionState = LinkRimService.State.CONNECTED;
        LinkRimActivity main = launch().get();
        TextView status = main.findViewById(R.id.status);
        View disconnect = main.findViewById(R.id.btn_disconnect);
        assertTrue(LinkRimHost.await(() -> "Connected".contentEquals(status.getText())));
        assertEquals(View.VISIBLE, disconnect.getVisibility());
        assertEquals(1, service.mClients.size());
        assertTrue(LinkRimHost.await(() -> service.networkThread != null));

        disconnect.performClick();
        assertTrue(LinkRimHost.await(() -> "Waiting for connection".contentEquals(status.getText())));
        assertEquals(View.GONE, disconnect.getVisibility());
        assertEquals(LinkRimService.State.INITIALIZED, service.connectionState);

        host.app.sendBroadcast(new Intent("com.teltario.linkrim.action.FINISH_LINKRIMACTIVITY"));
        assertTrue(LinkRimHost.await(main::isFinishing));
    }

    @Test
    public void firstRunOpensTheTutorialAndBindsAfterIt() throws Exception {
        prefs.edit().remove("show_tutorial").remove("prev_version").commit();
        ActivityController<LinkRimActivity> main = launch();
        assertEquals(TutorialActivity.class.getName(), nextStarted().getComponent().getClassName());
        settle();
        assertTrue(service.mClients.isEmpty());
        assertFalse(prefs.getBoolean("show_tutorial", true));
        assertEquals("1.0", prefs.getString("prev_version", null));

        main.pause().resume();
        assertTrue(LinkRimHost.await(() -> service.mClients.size() == 1));
        assertNull(main.get().getFragmentManager().findFragmentByTag("about"));
    }

    @Test
    public void getStartedOpensTheDialogAndClearsTheNewFeatureIcon() throws Exception {
        LinkRimActivity main = launch().get();
        View icon = main.findViewById(R.id.new_feature_icon);
        assertEquals(View.VISIBLE, icon.getVisibility());

        main.findViewById(R.id.btn_download).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Get started", shadowOf(dialog).getTitle().toString());
        assertEquals(View.GONE, icon.getVisibility());
        assertFalse(prefs.getBoolean("notify_wifi_feature", true));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void howItWorksPagesTheTutorialAndBackClosesIt() throws Exception {
        LinkRimActivity main = launch().get();
        shadowOf(main).clickMenuItem(R.id.how_it_works);
        Intent next = nextStarted();
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<TutorialActivity> tutorial = Robolectric.buildActivity(TutorialActivity.class, next).setup();
        screens.add(tutorial);
        ViewPager pager = tutorial.get().findViewById(R.id.pager);
        int pages = main.getResources().getStringArray(R.array.tutorial_pages).length;
        assertEquals(pages, pager.getAdapter().getCount());
        pager.setCurrentItem(pages - 1, false);
        assertEquals(pages - 1, pager.getCurrentItem());

        tutorial.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(tutorial.get().isFinishing());
    }

    @Test
    public void notificationAccessMissingWarnsAndOpensTheSettings() throws Exception {
        grantNotificationAccess(false);
        LinkRimActivity main = launch().get();
        shadowOf(main).clickMenuItem(R.id.notification_access);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", nextStarted().getAction());

        assertTrue(LinkRimHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.notification_warning_message), shadowOf(warning).getMessage().toString());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", nextStarted().getAction());
    }

    @Test
    public void notificationAccessGrantedOpensNothing() throws Exception {
        launch();
        assertTrue(LinkRimHost.await(() -> service.mClients.size() == 1));
        settle();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(nextStarted());
    }

    @Test
    public void feedbackOpensTheForumAndBugReportSendsTheLogZip() throws Exception {
        LinkRimActivity main = launch().get();
        shadowOf(main).clickMenuItem(R.id.feedback_and_help);
        Intent forum = nextStarted();
        assertEquals(Intent.ACTION_VIEW, forum.getAction());
        assertEquals("uservoice://forum/" + main.getResources().getInteger(R.integer.asus_uservoice_forum_id_pclink),
                forum.getDataString());

        shadowOf(main).clickMenuItem(R.id.bug_report);
        Intent report = nextStarted();
        File zip = new File(host.app.getApplicationInfo().dataDir, "Log/log.zip");
        assertEquals(Intent.ACTION_SEND, report.getAction());
        assertEquals(Uri.fromFile(zip), report.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(zip.exists());
    }

    @Test
    public void rateNowStoresRatedAndOpensTheMarket() throws Exception {
        LinkRimActivity main = launch().get();
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.rate).isVisible());
        shadowOf(main).clickMenuItem(R.id.rate);
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());

        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("rated", false));
        Intent market = nextStarted();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.teltario.linkrim", market.getDataString());
        assertFalse(rate.isShowing());
    }

    @Test
    public void rateWithoutStoreOpensTheStoreAppSettings() throws Exception {
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.android.vending"));
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "com.android.settings.InstalledAppDetails";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(details, settings);
        shadowOf(host.app).checkActivities(true);

        LinkRimActivity main = launch().get();
        shadowOf(main).clickMenuItem(R.id.rate);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog enable = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(enable).getMessage().toString().contains("Google Play Store"));

        enable.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:com.android.vending", started.getDataString());
    }

    @Test
    public void rateIsHiddenInTheChinaRegion() throws Exception {
        ShadowSystemProperties.override("ro.product.name", "cn_xxx");
        LinkRimActivity main = launch().get();
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.rate).isVisible());
    }

    @Test
    public void aboutOpensOnceAfterAVersionChangeAndFromTheMenu() throws Exception {
        prefs.edit().putString("prev_version", "0.9").commit();
        ActivityController<LinkRimActivity> main = launch();
        DialogFragment about = aboutShown(main.get());
        assertEquals("LinkRim 1.0", ((TextView) about.getView().findViewById(R.id.about_text)).getText().toString());
        assertEquals("1.0", prefs.getString("prev_version", null));
        about.getView().findViewById(R.id.about_ok).performClick();
        assertTrue(LinkRimHost.await(() -> main.get().getFragmentManager().findFragmentByTag("about") == null));

        main.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.get().getFragmentManager().findFragmentByTag("about"));

        shadowOf(main.get()).clickMenuItem(R.id.about);
        assertNotNull(aboutShown(main.get()));
    }

    @Test
    public void trustListShowsTheTrustedPcsAndClears() throws Exception {
        prefs.edit().putStringSet("trustlist", new HashSet<>(Arrays.asList("OFFICE-PC")))
                .putStringSet("trustlistid", new HashSet<>(Arrays.asList("pc-1"))).commit();
        LinkRimActivity main = launch().get();
        shadowOf(main).clickMenuItem(R.id.trust_list);
        Intent next = nextStarted();
        assertEquals(TrustListActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<TrustListActivity> trust = Robolectric.buildActivity(TrustListActivity.class, next).setup();
        screens.add(trust);
        ListView list = trust.get().findViewById(R.id.trust_list_view);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("OFFICE-PC", list.getAdapter().getItem(0));

        View clear = trust.get().findViewById(R.id.clear_trust_list);
        clear.performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(prefs.contains("trustlist"));
        assertFalse(prefs.contains("trustlistid"));

        clear.performClick();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void networkConsentAllowedIsRememberedAndBinds() throws Exception {
        ShadowSystemProperties.override("persist.sys.cta.security", "1");
        launch();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        settle();
        assertTrue(service.mClients.isEmpty());

        ((CheckBox) consent.findViewById(R.id.notshowbx)).setChecked(true);
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(LinkRimHost.await(() -> service.mClients.size() == 1));
        assertTrue(prefs.getBoolean("cta.remember.settings", false));
        assertTrue(prefs.getBoolean("cta.use.network", false));
    }

    @Test
    public void networkConsentDeniedClosesTheScreenAndIsRemembered() throws Exception {
        ShadowSystemProperties.override("persist.sys.cta.security", "1");
        LinkRimActivity main = launch().get();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) consent.findViewById(R.id.notshowbx)).setChecked(true);
        consent.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        assertTrue(prefs.getBoolean("cta.remember.settings", false));
        assertFalse(prefs.getBoolean("cta.use.network", true));

        int shown = ShadowDialog.getShownDialogs().size();
        assertTrue(launch().get().isFinishing());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void adbOffWarnsOnDisconnectYesOpensDeveloperSettingsNoCloses() throws Exception {
        Settings.Global.putInt(host.app.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        LinkRimActivity main = launch().get();
        assertTrue(LinkRimHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog adb = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.adb_warning_message), shadowOf(adb).getMessage().toString());

        adb.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, nextStarted().getAction());
        assertFalse(main.isFinishing());

        adb.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    @Config(qualifiers = "w720dp-h1280dp-xxhdpi")
    public void phoneModeMessageOnBigDisplayOkCloses() throws Exception {
        ShadowBuild.setModel("ASUS_T00N");
        LinkRimActivity main = launch().get();
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.pclink_only_works_in_phone_mode), shadowOf(message).getMessage().toString());

        message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    private ActivityController<LinkRimActivity> launch() {
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        ActivityController<LinkRimActivity> main = Robolectric.buildActivity(LinkRimActivity.class, launch).setup();
        screens.add(main);
        return main;
    }

    private Intent nextStarted() {
        return shadowOf(host.app).getNextStartedActivity();
    }

    private void grantNotificationAccess(boolean granted) {
        Settings.Secure.putString(host.app.getContentResolver(), "enabled_notification_listeners",
                granted ? "com.teltario.linkrim/com.teltario.linkrim.NotificationListener" : null);
    }

    // Lets the messages between the screen and the service through both loopers
    private void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(service.serviceHandler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DialogFragment aboutShown(LinkRimActivity main) throws InterruptedException {
        assertTrue(LinkRimHost.await(() -> main.getFragmentManager().findFragmentByTag("about") != null));
        DialogFragment about = (DialogFragment) main.getFragmentManager().findFragmentByTag("about");
        assertTrue(about.getDialog().isShowing());
        return about;
    }
}
