/*
 * Runs the main screen of the PC link app. It shows the connection status and disconnect/download
 * buttons, and gates network use behind a "cta" choice whenever the system property
 * persist.sys.cta.security is "1". On resume it either launches the tutorial on first run or
 * checks the stored version, binds to LinkRimService, starts a DeviceBroadcastThread and posts a
 * five-minute timeout task. On pause it stops that thread, cancels the timeout and dismisses open
 * dialogs, and on stop it unregisters from the service and unbinds. Helpers built with this
 * activity (handler, connector, receiver, dialog listeners) reach its package-private fields and
 * methods.
 */
package com.teltario.linkrim;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.linkrim.pclink.FeedbackUtils;
import com.teltario.linkrim.pclink.ReflectionHelper;

/**
 * Serves as the click listener for both views and dialogs. The dialog callback is wired only to
 * the ADB warning dialog; every other dialog gets its own listener object.
 */
public class LinkRimActivity extends Activity implements DialogInterface.OnClickListener, View.OnClickListener {

    /**
     * Created in onCreate around mHandler and passed as replyTo when unregistering.
     * remoteMessenger stays null until something else sets it, and sendMessage drops messages
     * while it is null.
     */
    Messenger mMessenger;
    Messenger remoteMessenger;

    /**
     * Set by onPCLinkConnected and cleared by onPCLinkDisconnected and onStop; onResume resets the
     * status UI only while it is false.
     */
    private boolean mConnected;
    private TextView statusText;
    private Button disconnectButton;
    private Button downloadButton;
    private ImageView newFeatureIcon;

    /**
     * Non-null only while a thread is running; broadcastRunning is true between onResume and
     * onPause.
     */
    private DeviceBroadcastThread broadcastThread = null;
    /**
     * Set as soon as bindService is called, whatever that call returns, so unbindFromService
     * trusts it alone.
     */
    private boolean bound;
    private boolean broadcastRunning = false;
    private Dialog adbWarningDialog;
    Dialog getStartedDialog;
    Dialog notificationWarningDialog;
    private AlertDialog rateDialog;
    private AlertDialog phoneModeDialog;
    private Dialog ctaDialog;

    /**
     * True unless the cta property is "1"; in that case it comes from the stored choice or the cta
     * dialog.
     */
    boolean useNetwork = false;
    boolean ctaRemembered = false;

    private static final long WAIT_UNTIL_TIMEOUT = 300000;  // 300*1000 ms, aka 5 mins
    Handler mHandler = new ReplyHandler(this);
    private ServiceConnection serviceConnection = new ServiceConnector(this);
    BroadcastReceiver mReceiver = new FinishReceiver(this);
    Runnable timeoutTask = new TimeoutTask(this);

    /**
     * Starts a thread only when network use is allowed and the activity is between onResume and
     * onPause, and never creates a second one while broadcastThread is set.
     */
    final void startBroadcast() {

        if (!useNetwork) {
            Log.w("LinkRimActivity", "CN sku disallow network.");
            return;
        }
        // Create a thread for broadcast service
        if(broadcastRunning) {
            if (broadcastThread == null) {
                broadcastThread = new DeviceBroadcastThread(this);
                broadcastThread.start();
            }
        }
    }

    /**
     * Clears the reference after interrupting, because a Java Thread cannot be restarted and the
     * next startBroadcast must create a fresh one.
     */
    final void stopBroadcast() {
        if(broadcastThread != null){
            broadcastThread.interrupt();
            broadcastThread = null;
        }
    }

    final void bindToService() {
        Intent intent = new Intent(getApplicationContext(), LinkRimService.class);
        this.bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        bound = true;
    }

    /**
     * The unregister message is sent while the binding still exists, then the service is unbound.
     * The bound guard keeps a second onStop from calling unbindService on a connection that is no
     * longer registered, which Android rejects with IllegalArgumentException.
     */
    private void unbindFromService() {
        // Unbind from the service
        if (bound) {
            // 2: unregister this client at the service
            Message msg = Message.obtain(null, 2);
            msg.replyTo = mMessenger;
            sendMessage(msg);

            unbindService(serviceConnection);
            bound = false;
        }
    }

    private void registerFinishReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.teltario.linkrim.action.FINISH_LINKRIMACTIVITY");
        // Only senders holding the given permission can deliver this action; the receiver is
        // unregistered in onDestroy.
        registerReceiver(mReceiver, intentFilter, "com.teltario.linkrim.permission.PCLINK", null);
    }

    /**
     * Called before setContentView, so the dialog can appear over an activity that has no layout
     * yet.
     */
    private void checkPhoneMode() {
        if (!ReflectionHelper.isSupportedDevice(this)) {
            phoneModeDialog = ReflectionHelper.showMessageDialog(this, getString(R.string.pclink_only_works_in_phone_mode), new PhoneModeDismissListener(this));
            phoneModeDialog.show();
        }
    }

    private void showAdbDialog() {
        if (adbWarningDialog == null) {
            adbWarningDialog = new AlertDialog.Builder(this)
                    .setMessage(getResources().getString(R.string.adb_warning_message))
                    .setTitle(R.string.app_name)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setPositiveButton(android.R.string.yes, this)
                    .setNegativeButton(android.R.string.no, this)
                    .show();
        } else {
            adbWarningDialog.show();
        }
    }

    /**
     * Each value goes in its own committed edit, with the remember flag first. onCreate reads
     * cta.use.network with a default of false, so a missing value counts as a deny.
     */
    final void saveCtaSettings() {
        SharedPreferences pref = getSharedPreferences("com.teltario.linkrim", Context.MODE_PRIVATE);
        pref.edit().putBoolean("cta.remember.settings", true).commit();
        pref.edit().putBoolean("cta.use.network", useNetwork).commit();
    }

    /**
     * Any older dialog is dismissed first so dialogs don't stack. The dialog cannot be cancelled,
     * so the user must press allow or deny.
     */
    private void showCtaDialog() {
        if (ctaDialog != null) {
            ctaDialog.dismiss();
            ctaDialog = null;
        }

        View v = View.inflate(this, R.layout.cta_warning, null);
        CheckBox cb = (CheckBox) v.findViewById(R.id.notshowbx);
        cb.setOnCheckedChangeListener(new CtaCheckedListener(this));

        ctaDialog = new AlertDialog.Builder(this)
            .setView(v)
            .setTitle(R.string.cta_act_use_network_title)
            .setIconAttribute(android.R.attr.alertDialogIcon)
            .setCancelable(false)
            .setPositiveButton(R.string.cta_btn_allow, new CtaAllowListener(this))
            .setNegativeButton(R.string.cta_btn_deny, new CtaDenyListener(this))
            .show();
    }

    /**
     * Replaces any previous warning, and as it cannot be cancelled the user must answer yes or no.
     */
    final void showNotificationWarning() {
        // dismiss old dialog if exist
        if (notificationWarningDialog != null) {
            notificationWarningDialog.dismiss();
            notificationWarningDialog = null;
        }

        notificationWarningDialog = new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.notification_warning_message))
                .setTitle(R.string.app_name)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new NotificationAllowListener(this))
                .setNegativeButton(android.R.string.no, new NotificationDenyListener(this))
                .show();
    }

    /**
     * Returns the system status_bar_height dimension only on the default display, or when no
     * display is reported. On any other display, or when the resource id is 0 because the
     * dimension is absent, it returns 0.
     */
    private int getStatusBarHeight() {
        int result = 0;

        Display display = getWindowManager().getDefaultDisplay();
        if (display == null || display.getDisplayId() == Display.DEFAULT_DISPLAY) {
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    /**
     * Built once and reused on later clicks; onPause only dismisses it, so the same instance is
     * shown again.
     */
    private void showGetStartedDialog() {
        if (getStartedDialog == null) {
            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.download_dialog, null);
            TextView description = (TextView) dialogView.findViewById(R.id.description);
            description.setText(Html.fromHtml(getString(R.string.get_started_description)));
            getStartedDialog = new AlertDialog.Builder(LinkRimActivity.this)
                    .setTitle(R.string.get_started)
                    .setView(dialogView)
                    .setPositiveButton(android.R.string.yes, new GetStartedListener(this))
                    .show();
        } else {
            getStartedDialog.show();
        }
    }

    private void sendDisconnectBroadcast() {
        Log.d("LinkRimActivity", "Send disconnect pc link intent from LinkRimActivity");
        Intent intent = new Intent("com.teltario.linkrim.action.DISCONNECT_PCLINK");
        sendBroadcast(intent);
    }

    /**
     * startService puts the service in the started state, so it keeps running independently of
     * this activity's binding, which onStop drops.
     */
    final void onPCLinkConnected() {
        Log.i("LinkRimActivity", "onPCLinkConnected");
        mConnected = true;
        statusText.setText(R.string.connected);
        disconnectButton.setVisibility(View.VISIBLE);
        disconnectButton.setClickable(true);
        Intent serviceIntent = new Intent(getApplicationContext(), LinkRimService.class);
        startService(serviceIntent);
    }

    final void onPCLinkDisconnected() {
        Log.i("LinkRimActivity", "onPCLinkDisconnected");
        mConnected = false;
        statusText.setText(R.string.waiting_for_connection);
        disconnectButton.setVisibility(View.GONE);
        // The driver enable is attempted first. The ADB dialog appears only if that returns false
        // and ADB_ENABLED reads 0, which is also the default when the setting is missing.
        if (!ReflectionHelper.enablePCLinkDriver(getApplicationContext(), true) && Settings.Global.getInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 0) {
            Log.d("LinkRimActivity", "PC Link driver and ADB not available, show adb dialog");
            showAdbDialog();
        }
    }

    private void showAboutDialog(boolean option) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

        AboutDialogFragment aboutFragment = AboutDialogFragment.newInstance(option);
        aboutFragment.show(fragmentTransaction, "about");
    }

    /**
     * Failures are only logged; callers get no signal whether delivery happened.
     */
    final void sendMessage(Message message) {
        if (remoteMessenger != null) {
            try {
                remoteMessenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // For the ADB warning, yes opens developer settings and no closes the activity.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_disconnect: {
                // Stays unclickable until onPCLinkConnected enables it again, so repeated taps
                // don't send repeated disconnect broadcasts.
                disconnectButton.setClickable(false);
                sendDisconnectBroadcast();
                break;
            }
            case R.id.btn_download: {
                SharedPreferences pref = getSharedPreferences("com.teltario.linkrim", Context.MODE_PRIVATE);
                // isShown is true only if the icon and all its ancestors are visible. The stored
                // false keeps onResume from showing the icon again.
                if (newFeatureIcon.isShown()){
                    newFeatureIcon.setVisibility(View.GONE);
                    pref.edit().putBoolean("notify_wifi_feature", false).commit();
                }
                showGetStartedDialog();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The phone mode check runs before the layout is inflated.
        checkPhoneMode();
        setContentView(R.layout.main);

        final TextView titleColor = (TextView) findViewById(R.id.textViewColorful);
        // Sizes the coloured strip to the status bar height, which is 0 on a secondary display.
        titleColor.setHeight(getStatusBarHeight());
        titleColor.setBackgroundColor(getResources().getColor(R.color.status_bar_color));

        statusText = (TextView) findViewById(R.id.status);
        statusText.setText(R.string.waiting_for_connection);

        disconnectButton = (Button) findViewById(R.id.btn_disconnect);
        downloadButton = (Button) findViewById(R.id.btn_download);
        disconnectButton.setBackgroundResource(R.drawable.main_button);
        downloadButton.setBackgroundResource(R.drawable.main_button);

        disconnectButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);

        // new feature icon on the download button
        newFeatureIcon = (ImageView) findViewById(R.id.new_feature_icon);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setTitle("");
            actionBar.setIcon(android.R.color.transparent);
        }

        mMessenger = new Messenger(mHandler);

        // When the property is "1": a remembered deny finishes the activity, a remembered allow
        // sets useNetwork, and with nothing remembered the cta dialog is shown while useNetwork
        // stays false. Any other value, including null, allows the network.
        String ctaSec = ReflectionHelper.getSystemProperty("persist.sys.cta.security");
        Log.d("LinkRimActivity", "cta security = " + ctaSec);
        if (ctaSec != null && ctaSec.equals("1")) {
            Log.w("LinkRimActivity", "cta mechanism start");
            SharedPreferences pref = getSharedPreferences("com.teltario.linkrim", Context.MODE_PRIVATE);
            ctaRemembered = pref.getBoolean("cta.remember.settings", false);
            if (ctaRemembered) {
                useNetwork = pref.getBoolean("cta.use.network", false);
                if (!useNetwork) {
                    finish();  // no need to run me
                }
            } else {
                showCtaDialog();
            }

        } else {
            useNetwork = true;
        }

        // Registered even when finish() was called above, and balanced by the unregister in
        // onDestroy.
        registerFinishReceiver();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_main, menu);
        // The rate entry is hidden when ReflectionHelper.isChinaRegion() returns true.
        if (ReflectionHelper.isChinaRegion()) {
            menu.findItem(R.id.rate).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.how_it_works: {
                setTheme(R.style.AppTutorialTheme);
                Intent intent = new Intent(getApplicationContext(), TutorialActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.notification_access:
                Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                startActivity(intent);
                break;
            case R.id.feedback_and_help:
                FeedbackUtils.start(this);
                break;
            case R.id.bug_report:
                FeedbackUtils.launch(this);
                break;
            case R.id.rate:
                // Kept in a field so onPause can dismiss it.
                rateDialog = ReflectionHelper.showRateDialog(getApplicationContext(), true);
                break;
            case R.id.about:
                showAboutDialog(true);
                break;
            case R.id.trust_list: {
                startActivity(new Intent(getApplicationContext(), TrustListActivity.class));
                break;
            }
            default:
                // Unhandled items go to the superclass, and its return value is passed on.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onPause() {
        // Cleared before stopping, so a startBroadcast called while paused creates no thread.
        broadcastRunning = false;
        Log.d("LinkRimActivity", "StopBroadcast Thread after receive onPause().");
        stopBroadcast();
        // Cancels the pending timeout; onResume posts it again with the full 300000 ms delay.
        mHandler.removeCallbacks(timeoutTask);
        super.onPause();
        if (adbWarningDialog != null) {
            adbWarningDialog.dismiss();
        }
        if (getStartedDialog != null) {
            getStartedDialog.dismiss();
        }
        if (rateDialog != null) {
            rateDialog.dismiss();
        }

        if (phoneModeDialog != null) {
            phoneModeDialog.dismiss();
        }

        if (notificationWarningDialog != null) {
            notificationWarningDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        String prevVersion = null;
        String version = null;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // If the package lookup fails, version stays null.
            version = String.valueOf(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        SharedPreferences pref = getSharedPreferences("com.teltario.linkrim", Context.MODE_PRIVATE);
        boolean showTutorial = pref.getBoolean("show_tutorial", true);
        // First run: the tutorial flag is cleared and the current version stored, so the about
        // dialog does not also appear on the next resume. This branch does not bind to the
        // service.
        if (!isFinishing() && showTutorial) {
            setTheme(R.style.AppTutorialTheme);
            pref.edit().putBoolean("show_tutorial", false).commit();
            pref.edit().putString("prev_version", version).commit();
            startActivity(new Intent(getApplicationContext(), TutorialActivity.class));
        } else {
            if (!mConnected) {
                disconnectButton.setVisibility(View.GONE);
                statusText.setText(R.string.waiting_for_connection);
            }
            prevVersion = pref.getString("prev_version", null);

            // This is a substring check, not an equality check. For example, a stored "1.2.0"
            // contains version "1.2", so no dialog appears; a stored "2.0.1" against "2.1" gives
            // -1, so the about dialog is shown and "2.1" is stored.
            if (prevVersion == null || prevVersion.indexOf(version) == -1) {
                showAboutDialog(false);
                pref.edit().putString("prev_version", version).commit();
            }

            // set the download button with a new feature button
            if (pref.getBoolean("notify_wifi_feature", true)) {
                newFeatureIcon.setVisibility(View.VISIBLE);
            }

            // Binds only when network use is allowed; onStop undoes the binding.
            if (useNetwork) {
                bindToService();
            }
        }

        // Hides the download button while ActivityManager reports an automated monkey test.
        if (ActivityManager.isUserAMonkey()) {
            Log.i("LinkRimActivity", "Monkey test is running. Hide download link.");
            downloadButton.setVisibility(View.GONE);
        }

        broadcastRunning = true;
        // Reached on every resume, including the tutorial branch, but startBroadcast still refuses
        // without useNetwork.
        startBroadcast();

        // Posted once per resume; because onPause removes it, at most one copy is pending.
        mHandler.postDelayed(timeoutTask, WAIT_UNTIL_TIMEOUT);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the flag so the next onResume shows the waiting state again, then unregisters
        // from the service and unbinds.
        mConnected = false;
        unbindFromService();
    }
}
