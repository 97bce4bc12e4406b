/*
 * Shows the installed package's version name and closes when the back control is tapped.
 */
package com.raltatro.pro.ui.about;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.raltatro.pro.R;

/** The app's name and version. */
public class About extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // If the package lookup fails, the stack trace is printed and the version text keeps its
        // layout value.
        try {
            ((TextView) findViewById(R.id.text_version)).setText("Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        findViewById(R.id.linear_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing returns to the screen below.
                finish();
            }
        });
    }
}
