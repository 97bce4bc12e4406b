/*
 * Starts the app: it loads recent calls from the call log database into a static list in the
 * background, then routes by stored account and network state. With no account and a connection,
 * it shows a permission notice on Android M and later and requests any missing permissions, then
 * starts OdioLibService and opens login once the service reports running. With a stored account,
 * it makes sure the service runs and opens Home, or first hands off to LauncherHelper to obtain
 * the API domain when none is stored. With neither, it shows a network error dialog that closes
 * the activity. Denied permissions lead to rationale dialogs that ask again, or to the system app
 * settings page, and onResume rechecks after the user comes back from there.
 */
package com.raltatro.pro.ui.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.raltatro.pro.Libs.AccountManager;
import com.raltatro.pro.Libs.OdioLibService;
import com.raltatro.pro.R;
import com.raltatro.pro.calllog.CallLogEntry;
import com.raltatro.pro.data.database.CallLogDatabase;
import com.raltatro.pro.support.AppConfig;
import com.raltatro.pro.support.FormatUtils;
import com.raltatro.pro.support.SettingsStore;
import com.raltatro.pro.ui.home.Home;
import com.raltatro.pro.ui.login.Login;
import com.raltatro.pro.support.NetworkChecker;

import java.util.ArrayList;
import java.util.Calendar;

public class LauncherActivity extends Activity {
    /**
     * Several of these fields are package-visible rather than private, so other classes in this
     * package can read or set them.
     */
    AccountManager libManager;
    SettingsStore prefs;
    private Handler handler;
    private WaitForServiceThread waitThread;
    /**
     * The four boolean fields hold the outcome of the last permission request result, and the four
     * int fields hold the last checkSelfPermission values written by hasAllPermissions.
     */
    boolean audioGranted;
    int audioPermission;
    CallLogDatabase callLogDb;
    /**
     * Static and public, so the loaded entries outlive this activity and are shared with any other
     * code that reads LauncherActivity.callLogs in the same process; LoadCallLogTask only appends
     * to it.
     */
    public static ArrayList<CallLogEntry> callLogs = new ArrayList<>();
    boolean phoneStateGranted;
    int phoneStatePermission;
    boolean readContactsGranted;
    int readContactsPermission;
    /**
     * Static flag that is true only after the user was sent to the system app settings page;
     * onResume uses it to decide whether to recheck permissions, and it starts out false.
     */
    static boolean returnedFromSettings;
    LauncherHelper startupChecker;
    boolean writeContactsGranted;
    int writeContactsPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_launcher);
        this.libManager = AccountManager.getInstance();
        this.prefs = new SettingsStore(this);
        // The list is static and the task only appends, so loading only when it is empty keeps a
        // second launch in the same process from adding every call again.
        if (callLogs.size() == 0) {
            this.callLogDb = new CallLogDatabase(this);
            this.callLogDb.close();
            // The string argument is ignored by doInBackground; the task reads straight from the
            // database.
            new LoadCallLogTask().execute(new String[]{""});
        }
        NetworkChecker checker = new NetworkChecker(this);
        // First-launch path: no account is stored and the device has a connection. A stored
        // account takes the next branch even when offline.
        if (this.prefs.getAccountNo() == null && checker.isConnected()) {
            this.startupChecker = new LauncherHelper(this);
            try {
                // Any exception from LauncherHelper.start is printed and startup carries on to the
                // permission step.
                this.startupChecker.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.prefs.setLaunchStatus(true);

            // Below Android M, permissions are granted at install time, so navigation can go ahead
            // without the notice dialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCanceledOnTouchOutside(false);
                dialog.onBackPressed();
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.dialog_permission_infoalert);
                TextView body = (TextView) dialog.findViewById(R.id.body);
                Button okbt = (Button) dialog.findViewById(R.id.submit_butn);
                body.setText(getResources().getString(R.string.PermissionDes));
                okbt.setText(getResources().getString(R.string.ok));
                okbt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        dialog.dismiss();
                        // Permissions are checked again at click time, because they can already be
                        // granted, for example after a reinstall that kept them; only missing ones
                        // lead to a system request.
                        if (LauncherActivity.this.hasAllPermissions()) {
                            LauncherActivity.this.initAndNavigate();
                        } else {
                            LauncherActivity.this.requestAppPermissions();
                        }
                    }
                });
                dialog.show();
            }else{
                initAndNavigate();
            }
        } else if (this.prefs.getAccountNo() != null) {
            initAndNavigate();
            try {
                // The stored country code is parsed into AppConfig.countryCode. If it is missing
                // or not a number, the parse error is swallowed and countryCode keeps its current
                // value.
                AppConfig.countryCode = Integer.parseInt(this.prefs.prefs.getString("countrycode", null));
            } catch (NumberFormatException e2) {
            }
            this.prefs.setLaunchStatus(true);
            this.prefs.setIsLoginFirst(false);
            // A domain that is null or only whitespace counts as missing, for example "  " trims
            // to length 0.
            if (this.prefs.getApiDomain() == null || this.prefs.getApiDomain().trim().length() <= 0) {
                this.startupChecker = new LauncherHelper(this);
                try {
                    // Both outcomes return at once, so when the domain is missing, this method
                    // never opens Home itself and relies on LauncherHelper.
                    this.startupChecker.fetchDomainAndOpenHome();
                    return;
                } catch (Exception e3) {
                    e3.printStackTrace();
                    return;
                }
            } else {
                // finish removes the launcher from the back stack, so pressing back in Home does
                // not return here.
                startActivity(new Intent(this, Home.class));
                finish();
            }
        } else {
            // No account and no connection: the dialog cannot be cancelled by touch or back, so
            // its button, which closes the activity, is the only way out.
            final Dialog dialog2 = new Dialog(this);
            dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog2.setContentView(R.layout.dialog_networkerrorpopup);
            dialog2.setCancelable(false);
            dialog2.setCanceledOnTouchOutside(false);

            TextView title = (TextView) dialog2.findViewById(R.id.title);
            TextView body = (TextView) dialog2.findViewById(R.id.body);
            Button okbt = (Button) dialog2.findViewById(R.id.ok_butn);

            title.setText(getResources().getString(R.string.network_connection_error));
            body.setText(getResources().getString(R.string.network_connection_error_mgs));
            okbt.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    dialog2.dismiss();
                    LauncherActivity.this.finish();
                }
            });
            dialog2.show();
        }
    }

    /**
     * Refreshes the four cached check results and returns true only if all four are granted.
     */
    private boolean hasAllPermissions() {
        this.phoneStatePermission = ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.READ_PHONE_STATE");
        this.audioPermission = ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.RECORD_AUDIO");
        this.writeContactsPermission = ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.WRITE_CONTACTS");
        this.readContactsPermission = ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.READ_CONTACTS");
        // Each check runs against the application context, and all four must equal
        // PERMISSION_GRANTED; a single denial makes the whole result false.
        return this.phoneStatePermission == PackageManager.PERMISSION_GRANTED && this.audioPermission == PackageManager.PERMISSION_GRANTED && this.writeContactsPermission == PackageManager.PERMISSION_GRANTED && this.readContactsPermission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request code 200 must match the check in onRequestPermissionsResult, and the array order
     * fixes the index of each grant result there: 0 phone state, 1 audio, 2 write contacts, 3 read
     * contacts.
     */
    private void requestAppPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_PHONE_STATE", "android.permission.RECORD_AUDIO", "android.permission.WRITE_CONTACTS", "android.permission.READ_CONTACTS"}, 200);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes, or an empty result array, are ignored, and nothing
        // navigates.
        if (requestCode != 200 || grantResults.length <= 0) {
            return;
        }
        // The indexes follow the order of the array passed with request code 200, so this mapping
        // must change whenever that array does.
        this.phoneStateGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
        this.audioGranted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
        this.writeContactsGranted = grantResults[2] == PackageManager.PERMISSION_GRANTED;
        this.readContactsGranted = grantResults[3] == PackageManager.PERMISSION_GRANTED;

        if (this.phoneStateGranted && this.audioGranted && this.writeContactsGranted && this.readContactsGranted) {
            initAndNavigate();
            return;
        }

        // For a denied permission, shouldShowRequestPermissionRationale returns true when the
        // system will still show its prompt, and false after the user chose not to be asked again.
        // The branches are checked in this order, so the first permission that still allows a
        // prompt decides which dialog and preference flag are used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            returnedFromSettings = false;
            if (shouldShowRequestPermissionRationale("android.permission.READ_PHONE_STATE")) {
                // Pressing OK asks for all four permissions again with code 200, so the answer
                // comes back into this method; the loop ends when all are granted or no rationale
                // remains.
                final Dialog dialog = new Dialog(LauncherActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_permission_infoalert);
                dialog.setCancelable(false);
                dialog.onBackPressed();
                TextView body = (TextView) dialog.findViewById(R.id.body);
                Button okbt = (Button) dialog.findViewById(R.id.submit_butn);
                body.setText(getResources().getString(R.string.PermissionDes));
                okbt.setText(getResources().getString(R.string.ok));
                okbt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        dialog.cancel();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            LauncherActivity.this.requestPermissions(new String[]{
                                    "android.permission.READ_PHONE_STATE",
                                    "android.permission.RECORD_AUDIO",
                                    "android.permission.WRITE_CONTACTS",
                                    "android.permission.READ_CONTACTS"
                                    }, 200);
                        }
                        // The flag is written after the request is sent, whatever the user
                        // answers.
                        LauncherActivity.this.prefs.setPermissionPhoneState("true");
                    }
                });
                dialog.show();
            }
            else if (shouldShowRequestPermissionRationale("android.permission.RECORD_AUDIO")) {
                final Dialog dialog = new Dialog(LauncherActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_permission_infoalert);
                dialog.setCancelable(false);
                dialog.onBackPressed();
                TextView body = (TextView) dialog.findViewById(R.id.body);
                Button okbt = (Button) dialog.findViewById(R.id.submit_butn);
                body.setText(getResources().getString(R.string.PermissionDes));
                okbt.setText(getResources().getString(R.string.ok));
                okbt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        dialog.cancel();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            LauncherActivity.this.requestPermissions(new String[]{
                                    "android.permission.READ_PHONE_STATE",
                                    "android.permission.RECORD_AUDIO",
                                    "android.permission.WRITE_CONTACTS",
                                    "android.permission.READ_CONTACTS"
                            }, 200);
                        }
                        LauncherActivity.this.prefs.setPermissionAudio("true");
                    }
                });
                dialog.show();
            }
            else if (shouldShowRequestPermissionRationale("android.permission.WRITE_CONTACTS")) {
                final Dialog dialog = new Dialog(LauncherActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_permission_infoalert);
                dialog.setCancelable(false);
                dialog.onBackPressed();
                TextView body = (TextView) dialog.findViewById(R.id.body);
                Button okbt = (Button) dialog.findViewById(R.id.submit_butn);
                body.setText(getResources().getString(R.string.PermissionDes));
                okbt.setText(getResources().getString(R.string.ok));
                okbt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        dialog.cancel();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            LauncherActivity.this.requestPermissions(new String[]{
                                    "android.permission.READ_PHONE_STATE",
                                    "android.permission.RECORD_AUDIO",
                                    "android.permission.WRITE_CONTACTS",
                                    "android.permission.READ_CONTACTS"
                            }, 200);
                        }
                        LauncherActivity.this.prefs.setPermissionContact("true");
                    }
                });
                dialog.show();
            }
            else if (shouldShowRequestPermissionRationale("android.permission.READ_CONTACTS")) {
                final Dialog dialog = new Dialog(LauncherActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_permission_infoalert);
                dialog.setCancelable(false);
                dialog.onBackPressed();
                TextView body = (TextView) dialog.findViewById(R.id.body);
                Button okbt = (Button) dialog.findViewById(R.id.submit_butn);
                body.setText(getResources().getString(R.string.PermissionDes));
                okbt.setText(getResources().getString(R.string.ok));
                okbt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        dialog.cancel();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            LauncherActivity.this.requestPermissions(new String[]{
                                    "android.permission.READ_PHONE_STATE",
                                    "android.permission.RECORD_AUDIO",
                                    "android.permission.WRITE_CONTACTS",
                                    "android.permission.READ_CONTACTS"
                            }, 200);
                        }
                        LauncherActivity.this.prefs.setPermissionContact("true");
                    }
                });
                dialog.show();
            }
            else {
                // No permission can be prompted for again, so the button label changes to the
                // settings text and sends the user to the system page where permissions are
                // changed by hand.
                final Dialog dialog = new Dialog(LauncherActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_permission_infoalert);
                dialog.setCancelable(false);
                dialog.onBackPressed();
                TextView body = (TextView) dialog.findViewById(R.id.body);
                Button okbt = (Button) dialog.findViewById(R.id.submit_butn);
                body.setText(this.getResources().getString(R.string.PermissionDes));
                okbt.setText(this.getResources().getString(R.string.settings_capital));
                okbt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        dialog.dismiss();
                        // Set before leaving so that onResume, which runs when the user comes back
                        // from settings, knows to recheck permissions.
                        returnedFromSettings = true;
                        Intent intent = new Intent();
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        // The "package" scheme with this app's package name makes the settings
                        // page open on this app's own details.
                        intent.setData(Uri.fromParts("package", LauncherActivity.this.getApplicationContext().getPackageName(), null));
                        // The next line starts the activity from the application context, not
                        // from the activity, and that only works when this flag is set.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        LauncherActivity.this.getApplicationContext().startActivity(intent);
                    }
                });
                dialog.show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // On versions below M, resuming does nothing here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On a normal start or return, the flag is false, so onResume leaves navigation to
            // onCreate and the permission callbacks.
            if (!returnedFromSettings) {
                return;
            }
            // If anything is still missing after settings, the system prompt is shown again; its
            // result goes through onRequestPermissionsResult, which can lead back to settings.
            if (!hasAllPermissions()) {
                requestAppPermissions();
            } else {
                initAndNavigate();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void initAndNavigate() {
        // Created on the main thread so that work posted by WaitForServiceThread runs on the UI
        // thread; it must exist before the thread starts, because the thread posts to it.
        this.handler = new Handler();
        // If OdioLibService.isRunning() is false, the service is started and a waiting thread takes over
        // navigation. If it is true and there is no account, login opens at once. If it is true
        // and an account exists, nothing happens here.
        if (!OdioLibService.isRunning()) {
            try {
                // The intent is made explicit with setClass, so the MAIN action does not pick the
                // target.
                startService(new Intent("android.intent.action.MAIN").setClass(this, OdioLibService.class));
                this.waitThread = new WaitForServiceThread();
                this.waitThread.start();
                return;
            } catch (Exception e) {
                // If starting the service or the thread fails, the error is printed and no
                // navigation happens from here.
                e.printStackTrace();
                return;
            }
        } else if (this.prefs.getAccountNo() == null) {
            openLogin();
        }
    }

    /**
     * Public so other code can call it; finish drops the launcher so back from Login leaves the
     * app instead of returning here.
     */
    public final void openLogin() {
        startActivity(new Intent(this, Login.class));
        finish();
    }

    // Waits for the service to come up, then opens login if no account is stored.
    final class WaitForServiceThread extends Thread {
        private WaitForServiceThread() {
        }

        @Override
        public final void run() {
            // Polls every 30 ms until OdioLibService.isRunning() returns true, so this thread runs until
            // that happens. An interrupt ends the thread with a RuntimeException, and no
            // navigation follows.
            while (!OdioLibService.isRunning()) {
                try {
                    sleep(30);
                } catch (InterruptedException e) {
                    throw new RuntimeException("waiting thread sleep() has been interrupted");
                }
            }
            // The account is checked again on the main thread when the posted task runs, so an
            // account stored while waiting stops the login screen from opening.
            LauncherActivity.this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (LauncherActivity.this.prefs.getAccountNo() == null) {
                        LauncherActivity.this.openLogin();
                    }
                }
            });
            // Cleared from the background thread after the post is queued; the posted task can
            // still run after this.
            LauncherActivity.this.waitThread = null;
        }
    }

    /**
     * Raw AsyncTask: the parameter and result types are plain Object, and only doInBackground does
     * any work.
     */
    public final class LoadCallLogTask extends AsyncTask {
        @Override
        protected final void onPreExecute() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Opens its own database instance in the background and closes it at the end of the
            // method.
            LauncherActivity.this.callLogDb = new CallLogDatabase(LauncherActivity.this);
            Cursor cursorLogs = LauncherActivity.this.callLogDb.queryRecentCalls();
            // A null cursor or an empty result, where moveToFirst is false, adds nothing to the
            // list.
            if (cursorLogs != null && cursorLogs.moveToFirst()) {
                while (true) {
                    // getColumnIndexOrThrow throws IllegalArgumentException if the query lacks one
                    // of these columns, which ends the task.
                    String name = cursorLogs.getString(cursorLogs.getColumnIndexOrThrow("name"));
                    String phoneNumber = cursorLogs.getString(cursorLogs.getColumnIndexOrThrow("phonenumber"));

                    String time = cursorLogs.getString(cursorLogs.getColumnIndexOrThrow("datetime"));
                    String duration = cursorLogs.getString(cursorLogs.getColumnIndexOrThrow("duration"));

                    int id = cursorLogs.getInt(cursorLogs.getColumnIndexOrThrow("calllog_id"));
                    String image = cursorLogs.getString(cursorLogs.getColumnIndexOrThrow("image"));
                    String timeStamp;

                    Calendar cal = Calendar.getInstance();
                    // The datetime column is parsed as epoch milliseconds; a value that is not a
                    // whole number throws NumberFormatException and stops the load, keeping any
                    // entries already added.
                    cal.setTimeInMillis(Long.parseLong(time));

                    // Converting through the Calendar gives back the same number as text, for
                    // example a stored "5000" becomes "5000".
                    timeStamp = "" + cal.getTimeInMillis();

                    // The absolute value means a time that is some days ahead also shows as that
                    // many days, not as a negative count.
                    int numDaysSince = Math.abs(FormatUtils.daysSince(cal));
                    // A call today shows the time, for example 9:05 gives "09:05" with the "00"
                    // pattern. A call one day
                    // away shows "Yesterday", and a call five days away shows "5 Days Ago".
                    String displayTime = numDaysSince == 0 ? FormatUtils.format2("00", cal.get(Calendar.HOUR_OF_DAY)) + ":" + FormatUtils.format2("00", cal.get(Calendar.MINUTE)) : numDaysSince == 1 ? "Yesterday" : numDaysSince + " Days Ago";
                    CallLogEntry callLog = new CallLogEntry();
                    callLog.name = name;
                    callLog.phoneNumber = phoneNumber;
                    callLog.displayTime = displayTime;
                    callLog.duration = duration;
                    callLog.id = id;
                    callLog.image = image;
                    callLog.timestamp = timeStamp;
                    // Appends from the background thread to the shared static list, one entry per
                    // cursor row, in cursor order.
                    LauncherActivity.callLogs.add(callLog);
                    // Loops until moveToNext reports no further row.
                    if (!cursorLogs.moveToNext()) {
                        break;
                    }
                }
            }
            // The cursor is closed before the database, and both are closed only on normal
            // completion; an exception thrown in the loop skips these lines.
            if (cursorLogs != null) cursorLogs.close();
            LauncherActivity.this.callLogDb.close();
            return "Executed";
        }

        @Override
        protected final void onPostExecute(Object result) {
        }
    }
}
