/*
 * Signs a user in from one combined field whose first seven characters are the username and next
 * seven the auth key. A click checks connectivity and length, then asks the domain list endpoint
 * which API domain serves service code 3000 and stores it. Nearly every outcome of that request,
 * whether success, parse error or network failure, ends in sendServiceCode. The one exception is a
 * reply whose body reads as an empty string. sendServiceCode writes the credentials, service code
 * and account number to SettingsStore and then starts provisioning.
 */
package com.raltatro.pro.ui.login;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.raltatro.pro.Libs.AccountManager;
import com.raltatro.pro.R;
import com.raltatro.pro.provisioning.ProvisioningManager;
import com.raltatro.pro.data.networks.APIService;
import com.raltatro.pro.support.AppConfig;
import com.raltatro.pro.support.NetworkChecker;
import com.raltatro.pro.support.SettingsStore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class Login extends AppCompatActivity {
    /**
     * These views are static, so each Login that is created replaces them in onCreate.
     * sendServiceCode reads the username field after the asynchronous reply arrives.
     */
    public static EditText usernameField;
    public static EditText passwordField;
    Button loginButton;
    boolean loginStarted = false;
    public static ProgressBar progressBar;
    SettingsStore userPrefs;
    ImageView passwordToggle;
    AccountManager accountManager;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_login);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.second_color));
        }

        userPrefs = new SettingsStore(this);
        usernameField = findViewById(R.id.edt_username);
        passwordField = findViewById(R.id.edt_password);
        passwordToggle = findViewById(R.id.image_passwordview);
        loginButton = findViewById(R.id.button_ok);
        progressBar = findViewById(R.id.progress_login);
        accountManager = AccountManager.getInstance();
        try {
            // The field is prefilled only when both the stored username and the auth key are
            // non-empty. Any exception from SettingsStore is ignored, and the field stays blank.
            if (userPrefs.getUsername() == null ||userPrefs.getUsername().isEmpty()|| userPrefs.getAuthKey() == null || userPrefs.getAuthKey().isEmpty()) {

            } else {
                // The two values are joined with nothing between them, rebuilding the single
                // string that sendServiceCode splits again. For example, "ABCDEFG" and "1234567"
                // give "ABCDEFG1234567".
                usernameField.setText(userPrefs.getUsername() + "" + userPrefs.getAuthKey());
            }
        }
        catch (Exception e)
        {

        }
        passwordToggle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // The password stays visible only while the eye icon is held down: ACTION_DOWN
                // shows it and ACTION_UP hides it again.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // show password
                        passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        // Puts the cursor after the last character once the input type has
                        // changed.
                        passwordField.setSelection(passwordField.length());

                        break;
                    case MotionEvent.ACTION_UP:

                        // hide password
                        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        passwordField.setSelection(passwordField.length());

                        break;
                }
                // Returning true consumes the gesture. Without it after ACTION_DOWN, the view
                // would not receive the matching ACTION_UP and the password would stay shown.
                return true;
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NetworkChecker networkChecker = new NetworkChecker(Login.this);
                // With no connection the request is never sent and nothing is stored.
                if (!networkChecker.isConnected()) {
                    Toast.makeText(Login.this, "Oops! something went wrong. We couldn't connect to RaltatroPlus network. Please check your internet connection and try again.", Toast.LENGTH_SHORT).show();
                } else {
                    if (usernameField.getText().toString().trim().equals("")) {
                        usernameField.setError("Please enter username");
                    } else if (usernameField.getText().toString().length() > 13) {
                        progressBar.setVisibility(View.VISIBLE);
                        try {
                            /**
                             * Domain Shift API request starts
                             */
                            // The service code searched for in each domain class's op_code list,
                            // matching the "3000" that sendServiceCode stores.
                            int servicecode = 3000;
                            // A new client and Retrofit instance are built on every click. With no
                            // converter added, the reply comes back as a raw ResponseBody.
                            OkHttpClient client = new OkHttpClient.Builder().build();
                            Retrofit.Builder builder = new Retrofit.Builder().baseUrl(AppConfig.baseUrl).client(client);
                            Retrofit retrofit = builder.build();
                            APIService service = retrofit.create(APIService.class);
                            Call<ResponseBody> call = service.initRequestWithPath(AppConfig.domainListPath);
                            // enqueue runs the request asynchronously, and the callbacks below
                            // settle the domain before provisioning starts.
                            call.enqueue(new Callback<ResponseBody>() {
                                @Override
                                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                    String responseString = "NULL";
                                    try {
                                        // If reading the body throws, or a non-success reply has
                                        // none, responseString keeps "NULL", which is not empty,
                                        // so the JSON parse below fails and the catch still calls
                                        // sendServiceCode.
                                        responseString = new String(response.body().bytes());
                                    } catch (IOException | NullPointerException e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        // Only an empty body string stops here with a toast. This
                                        // is the one path that does not go on to sendServiceCode.
                                        if (TextUtils.isEmpty(responseString)) {
                                            Toast.makeText(Login.this, "Oops! something went wrong. We couldn't connect to RaltatroPlus network. Please check your internet connection and try again.", Toast.LENGTH_LONG).show();
                                        } else {
                                            String newApiDomain = "";
                                            boolean isDomainAvail = false;

                                            JSONObject response_object = new JSONObject(responseString);

                                            // apiDomain is the fallback domain, used if neither
                                            // class lists the service code. getString and
                                            // getJSONObject throw JSONException when a key is
                                            // missing. The catch then calls sendServiceCode
                                            // without this reply having stored any domain.
                                            newApiDomain = response_object.getString("apiDomain");
                                            JSONObject domain_class1 = response_object.getJSONObject("domain_class1");
                                            JSONObject domain_class2 = response_object.getJSONObject("domain_class2");

                                            JSONArray opCodeJSONArray1 = new JSONArray();
                                            JSONArray opCodeJSONArray2 = new JSONArray();

                                            if (domain_class1 != null) {
                                                opCodeJSONArray1 = domain_class1.getJSONArray("op_code");
                                            }

                                            if (domain_class2 != null) {
                                                opCodeJSONArray2 = domain_class2.getJSONArray("op_code");
                                            }

                                            // Class 1 is searched first and a match ends the
                                            // search, so it wins over class 2. For example,
                                            // op_code [1000, 3000] in domain_class1 stores that
                                            // class's name, and class 2 is never checked.
                                            if (opCodeJSONArray1 != null) {
                                                for (int i = 0; i < opCodeJSONArray1.length(); i++) {
                                                    if (opCodeJSONArray1.getInt(i) == servicecode) {
                                                        isDomainAvail = true;
                                                        newApiDomain = domain_class1.getString("name");
                                                        new SettingsStore(Login.this).setApiDomain(newApiDomain);
                                                        break;
                                                    }
                                                }
                                            }

                                            // Class 2 is searched only when class 1 had no match.
                                            if (opCodeJSONArray2 != null && isDomainAvail == false) {
                                                for (int i = 0; i < opCodeJSONArray2.length(); i++) {
                                                    if (opCodeJSONArray2.getInt(i) == servicecode) {
                                                        isDomainAvail = true;
                                                        newApiDomain = domain_class2.getString("name");
                                                        new SettingsStore(Login.this).setApiDomain(newApiDomain);
                                                        break;
                                                    }
                                                }
                                            }

                                            // With no match in either class, the top-level
                                            // apiDomain is stored instead, so every fully parsed
                                            // reply sets some domain.
                                            if (!isDomainAvail) {
                                                new SettingsStore(Login.this).setApiDomain(newApiDomain);
                                            }

                                            sendServiceCode();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // Any parse or lookup error still proceeds to provisioning
                                        // with whatever API domain was stored before.
                                        sendServiceCode();
                                    }
                                }

                                @Override
                                public void onFailure(Call<ResponseBody> call, Throwable t) {
                                    // A failed request also proceeds, relying on the domain stored
                                    // previously.
                                    sendServiceCode();
                                }
                            });
                        }
                        /**
                         * //Domain Shift API request Ends
                         */
                        catch (Exception e) {
                            e.printStackTrace();
                            // Catches errors thrown while building or enqueuing the request, which
                            // happen before any callback runs.
                            sendServiceCode();
                        }
                    } else {
                        // Reached for non-blank text of 13 characters or fewer.
                        usernameField.setError("Min length should be provided");
                    }
                }
            }
        });
    }

    final void sendServiceCode() {
        // This is the same code the domain search looked for, and it is also passed to
        // ProvisioningManager below.
        userPrefs.setServiceCode("3000");
        // Every call in this class comes after the click handler's length > 13 check, so
        // substring(7, 14) stays in range and characters after the fourteenth are dropped. For
        // example, "ABCDEFG1234567XY" stores username "ABCDEFG" and auth key "1234567".
        if (usernameField.getText().toString().length() > 7) {
            String usernameStr = usernameField.getText().toString().substring(0, 7);
            String passwordStr = usernameField.getText().toString().substring(7, 14);
            userPrefs.setUsername(usernameStr);
            userPrefs.setAuthKey(passwordStr);
        }
        // The account number is fixed at "1" for this login.
        userPrefs.setAccountNo("1");
        ProvisioningManager provisioningManager = new ProvisioningManager(this, "3000");
        provisioningManager.fetchProvisionPreset();
    }
}
