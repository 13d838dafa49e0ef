/*
 * Runs the gate a user must pass before reaching Main. When a Countdown finishes, it calls
 * continueCheck, which checks the emulator policy, derives and stores a hashed device id, and
 * requires a data connection unless the user chose to go on without one. It then runs the
 * Licenser, sends unregistered users to Subscribe, and requires GPS. Each failed step shows a
 * dialog through displayDialog, whose buttons either quit or call continueCheck again, and returns
 * from Subscribe or location settings come back through onActivityResult into continueCheck. State
 * lives in static fields so a recreated activity reuses the running countdown and licenser;
 * onDestroy clears them only on a real exit.
 */
package com.welledor.avertinoo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.welledor.avertinoo.R;
import com.welledor.avertinoo.application.Avertinoo;
import com.welledor.avertinoo.bgm.BgmActivity;
import com.welledor.avertinoo.classes.Countdown;
import com.welledor.avertinoo.classes.Licenser;
import com.welledor.avertinoo.classes.Md5;

public class Startup extends BgmActivity {
    /**
     * Request codes that onActivityResult uses to tell a return from location settings apart from
     * a return from Subscribe.
     */
    private static final int REQUEST_CODE_LOCATION = 1;
    private static final int REQUEST_CODE_SUBSCRIBE = 2;
    /**
     * Dialog ids passed to displayDialog and matched in onCreateDialog, so each must stay
     * distinct.
     */
    private static final int DIALOG_EMULATOR = 1;
    private static final int DIALOG_WIFI_REQUIRED = 2;
    private static final int DIALOG_DATA_DISABLED = 3;
    private static final int DIALOG_LICENSE_BUY = 4;
    private static final int DIALOG_LICENSE_RETRY = 5;
    private static final int DIALOG_GPS_DISABLED = 6;
    /**
     * Static so that an instance created again, for example after a configuration change, finds
     * the running countdown and does not start a second one.
     */
    private static Countdown countdown;
    /**
     * True once the user chose to continue from the no-data dialog, letting continueCheck skip the
     * connection test. It is null until onCreate sets it to false, and onDestroy resets it to null
     * on exit.
     */
    private static Boolean passData;
    private static Handler handler;
    private static Licenser licenser;
    /**
     * Latest instance, replaced in each onCreate, so the countdown's onFinish reaches the current
     * activity rather than the one that created the countdown.
     */
    private static Startup activity;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.startup);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Recreated with each instance, and displayDialog posts through it.
        Startup.handler = new Handler();
        Startup.activity = this;
        if (Startup.passData == null) {
            Startup.passData = false;
        }
        // Only the first creation starts a countdown; later instances rely on the static one still
        // running.
        if (Startup.countdown == null) {
            Startup.countdown = new Countdown(2, 1000) {
                @Override
                public void onFinish() {
                    // The countdown can fire after the user has left; checks then must not open
                    // dialogs on a finishing activity.
                    if (!Startup.activity.isFinishing()) {
                        Startup.activity.continueCheck();
                    }
                }
            }.start();
        }
    }

    @Override
    protected void onDestroy() {
        // isFinishing separates a real exit from a configuration change. On a change, the static
        // countdown, licenser and flags are kept for the next instance.
        if (this.isFinishing()) {
            if (Startup.countdown != null) {
                Startup.countdown.cancel();
                Startup.countdown = null;
            }
            if (Startup.licenser != null) {
                Startup.licenser.onDestroy();
                Startup.licenser = null;
            }
            Startup.passData = null;
            Startup.handler = null;
            Startup.activity = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // Coming back from location settings re-runs every check whatever the result code, so
        // isGpsEnabled reads the new setting.
        case REQUEST_CODE_LOCATION: {
            this.continueCheck();
            break;
        }
        // Subscribe sets RESULT_OK only after a confirmed registration. Any other result,
        // including leaving with back, ends startup.
        case REQUEST_CODE_SUBSCRIBE: {
            switch (resultCode) {
            case Activity.RESULT_OK:
                this.continueCheck();
                break;
            default:
                this.finish();
                break;
            }
        }
        }
    }

    /**
     * Walks the ordered checks and stops at the first that fails. It is called again from dialogs,
     * the licenser and onActivityResult, so steps already done are skipped on later calls: a
     * stored openid, the licensed flag and an existing licenser.
     */
    private void continueCheck() {
        // On an emulator the license check is replaced by marking the app licensed, unless
        // emulators are disallowed, in which case only the quit dialog is offered.
        if (Avertinoo.isemulator) {
            if (!Avertinoo.allowemulator) {
                this.displayDialog(Startup.DIALOG_EMULATOR);
                return;
            }
            Avertinoo.preferences.setLicensed(true);
        }
        // The id is derived once and stored hashed, so later calls see a non-empty stored value
        // and skip this block.
        if (Avertinoo.preferences.getOpenId().equals("")) {
            String openid = null;
            if (Avertinoo.isemulator) {
                openid = "emulator";
            }
            if (openid == null) {
                // Fallback order is the fixed emulator text, then the telephony device id, then
                // the Wi-Fi MAC address. If none is available, the Wi-Fi dialog lets the user
                // retry.
                final TelephonyManager phoneman = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                if (phoneman != null) {
                    openid = phoneman.getDeviceId();
                }
                if (openid == null) {
                    final WifiManager wifiman = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiinfo = null;
                    if (wifiman != null) {
                        wifiinfo = wifiman.getConnectionInfo();
                    }
                    if (wifiinfo != null) {
                        openid = wifiinfo.getMacAddress();
                    }
                    if (openid == null) {
                        this.displayDialog(Startup.DIALOG_WIFI_REQUIRED);
                        return;
                    }
                }
            }
            // Only the MD5 of the raw identifier is kept; the Licenser here and Subscribe both
            // read this stored value.
            Avertinoo.preferences.setOpenId(Md5.encode(openid));
        }
        // With passData set, a user who chose to continue without data passes this test on every
        // later call in the same run.
        if (Startup.passData || this.isDataEnabled()) {
            // Created once and reused across calls and instances. On success, its callbacks call
            // continueCheck again, which then finds isLicensed true and moves on.
            if (Startup.licenser == null) {
                Startup.licenser = new Licenser(this, Avertinoo.preferences.getOpenId()) {
                    @Override
                    public void onCheck() {
                        // Licenser callbacks may arrive after the user left, so each one first
                        // checks that the activity is still active.
                        if (!Startup.this.isFinishing()) {
                            Avertinoo.notifier.show(R.string.startup_license_checking, true);
                        }
                    }

                    @Override
                    public void onAllow() {
                        if (!Startup.this.isFinishing()) {
                            Avertinoo.notifier.show(R.string.startup_license_allow, true);
                            Avertinoo.preferences.setLicensed(true);
                            // Re-entering continueCheck now skips the license check and goes on to
                            // registration and GPS.
                            Startup.this.continueCheck();
                        }
                    }

                    @Override
                    public void onForbid() {
                        if (!Startup.this.isFinishing()) {
                            Avertinoo.notifier.show(R.string.startup_license_forbid, true);
                            Startup.this.displayDialog(Startup.DIALOG_LICENSE_BUY);
                        }
                    }

                    @Override
                    public void onRetry() {
                        if (!Startup.this.isFinishing()) {
                            Avertinoo.notifier.show(R.string.startup_license_retry, true);
                            Startup.this.displayDialog(Startup.DIALOG_LICENSE_RETRY);
                        }
                    }

                    @Override
                    public void onError(int code) {
                        if (!Startup.this.isFinishing()) {
                            // Known codes 1 to 6 each pick a matching message, and any other code
                            // gets the generic one. No dialog or further call follows, so the flow
                            // stops at this message.
                            switch (code) {
                            case 1: {
                                Avertinoo.notifier.show(R.string.startup_license_error_invalid_package_name, true);
                                break;
                            }
                            case 2: {
                                Avertinoo.notifier.show(R.string.startup_license_error_non_matching_uid, true);
                                break;
                            }
                            case 3: {
                                Avertinoo.notifier.show(R.string.startup_license_error_not_market_managed, true);
                                break;
                            }
                            case 4: {
                                Avertinoo.notifier.show(R.string.startup_license_error_check_in_progress, true);
                                break;
                            }
                            case 5: {
                                Avertinoo.notifier.show(R.string.startup_license_error_invalid_public_key, true);
                                break;
                            }
                            case 6: {
                                Avertinoo.notifier.show(R.string.startup_license_error_missing_permission, true);
                                break;
                            }
                            default: {
                                Avertinoo.notifier.show(R.string.startup_license_error_unknown, true);
                                break;
                            }
                            }
                        }
                    }
                };
            }
            // Order is license, then registration, then GPS. With all three satisfied, Main starts
            // and this activity finishes, so onDestroy clears the static state.
            if (!Avertinoo.preferences.isLicensed()) {
                Startup.licenser.check();
            } else if (!Avertinoo.preferences.isRegistred()) {
                final Intent intent = new Intent(this, Subscribe.class);
                this.startActivityForResult(intent, Startup.REQUEST_CODE_SUBSCRIBE);
            } else if (!this.isGpsEnabled()) {
                this.displayDialog(Startup.DIALOG_GPS_DISABLED);
            } else {
                this.startActivity(new Intent(this, Main.class));
                this.finish();
            }
        } else {
            this.displayDialog(Startup.DIALOG_DATA_DISABLED);
        }
    }

    /**
     * Any exception, such as from a missing location service, leaves the result false, which leads
     * to the GPS dialog.
     */
    private boolean isGpsEnabled() {
        boolean enabled = false;
        try {
            final LocationManager location = (LocationManager) this.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            enabled = location.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        catch (Exception except) {
        }
        return enabled;
    }

    /**
     * A connection that is still being set up also counts as enabled. With no active network, the
     * null network info raises an exception that is caught, and false is returned.
     */
    private boolean isDataEnabled() {
        boolean enabled = false;
        try {
            final ConnectivityManager connection = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            enabled = connection.getActiveNetworkInfo().isConnectedOrConnecting();
        }
        catch (Exception except) {
        }
        return enabled;
    }

    /**
     * Posts showDialog to the handler instead of calling it directly. The dialog then opens on the
     * handler's thread after the current call returns, whichever thread the caller runs on.
     */
    private void displayDialog(final int id) {
        if (!this.isFinishing()) {
            Startup.handler.post(new Runnable() {
                public void run() {
                    Startup.this.showDialog(id);
                }
            });
        }
    }

    /**
     * Builds a dialog the first time its id is shown. Every dialog is non-cancelable, so the user
     * must pick a button, and an unknown id yields null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == Startup.DIALOG_EMULATOR) {
            dialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.application_icon)
                .setTitle(R.string.startup_emulator_dialog_title)
                .setMessage(R.string.startup_emulator_dialog_message)
                .setNegativeButton(R.string.startup_emulator_dialog_quit_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Startup.this.finish();
                    }
                }).setCancelable(false)
                .create();
        } else if (id == Startup.DIALOG_WIFI_REQUIRED) {
            dialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.application_icon)
                .setTitle(R.string.startup_wifi_required_dialog_title)
                .setMessage(R.string.startup_wifi_required_dialog_message)
                .setPositiveButton(R.string.startup_wifi_required_dialog_retry_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Startup.this.continueCheck();
                    }
                }).setNegativeButton(R.string.startup_wifi_required_dialog_quit_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Startup.this.finish();
                    }
                }).setCancelable(false)
                .create();
        } else if (id == Startup.DIALOG_DATA_DISABLED) {
            dialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.application_icon)
                .setTitle(R.string.startup_data_disabled_dialog_title)
                .setMessage(R.string.startup_data_disabled_dialog_message)
                .setPositiveButton(R.string.startup_data_disabled_dialog_continue_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Stored in the static field so later continueCheck calls, such as after
                        // subscribing, do not ask again.
                        Startup.passData = true;
                        Startup.this.continueCheck();
                    }
                }).setNegativeButton(R.string.startup_data_disabled_dialog_quit_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Startup.this.finish();
                    }
                }).setCancelable(false)
                .create();
        } else if (id == Startup.DIALOG_LICENSE_BUY) {
            dialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.application_icon)
                .setTitle(R.string.startup_license_forbid)
                .setMessage(R.string.startup_license_dialog_buy_message)
                .setPositiveButton(R.string.startup_license_dialog_buy_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the store page built from this app's package name, then ends
                        // startup.
                        final String url = "http://market.android.com/details?id=" + Startup.this.getPackageName();
                        final Uri uri = Uri.parse(url);
                        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        Startup.this.startActivity(intent);
                        Startup.this.finish();
                    }
                }).setNegativeButton(R.string.startup_license_dialog_quit_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Startup.this.finish();
                    }
                }).setCancelable(false)
                .create();
        } else if (id == Startup.DIALOG_LICENSE_RETRY) {
            dialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.application_icon)
                .setTitle(R.string.startup_license_retry)
                .setMessage(R.string.startup_license_dialog_retry_message)
                .setPositiveButton(R.string.startup_license_dialog_retry_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Retries only the license check; its callbacks resume the flow or show a
                        // dialog again.
                        Startup.licenser.check();
                    }
                }).setNegativeButton(R.string.startup_license_dialog_quit_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Startup.this.finish();
                    }
                }).setCancelable(false)
                .create();
        } else if (id == Startup.DIALOG_GPS_DISABLED) {
            dialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.application_icon)
                .setTitle(R.string.startup_gps_disabled_dialog_title)
                .setMessage(R.string.startup_gps_disabled_dialog_message)
                .setPositiveButton(R.string.startup_gps_disabled_dialog_settings_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // The return from settings arrives in onActivityResult under
                        // REQUEST_CODE_LOCATION.
                        Startup.this.startActivityForResult(intent, Startup.REQUEST_CODE_LOCATION);
                    }
                }).setNegativeButton(R.string.startup_gps_disabled_dialog_quit_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Startup.this.finish();
                    }
                }).setCancelable(false)
                .create();
        }
        return dialog;
    }
}
