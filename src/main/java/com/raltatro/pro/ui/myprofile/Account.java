/*
 * Shows the stored username and auth key and lets the user log out after confirming in a dialog.
 * Logging out tries to remove each account in AccountManager and clears SettingsStore's editor. It
 * then either sends a bug report or restarts the launcher, depending on a boolean resource.
 * Afterwards the service code, username and auth key are written back from a string read before
 * the clear and from the two text views. The login screen can then prefill them.
 */
package com.raltatro.pro.ui.myprofile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;

import com.raltatro.pro.Libs.AccountManager;
import com.raltatro.pro.R;
import com.raltatro.pro.support.BugReporter;
import com.raltatro.pro.support.SettingsStore;
import com.raltatro.pro.ui.launcher.LauncherActivity;
import com.raltatro.pro.ui.launcher.LauncherHelper;

import org.linphone.mediastream.Log;

public class Account extends Activity {
    TextView usernameView, passwordView;
    LinearLayout backLayout;
    SettingsStore userPrefs;
    AccountManager accountManager;
    /**
     * A new dialog is built on every tap of the logout row, and this field holds the latest one,
     * which its buttons dismiss.
     */
    Dialog logoutDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_myprofile);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorStatus));
        }

        userPrefs = new SettingsStore(this);

        usernameView = findViewById(R.id.text_username);
        passwordView = findViewById(R.id.text_password);
        // These views also act as the copy of the credentials that logout writes back after
        // clearing preferences.
        usernameView.setText(userPrefs.getUsername());
        passwordView.setText(userPrefs.getAuthKey());
        accountManager=AccountManager.getInstance();
        backLayout = findViewById(R.id.linear_back);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back only closes this screen and saves nothing.
                finish();
            }
        });


        LinearLayout logout=findViewById(R.id.layout_ok);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logoutDialog = new Dialog(Account.this);
                logoutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                logoutDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                logoutDialog.setContentView(R.layout.popup_warnings_logout);
                // Tapping outside, like the No button, dismisses the dialog without logging out.
                logoutDialog.setCanceledOnTouchOutside(true);
                logoutDialog.show();

                final TextView yesbt=logoutDialog.findViewById(R.id.btn_logout_yes);
                final TextView nobt=logoutDialog.findViewById(R.id.btn_logout_no);
                yesbt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        logoutDialog.dismiss();
                        logout();
                    }
                });

                nobt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        logoutDialog.dismiss();
                    }
                });

            }
        });


    }

    private void logout() {
        // The service code is read before the clear below, which would otherwise erase it. If it
        // is null, trim throws at the end and the catch skips restoring all three values.
        String serviceCodeString = userPrefs.getServiceCode();
        userPrefs.setExit(false);

        // The count is read once, then removeAccount is tried for each index from 0 to count - 1.
        // Each failure is ignored and the loop moves on.
        int mCount = AccountManager.getAccountCount();
        for (int i = 0; i < mCount; i++) {
            try {
                AccountManager.removeAccount(i);
            } catch (Exception e) {
            }
        }

        /**Logging*/
        Log.e("Tag logout clear", "Accont no Before cp clearing" + userPrefs.getAccountNo());
        try {
            // A null editor throws NullPointerException, which is printed, and logout continues
            // with preferences unchanged.
            userPrefs.editor.clear();
            userPrefs.editor.commit();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        Log.e("Tag logout clear", "Accont no After cp clearing" + userPrefs.getAccountNo());
        Log.e("Tag logout clear", "After cp clearing" + userPrefs.getUsername());

        Log.e("Account", "getAccountCount " + AccountManager.getInstance().getAccountCount());

        // With log collection on, only the bug report is sent and the launcher is not restarted
        // here. Either way the values are restored and this activity finishes.
        if (getResources().getBoolean(R.bool.enable_log_collect))
            BugReporter.sendReport(Account.this, getString(R.string.about_bugreport_email));
        else {
            // Closes this activity and those below it in the same task, so the launcher starts
            // fresh with CLEAR_TOP.
            ActivityCompat.finishAffinity(Account.this);

            Intent launcherintent = new Intent(Account.this, LauncherActivity.class);
            launcherintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                LauncherHelper launcherHelper = new LauncherHelper(Account.this);
                try {
                    // Cancels the timer returned by getStartTimer; any exception is printed and
                    // ignored.
                    launcherHelper.getStartTimer().cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Account.this.startActivity(launcherintent);
        }
       try{
          // Writes back the values taken before the clear: the saved service code and the texts
          // shown since onCreate.
          userPrefs.setServiceCode(serviceCodeString.trim());
           userPrefs.setUsername(usernameView.getText().toString().trim());
           userPrefs.setAuthKey(passwordView.getText().toString().trim());}
       catch(NullPointerException e)
       {

       }
        finish();
    }

}
