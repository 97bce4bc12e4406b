/*
 * Main screen shown once the SIP core is ready. It hosts a three-page ViewPager (dialer, contacts,
 * and a third page whose call-log list the clear-log action empties), a popup options menu and a
 * side drawer, and it opens CallingScreen when the Linphone core reports call state changes.
 * Provisioning runs from onStart while the "launchStatus" preference is true, and from the
 * drawer's refresh row. Each posts the stored service code to the API, decrypts the reply, copies
 * its values into this activity's string fields, and calls applyServerSettings, which compares
 * them with SettingsStore and pushes changes to AccountManager and the core. The balance is loaded
 * by BalanceFetchTask from the stored balance link plus the username. Much of the state is shared
 * through static fields here and in AppConfig, DialerFragment, ContactsFragment and
 * SettingsFragment, so those fields must be set before the listeners below read them.
 */
package com.raltatro.pro.ui.home;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.raltatro.pro.Libs.AccountManager;
import com.raltatro.pro.Libs.BluetoothHeadsetManager;
import com.raltatro.pro.Libs.CoreManager;
import com.raltatro.pro.Libs.OdioLibService;
import com.raltatro.pro.R;
import com.raltatro.pro.calllog.CallLogEntry;
import com.raltatro.pro.data.database.CallLogDatabase;
import com.raltatro.pro.data.networks.APIService;
import com.raltatro.pro.dialer.ContactsFragment;
import com.raltatro.pro.dialer.DialerFragment;
import com.raltatro.pro.dialer.SettingsFragment;
import com.raltatro.pro.provisioning.AesDecryptor;
import com.raltatro.pro.support.AppConfig;
import com.raltatro.pro.support.LoadingDialog;
import com.raltatro.pro.support.NetworkChecker;
import com.raltatro.pro.support.SettingsStore;
import com.raltatro.pro.ui.about.About;
import com.raltatro.pro.ui.calling.CallingScreen;
import com.raltatro.pro.ui.launcher.LauncherActivity;
import com.raltatro.pro.ui.myprofile.Account;
import com.raltatro.pro.utils.popup.ClipboardMenuItem;
import com.raltatro.pro.utils.popup.ClipboardPopup;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.PayloadType;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Implements OnClickListener so that one onClick method serves the five views registered in
 * onCreate: the settings image, the account, about and logout drawer rows, and the refresh row.
 */
public class Home extends AppCompatActivity implements OnClickListener {

    /**
     * Set to this activity near the end of onCreate and cleared in onDestroy; getInstance hands it
     * to other classes.
     */
    private static Home instance;
    /**
     * Static handle to the latest Home, assigned in onCreate right after the layout is inflated.
     */
    public static Context activityContext;
    private ViewPager viewPager;
    private boolean busy = false;
    public static String sipUsername = "";
    public static boolean launchFlag;
    private TabLayout tabLayout;
    TextView brandNameView, clearLogView;
    LinearLayout settingLayout;
    public static boolean callInProgress;
    public static String lastDisplayName = "";
    private ImageView settingImage;
    /**
     * Drawer rows: layout_home opens Account, layout_profile opens About, logout shows the exit
     * dialog.
     */
    private RelativeLayout accountLayout, aboutLayout, logoutLayout;
    private DrawerLayout drawerLayout;
    /**
     * phoneNumber, contactName and contactImageUrl are written by placeCall and read by
     * startCallScreen when the call did not start from the dialer.
     */
    String phoneNumber;
    String contactName;
    String contactImageUrl;
    /**
     * Created in onCreate; onStart, onResume, the provisioning callbacks and applyServerSettings
     * all read it, so they depend on onCreate having got past its early return.
     */
    SettingsStore prefs;
    AccountManager sipConfig;
    /**
     * Built in onCreate; onResume and onPause hide it inside NullPointerException guards.
     */
    ClipboardPopup optionsMenu;
    /**
     * Created lazily by enableOrientationListener when a call screen opens, and disabled and
     * dropped in onDestroy.
     */
    private OrientationEventListener orientationListener;
    /**
     * Holds -1 until onCreate stores the display rotation in degrees; OrientationListener compares
     * each new reading with it so that repeated angles are ignored.
     */
    private int deviceRotation = -1;
    private LinearLayout refreshLayout;
    private LinphoneCoreListenerBase coreListener;
    /**
     * Flips on every onResume. While false, the next resume does a full balance fetch; while true,
     * it shows the cached balance. So the first, third and fifth resumes fetch, and the second and
     * fourth do not.
     */
    Boolean resumeToggle = false;
    /**
     * Values from the decrypted provisioning reply. They stay null until a reply with status
     * "true" is parsed, and applyServerSettings reads them directly from the activity.
     */
    String switchIp = null, proxyIp = null, proxyTransport = null, apiDomain = null,
            tunnelIpPrimary = null, tunnelIpSecondary = null, tunnelPort = null, stunServer = null,
            tunnelMode = null, tunnelDualMode = null, balance = null, overheadDomain = null;
    String proxyMediaEncryption = null;
    /**
     * Left at their previous values when the reply omits "ad_status" or "overhead_status".
     */
    boolean adEnabled = false, overheadEnabled = false;
    public static ArrayList<CallLogEntry> callLogList = new ArrayList<>();

    /**
     * Returns the activity stored by onCreate. If the field is null (before onCreate or after
     * onDestroy), it stores and returns an object made with the plain constructor.
     */
    public static Home getInstance() {
        if (Home.instance == null) {
            return (Home.instance = new Home());
        }
        return Home.instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a ready core, the activity closes and restarts LauncherActivity with this same
        // intent (extras kept). The return skips all view and listener setup.
        if (!CoreManager.isCoreReady()) {
            finish();
            startActivity(getIntent().setClass(this, LauncherActivity.class));
            return;
        }
        // The isReceiverRegistered check keeps the headset receiver from being registered twice
        // when Home is created again. Registration goes through the manager's own context field,
        // not this activity.
        if (!BluetoothHeadsetManager.getInstance().isReceiverRegistered()) {
            final BluetoothHeadsetManager mgr = BluetoothHeadsetManager.getInstance();
            if (mgr.isBluetoothAvailable()) {
                // The filter covers SCO audio state updates, adapter connection-state changes and
                // vendor-specific headset events, plus the given category.
                IntentFilter filter = new IntentFilter();
                filter.addCategory("android.bluetooth.headset.intent.category.companyid.85");
                filter.addAction("android.media.ACTION_SCO_AUDIO_STATE_UPDATED");
                filter.addAction("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED");
                filter.addAction("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT");
                mgr.context.registerReceiver(mgr, filter);
                mgr.startListening();
            }
        }
        // setStatusBarColor exists from API 21 and takes effect only with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, so both steps are gated on that level.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(ContextCompat.getColor(this, R.color.colorStatus));
        }
        setContentView(R.layout.activity_home);
        activityContext = Home.this;

        brandNameView = (TextView) findViewById(R.id.textview_brandName);
        // The balance view is stored in static AppConfig so that BalanceFetchTask, the page
        // listener and onResume can all update it.
        AppConfig.balanceText = (TextView) findViewById(R.id.textview_balance);
        settingLayout = (LinearLayout) findViewById(R.id.image_setting);
        clearLogView = (TextView) findViewById(R.id.textview_clear_log);
        prefs = new SettingsStore(Home.this);
        settingImage = (ImageView) findViewById(R.id.img_setting);
        accountLayout = (RelativeLayout) findViewById(R.id.layout_home);
        aboutLayout = (RelativeLayout) findViewById(R.id.layout_profile);
        logoutLayout = (RelativeLayout) findViewById(R.id.logout);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        refreshLayout = (LinearLayout) findViewById(R.id.linear_refresh);
        settingImage.setOnClickListener(this);
        accountLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        logoutLayout.setOnClickListener(this);
        refreshLayout.setOnClickListener(this);
        NetworkChecker nc = new NetworkChecker(this);
        // Fetches the balance only when online and when the stored link, trimmed, is neither empty
        // nor the text "null". A stored link of "null" just blanks the balance. Any exception
        // here, such as a null link, is swallowed and nothing is shown.
        if (nc.isConnected()) {
            try {
                if (prefs.getBalanceLink().trim().equalsIgnoreCase("") || prefs.getBalanceLink().trim().equalsIgnoreCase("null")) {
                    AppConfig.balanceText.setText("");
                } else {
                    BalanceFetchTask fetchTask;
                    fetchTask = new BalanceFetchTask();
                    fetchTask.execute();
                }
            } catch (Exception e) {
            }
        } else {
            // Offline at creation: only a long toast is shown, and the balance view keeps its
            // layout text.
            Toast.makeText(Home.this, "Oops! something went wrong. We couldn't connect to CallWave network. Please check your internet connection and try again.", Toast.LENGTH_LONG).show();
        }
        sipConfig = AccountManager.getInstance();
        // Forces the account number to "1" on each creation; the refresh failure path later resets
        // it to null.
        prefs.setAccountNo("1");
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // With three pages, a limit of 2 keeps every page alive whichever one is shown. This
        // matters because the listeners below reach into static state those fragments hold.
        viewPager.setOffscreenPageLimit(2);
        // The order of addFragment calls fixes tab indexes 0, 1 and 2, which the tab icons and the
        // page listener rely on.
        final TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new DialerFragment());
        adapter.addFragment(new ContactsFragment());
        adapter.addFragment(new SettingsFragment());
        viewPager.setAdapter(adapter);

        // Item ids 1, 2 and 3 must match the cases in onItemSelected below.
        final ClipboardMenuItem accountInfo = new ClipboardMenuItem(1,"Account info",ContextCompat.getDrawable(Home.this, R.drawable.ic_contact_mail) );
        final ClipboardMenuItem about = new ClipboardMenuItem(2,"About",ContextCompat.getDrawable(Home.this, R.drawable.ic_contact_mail));
        final ClipboardMenuItem exit = new ClipboardMenuItem(3,"Exit",ContextCompat.getDrawable(Home.this, R.drawable.ic_exit_to_app));

        optionsMenu = new ClipboardPopup(this);
        optionsMenu.addItem(accountInfo);
        optionsMenu.addItem(about);
        optionsMenu.addItem(exit);
        optionsMenu.listener = new ClipboardPopup.PopupListener() {
            @Override
            public void onItemSelected(final int id) {
                // 1 opens Account, 2 opens About, 3 asks to exit; any other id is ignored.
                switch (id) {
                    case 1: {
                        Intent i = new Intent(Home.this, Account.class);
                        startActivity(i);
                    }
                    break;
                    case 2: {
                        Intent i = new Intent(Home.this, About.class);
                        startActivity(i);
                    }
                    break;
                    case 3: {
                        showExitDialog();
                    }
                    break;
                    default:
                        break;
                }
            }
        };

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // setupWithViewPager creates one tab per adapter page, so getTabAt(0..2) returns tabs only
        // because the adapter was set with three fragments first.
        tabLayout.setupWithViewPager(viewPager);

        // Each tab gets its own inflated custom view with a selector drawable as its icon
        // background, so the icon follows the tab's selected state.
        View tab1 = getLayoutInflater().inflate(R.layout.custom_tab, null);
        tab1.findViewById(R.id.icon).setBackgroundResource(R.drawable.selector_tab_home);
        tabLayout.getTabAt(0).setCustomView(tab1);

        View tab2 = getLayoutInflater().inflate(R.layout.custom_tab, null);
        tab2.findViewById(R.id.icon).setBackgroundResource(R.drawable.selector_tab_contacts);
        tabLayout.getTabAt(1).setCustomView(tab2);

        View tab3 = getLayoutInflater().inflate(R.layout.custom_tab, null);
        tab3.findViewById(R.id.icon).setBackgroundResource(R.drawable.selector_tab_settings);
        tabLayout.getTabAt(2).setCustomView(tab3);

        settingLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the options popup anchored to the tapped toolbar view.
                optionsMenu.show(v);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Runs on every scroll step, with position being the leftmost visible page. While
                // dragging from page 1 toward page 2, position stays 1 until page 2 settles; then
                // it becomes 2 and the clear-log button replaces the menu and balance.
                if (position == 0) {
                    hideKeyboard();
                    settingLayout.setVisibility(View.VISIBLE);
                    AppConfig.balanceText.setVisibility(View.VISIBLE);
                    clearLogView.setVisibility(View.GONE);

                }else if (position == 1) {
                    // Leaving the contacts page empties the static search field and resets the
                    // contacts filter. AppConfig.searchInput and ContactsFragment.adapter must
                    // already be set by ContactsFragment.
                    if (AppConfig.searchInput.length() != 0) {
                        AppConfig.searchInput.setText("");
                        ContactsFragment.adapter.filter("");
                    }
                    settingLayout.setVisibility(View.VISIBLE);
                    AppConfig.balanceText.setVisibility(View.VISIBLE);
                    clearLogView.setVisibility(View.GONE);
                    hideKeyboard();

                } else if (position == 2) {
                    if (AppConfig.searchInput.length() != 0) {
                        AppConfig.searchInput.setText("");
                        ContactsFragment.adapter.filter("");
                    }
                    hideKeyboard();
                    settingLayout.setVisibility(View.GONE);
                    AppConfig.balanceText.setVisibility(View.GONE);
                    clearLogView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        AppConfig.balanceText.setVisibility(View.VISIBLE);
        // Stored only after the views exist, so code that reaches Home through getInstance sees a
        // set-up activity.
        instance = Home.this;
        coreListener = new LinphoneCoreListenerBase() {
            @Override
            public void callState(final LinphoneCore lc, final LinphoneCall call, final LinphoneCall.State cstate, final String message) {
                // OutgoingInit opens the call screen as soon as a call is placed.
                if (cstate == LinphoneCall.State.OutgoingInit) {
                    startCallScreen();

                } else if (cstate == LinphoneCall.State.CallEnd || cstate == LinphoneCall.State.Error || cstate == LinphoneCall.State.CallReleased) {
                    // When one call ends while others remain (for example, one of two calls hangs
                    // up), the call screen is reopened for the remaining ones.
                    if (CoreManager.isCoreReady() && CoreManager.getCore().getCallsNb() > 0) {
                        startCallScreen();
                    }
                }
            }
        };
        LinphoneCore lc = CoreManager.getCore();
        // Added only when the core exists; onDestroy removes this same listener object.
        if (lc != null) {
            lc.addListener(coreListener);
        }

        final Display defaultDisplay = this.getWindowManager().getDefaultDisplay();
        int displayRotation = defaultDisplay.getRotation();
        int rotation = 0;
        // Maps Display rotation constants to degrees, for example ROTATION_90 (1) to 90 and
        // ROTATION_270 (3) to 270. Any other value is passed through unchanged.
        switch (displayRotation) {
            case 0:
                rotation = 0;
                break;
            case 1:
                rotation = 90;
                break;
            case 2:
                rotation = 180;
                break;
            case 3:
                rotation = 270;
                break;
            default:
                rotation = displayRotation;
                break;
        }
        CoreManager.getCore().setDeviceRotation(rotation);
        // Seeds the field so the first OrientationListener reading that matches the current
        // rotation is skipped.
        deviceRotation = rotation;

        clearLogView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation dialog opens only when LauncherActivity.callLogs has entries;
                // with an empty log, the tap does nothing.
                if(LauncherActivity.callLogs.size()>0){
                    final Dialog dialog = new Dialog(Home.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    // Reuses the logout popup layout and replaces its message text.
                    dialog.setContentView(R.layout.popup_warnings_logout);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                    TextView yes = (TextView) dialog.findViewById(R.id.btn_logout_yes);
                    TextView no = (TextView) dialog.findViewById(R.id.btn_logout_no);
                    TextView textView = (TextView) dialog.findViewById(R.id.txt_logout);
                    textView.setText("Do you want to delete all the call log?");
                    yes.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            // Clears the launcher's in-memory list, the third page's adapter list
                            // and its display, and shows the empty view, before deleting the
                            // stored rows.
                            LauncherActivity.callLogs.clear();
                            SettingsFragment.listHolder.list.clear();
                            SettingsFragment.listHolder.notifyDataSetChanged();
                            SettingsFragment.emptyView.setVisibility(View.VISIBLE);
                            CallLogDatabase dbHelper = new CallLogDatabase(Home.this);
                            SQLiteDatabase db = dbHelper.getWritableDatabase();
                            // A null where clause makes SQLiteDatabase.delete remove every row of
                            // call_log.
                            db.delete("call_log", null, null);
                            dbHelper.close();
                        }
                    });
                    no.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                }
            }
        });
    }
    @Override
    public void onClick(View v) {
        // Each drawer row closes the drawer after acting, if it is open.
        switch (v.getId()) {
            case R.id.img_setting:
                // The settings image toggles the drawer from the start edge.
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawers();
                } else {
                    drawerLayout.openDrawer(Gravity.START);

                }
                break;
            case R.id.layout_home:
                startActivity(new Intent(Home.this, Account.class));
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawers();
                }
                break;
            case R.id.layout_profile:
                startActivity(new Intent(Home.this, About.class));
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawers();

                }
                break;
            case R.id.logout:
                showExitDialog();
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawers();
                }
                break;

            case R.id.linear_refresh:
                // Refresh runs only when online. Offline, nothing is requested or shown, and the
                // drawer just closes.
                NetworkChecker nc = new NetworkChecker(Home.this);
                if (nc.isConnected()) {
                    try {
                        // The loading dialog is dismissed in both onResponse and onFailure.
                        final  LoadingDialog loadingDialog = new LoadingDialog(Home.this);
                        loadingDialog.showDialog();
                        // Adds an X-API-Key header from AppConfig.keyData to each request. String
                        // concatenation turns a null key into the text "null", so header() never
                        // receives null.
                        Interceptor apiKeyInterceptor = new Interceptor() {
                            @Override
                            public okhttp3.Response intercept(Chain chain) throws IOException {
                                Request original = chain.request();
                                String apiKey = "" + AppConfig.keyData;
                                Request request = original.newBuilder()
                                        .header("X-API-Key",apiKey)
                                        .build();
                                return chain.proceed(request);
                            }
                        };
                        OkHttpClient client = new OkHttpClient().newBuilder()
                                .addInterceptor(apiKeyInterceptor)
                                .build();

                        Retrofit retrofit = new Retrofit.Builder()
                                .baseUrl("https://" + prefs.getApiDomain())
                                .client(client)
                                .build();
                        // Must run before the call is built, because it sets
                        // AppConfig.networkType, which is sent as the second argument.
                        detectNetworkType();
                        APIService service = retrofit.create(APIService.class);
                        Call<ResponseBody> call = service.serviceCodeApiPost(prefs.getServiceCode(),AppConfig.networkType);
                        // Retrofit on Android delivers these callbacks on the main thread, which
                        // is why they can touch views directly.
                        call.enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                loadingDialog.dismissDialog();
                                // If the body cannot be read (for example, a null body on an error
                                // status), the text stays "NULL". That is non-empty, so JSONObject
                                // throws and the inner catch drops the reply silently.
                                String responseText = "NULL";
                                try {
                                    responseText =  new String(response.body().bytes());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    if(!TextUtils.isEmpty(responseText)) {
                                        JSONObject obj = null;
                                        try {
                                            obj = new JSONObject(responseText);
                                            // The reply has two layers: an outer status with an
                                            // encrypted "data" string, and a decrypted JSON object
                                            // with its own status. Both must be "true" for
                                            // anything to be applied.
                                            if (obj.getString("status").equalsIgnoreCase("true")) {
                                                String decypted = AesDecryptor.decrypt(obj.getString("data"));

                                                try {
                                                    JSONObject objDecypted = new JSONObject(decypted);
                                                    if (objDecypted.getString("status").equalsIgnoreCase("true")) {
                                                        // Each getString throws JSONException when its key
                                                        // is missing. That skips applyServerSettings and
                                                        // every preference write below, although fields
                                                        // assigned before the missing key keep their new
                                                        // values.
                                                        switchIp = objDecypted.getString("switch_ip");
                                                        proxyIp = objDecypted.getString("proxy_ip");
                                                        proxyTransport = objDecypted.getString("proxy_transport");
                                                        proxyMediaEncryption = objDecypted.getString("proxy_media_encryption");
                                                        apiDomain = objDecypted.getString("api_domain");
                                                        tunnelPort = objDecypted.getString("tunnel_port");
                                                        tunnelIpPrimary = objDecypted.getString("tunnel_ip_primary");
                                                        tunnelMode = objDecypted.getString("tunnel_mode");
                                                        tunnelDualMode = objDecypted.getString("tunnel_dual_mode");
                                                        tunnelIpSecondary = objDecypted.getString("tunnel_ip_secondary");
                                                        stunServer = objDecypted.getString("stun_server");
                                                        // "ad_status" is optional; without it, adEnabled
                                                        // keeps its previous value and that value is still
                                                        // saved below.
                                                        if (objDecypted.has("ad_status")) {
                                                            adEnabled = objDecypted.getBoolean("ad_status");

                                                        }
                                                        if (objDecypted.has("overhead_status")) {
                                                            overheadEnabled = objDecypted.getBoolean("overhead_status");
                                                            prefs.setOverHeadStatus(overheadEnabled);
                                                            // The overhead domain is stored only when the status
                                                            // is true and the key exists; a false status leaves
                                                            // the previously stored domain in place.
                                                            if (objDecypted.has("overhead_domain") && overheadEnabled == true) {
                                                                overheadDomain = objDecypted.getString("overhead_domain");
                                                                prefs.setOverHeadDomain(overheadDomain);

                                                            }
                                                        }
                                                        balance = objDecypted.getString("balance");
                                                        AppConfig.brandName = objDecypted.getString("brand");
                                                        String accountName = objDecypted.getString("brand");
                                                        prefs.setBrandName(accountName);

                                                        // Must run after every field above is filled,
                                                        // because applyServerSettings compares those fields
                                                        // with the stored preferences.
                                                        applyServerSettings(Home.this);

                                                        // The server's "balance" value is stored as the
                                                        // balance link, which fetchBalance uses as the URL
                                                        // prefix.
                                                        prefs.setBalanceLink(balance);
                                                        prefs.setShowFacebookAD(adEnabled);
                                                        // Clearing launch status stops onStart from
                                                        // provisioning again on later starts.
                                                        prefs.setLaunchStatus(false);
                                                        brandNameView.setText(AppConfig.brandName);
                                                        prefs.setApiDomain(apiDomain);

                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        } catch (JSONException e) {
                                        }
                                    }
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                loadingDialog.dismissDialog();
                                // On a failed request, launch status is cleared and the account
                                // number set to null, and the app returns to LauncherActivity,
                                // closing this screen.
                                SettingsStore store = new SettingsStore(Home.this);
                                store.setLaunchStatus(false);
                                store.setAccountNo(null);
                                Intent intent = new Intent(Home.this, LauncherActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawers();
                }
                break;
            default:
                break;
        }
    }

    // Loads the account balance text and shows it in the status bar.
    public final class BalanceFetchTask extends AsyncTask {
        /**
         * Written by fetchBalance on the worker thread and read in onPostExecute. AsyncTask makes
         * writes in doInBackground visible to onPostExecute on the main thread.
         */
        boolean requestSucceeded = false;
        @Override
        protected final Object doInBackground(final Object[] array) {
            // Runs the blocking HTTP request on AsyncTask's worker thread; the result is the body
            // text or null.
            return fetchBalance();
        }
        @Override
        protected final void onPostExecute(final Object o) {
            // A null result (failed request, error status or exception) leaves the balance view
            // unchanged.
            final String balance = (String) o;
            if (balance != null) {
                try {
                    String trimmedBalance = balance.trim();
                    // A body that is blank after trimming also leaves the view unchanged.
                    if (trimmedBalance.length() > 0) {
                        try {
                            if (requestSucceeded) {
                                // Both the "???" marker and an "Invalid Account" reply show and
                                // store "0.00", and the method returns early.
                                if (trimmedBalance.contains("???")) {
                                    AppConfig.balanceText.setText("0.00");
                                    prefs.setBalance("0.00");
                                    return;

                                } else if (trimmedBalance.contains("Invalid Account")) {
                                    AppConfig.balanceText.setText("0.00");
                                    prefs.setBalance("0.00");
                                    return;

                                } else if (trimmedBalance.contains(" ")) {
                                    // With a space, only the first whitespace-separated token is
                                    // used, stripped to digits and dots. For example, "10.00 USD"
                                    // gives "10.00", and "#.##" formats it as "10" because
                                    // optional digits drop trailing zeros.
                                    String[] tokens = trimmedBalance.split("\\s+");
                                    String balRegex = tokens[0].replaceAll("[^0-9.]", "");
                                    try {
                                        double amount = Double.parseDouble(balRegex);
                                        DecimalFormat df = new DecimalFormat("#.##");
                                        String formatted = df.format(amount);
                                        AppConfig.balanceText.setText(formatted);
                                        prefs.setBalance(formatted);
                                    } catch (NumberFormatException e) {
                                        AppConfig.balanceText.setText(balRegex);
                                        prefs.setBalance(balRegex);
                                    }
                                } else {
                                    // With no space, the whole reply is stripped. For example,
                                    // "$7.456" gives "7.456", formatted to "7.46".
                                    String regExbal = trimmedBalance.replaceAll("[^0-9.]", "");
                                    try {
                                        double amount = Double.parseDouble(regExbal);
                                        DecimalFormat df = new DecimalFormat("#.##");
                                        String formatted = df.format(amount);
                                        AppConfig.balanceText.setText(formatted);
                                        prefs.setBalance(formatted);
                                    } catch (NumberFormatException e) {
                                        AppConfig.balanceText.setText(regExbal);
                                        prefs.setBalance(regExbal);
                                    }
                                }
                            } else {
                                // Clears the balance view when the request flag is false.
                                AppConfig.balanceText.setText("");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppConfig.balanceText.setText("");
                        }
                    }
                } catch (Exception e) {
                    AppConfig.balanceText.setText("");
                }
            }
        }

        /**
         * Blocking call; it is only invoked from doInBackground, off the main thread.
         */
        private String fetchBalance() {
            try {
                // Timeouts are in milliseconds, so each one is 10 seconds.
                final OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10000L, TimeUnit.MILLISECONDS).readTimeout(10000L, TimeUnit.MILLISECONDS).writeTimeout(10000L, TimeUnit.MILLISECONDS).build();
                // The request URL is the stored balance link with the username appended, for
                // example prefix "…?user=" plus "alice".
                final okhttp3.Response response = client.newCall(new Request.Builder().url(prefs.getBalanceLink() + prefs.getUsername()).build()).execute();
                // Only a 2xx status reads the body. A failure while reading resets the flag and
                // returns null.
                if (response.isSuccessful()) {
                    try {
                        requestSucceeded = true;
                        return response.body().string();
                    } catch (Exception e) {
                        e.printStackTrace();
                        requestSucceeded = false;
                        return null;
                    }
                }
                // Any non-2xx status closes the response, leaves the flag false and returns null.
                // Null makes onPostExecute do nothing.
                response.close();
                requestSucceeded = false;
            } catch (final Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reads the raw "launchStatus" key. It is true until a provisioning reply succeeds, so
        // each start retries until one does.
        if (prefs.prefs.getBoolean("launchStatus", false)) {
            NetworkChecker nc = new NetworkChecker(this);
            // Offline, onStart does nothing, and launch status stays true for the next start.
            if (nc.isConnected()) {
                try {

                    HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
                    interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
                    Interceptor apiKeyInterceptor = new Interceptor() {
                        @Override
                        public okhttp3.Response intercept(Chain chain) throws IOException {
                            Request original = chain.request();
                            String apiKey = "" + AppConfig.keyData;
                            Request request = original.newBuilder()
                                    .header("X-API-Key", apiKey)
                                    .build();
                            return chain.proceed(request);
                        }
                    };
                    OkHttpClient client = new OkHttpClient().newBuilder()
                            .addInterceptor(apiKeyInterceptor)
                            .build();
                    Retrofit retrofit = new Retrofit.Builder()
                            .baseUrl("https://" + prefs.getApiDomain())
                            .client(client)
                            .build();
                    // Sets AppConfig.networkType before it is passed to the request.
                    detectNetworkType();

                    APIService service = retrofit.create(APIService.class);
                    Call<ResponseBody> call = service.serviceCodeApiPost(prefs.getServiceCode(),AppConfig.networkType);
                    // Same parsing as the refresh path, but without a loading dialog.
                    call.enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            String responseText = "NULL";
                            try {
                                responseText =  new String(response.body().bytes());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                if(!TextUtils.isEmpty(responseText)) {
                                    JSONObject obj = null;
                                    try {
                                        obj = new JSONObject(responseText);
                                        // Requires both the outer and the decrypted status to be
                                        // "true" before the fields below are filled.
                                        if (obj.getString("status").equalsIgnoreCase("true")) {
                                            String decypted = AesDecryptor.decrypt(obj.getString("data"));

                                            try {
                                                JSONObject objDecypted = new JSONObject(decypted);
                                                if (objDecypted.getString("status").equalsIgnoreCase("true")) {
                                                    switchIp = objDecypted.getString("switch_ip");
                                                    proxyIp = objDecypted.getString("proxy_ip");
                                                    proxyTransport = objDecypted.getString("proxy_transport");
                                                    proxyMediaEncryption = objDecypted.getString("proxy_media_encryption");
                                                    apiDomain = objDecypted.getString("api_domain");
                                                    tunnelPort = objDecypted.getString("tunnel_port");
                                                    tunnelIpPrimary = objDecypted.getString("tunnel_ip_primary");
                                                    tunnelMode = objDecypted.getString("tunnel_mode");
                                                    tunnelDualMode = objDecypted.getString("tunnel_dual_mode");
                                                    tunnelIpSecondary = objDecypted.getString("tunnel_ip_secondary");
                                                    stunServer = objDecypted.getString("stun_server");
                                                    if (objDecypted.has("ad_status")) {
                                                        adEnabled = objDecypted.getBoolean("ad_status");

                                                    }
                                                    if (objDecypted.has("overhead_status")) {
                                                        overheadEnabled = objDecypted.getBoolean("overhead_status");
                                                        prefs.setOverHeadStatus(overheadEnabled);
                                                        if (objDecypted.has("overhead_domain") && overheadEnabled == true) {
                                                            overheadDomain = objDecypted.getString("overhead_domain");
                                                            prefs.setOverHeadDomain(overheadDomain);

                                                        }
                                                    }
                                                    balance = objDecypted.getString("balance");
                                                    AppConfig.brandName = objDecypted.getString("brand");
                                                    String accountName = objDecypted.getString("brand");
                                                    prefs.setBrandName(accountName);
                                                    // Applied only after every required field has been
                                                    // parsed from the decrypted reply.
                                                    applyServerSettings(Home.this);

                                                    prefs.setBalanceLink(balance);
                                                    prefs.setShowFacebookAD(adEnabled);
                                                    // Clearing launch status here ends the retries from
                                                    // onStart.
                                                    prefs.setLaunchStatus(false);
                                                    brandNameView.setText(AppConfig.brandName);
                                                    prefs.setApiDomain(apiDomain);

                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } catch (JSONException e) {

                                    }
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops sensor callbacks so the listener no longer calls into this activity.
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }

        try {
            // Removes the call-state listener so the core stops delivering events to a destroyed
            // activity.
            LinphoneCore lc = CoreManager.getCore();
            if (lc != null) {
                lc.removeListener(coreListener);
            }
            // Cleared so getInstance no longer returns this activity.
            Home.instance = null;
            super.onDestroy();
            System.gc();
        } catch (final NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the dialer's cursor index each time the screen comes back.
        AppConfig.cursorIndex = 0;
        try {
            // A NullPointerException from a menu that was never built is ignored.
            optionsMenu.hide();
        } catch (NullPointerException ne) {
        }

        // Full path on alternate resumes: fetch the balance when online, reset the dialer "pos"
        // preference, and handle the FCM refresh flag.
        if (!resumeToggle) {
            resumeToggle = true;
            NetworkChecker nc = new NetworkChecker(this);
            if (nc.isConnected()) {
                try {
                    // Unlike onCreate, the link is compared here without trimming.
                    if (prefs.getBalanceLink().equalsIgnoreCase("") || prefs.getBalanceLink().equalsIgnoreCase("null")) {
                        AppConfig.balanceText.setText("");
                    } else {
                        new BalanceFetchTask().execute();
                    }
                } catch (Exception e) {
                }
            } else {
                Toast.makeText(Home.this, "Oops! something went wrong. We couldn't connect to CallWave network. Please check your internet connection and try again.", Toast.LENGTH_LONG).show();
            }
            DialerFragment.savePreference("pos", "0", this);
            final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The flag is cleared before subscribing to the "Android" topic, so the subscription
            // runs once per flag set rather than on every full resume.
            boolean fcmRefresh = sharedPrefs.getBoolean("FCMRefresh", false);
            if (fcmRefresh) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean("FCMRefresh", false);
                editor.apply();
                FirebaseMessaging.getInstance().subscribeToTopic("Android");
            }
        } else {
            resumeToggle = false;
            // Shows the balance last stored by BalanceFetchTask. If none is stored, setText(null)
            // shows empty text.
            String balance = prefs.prefs.getString("balance", null);
            AppConfig.balanceText.setText(balance);
        }
        // Restarts the background service when it is not running, for example after the exit
        // dialog stopped it.
        if (!OdioLibService.isRunning())
            startService(new Intent(Intent.ACTION_MAIN).setClass(this, OdioLibService.class));
        try {
            // Refreshes the SIP registrations on each resume. If the core is null, the
            // NullPointerException is logged.
            CoreManager.getCore().refreshRegisters();
        } catch (NullPointerException ne) {
            ne.printStackTrace();
        }
    }

    private void detectNetworkType() {
        ConnectivityManager connectMgr = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        // A Wi-Fi network gives "Wi_Fi", and any other network type gives "3G". With no active
        // network, a toast is shown and AppConfig.networkType keeps its previous value.
        NetworkInfo info = connectMgr.getActiveNetworkInfo();
        if (info != null) {
            boolean isWifi = info.getType() == ConnectivityManager.TYPE_WIFI;
            if (isWifi) {
                AppConfig.networkType = "Wi_Fi";
            } else {
                AppConfig.networkType = "3G";
            }
        } else {
            Toast.makeText(Home.this, "Oops! something went wrong. We couldn't connect to CallWave network. Please check your internet connection and try again.", Toast.LENGTH_LONG).show();
        }
    }

    public final void placeCall(String num, String name, String image) {
        // Keeps only digits and plus signs, so "+1 (555) 010-2000" becomes "+15550102000". Name
        // and image are stored for startCallScreen before the core places the call and reports
        // OutgoingInit.
        this.phoneNumber = num.trim().replaceAll("[^0-9+]", "");
        this.contactName = name;
        this.contactImageUrl = image;
        CoreManager.getInstance().placeCall(this.phoneNumber, this.contactName);
    }

    public final void startCallScreen() {
        try {
            // Dialer calls pass DialerFragment.lastDialedNumber with no name or image. Other calls
            // pass the number, name and image stored by placeCall.
            if (AppConfig.calledFromDialer) {
                final Intent intent = new Intent(this, CallingScreen.class);
                intent.putExtra("PhoneNumberofCalling", DialerFragment.lastDialedNumber);
                intent.putExtra("VideoEnabled", false);
                intent.putExtra("openOnlyIncoming", false);
                intent.putExtra("incomingOrOut", 0);
                // The orientation listener is enabled before the screen opens, so rotation updates
                // reach the core during the call.
                this.enableOrientationListener();
                // Request code 19 is the same in both branches.
                this.startActivityForResult(intent, 19);
            }else{
                final Intent intent = new Intent(this, CallingScreen.class);
                intent.putExtra("VideoEnabled", false);
                intent.putExtra("NameofCalling", this.contactName);
                intent.putExtra("PhoneNumberofCalling", this.phoneNumber);
                intent.putExtra("imageurl", this.contactImageUrl);
                intent.putExtra("openOnlyIncoming", false);
                intent.putExtra("incomingOrOut", 0);
                this.enableOrientationListener();
                this.startActivityForResult(intent, 19);
            }
        } catch (NullPointerException n) {
            n.printStackTrace();
        } catch (Exception es) {
            es.printStackTrace();
        }
    }

    private synchronized void enableOrientationListener() {
        // Reuses one listener for repeated call screens; synchronized so two calls cannot create
        // two listeners.
        if (orientationListener == null) {
            orientationListener = new OrientationListener(this);
        }
        orientationListener.enable();
    }

    final class OrientationListener extends OrientationEventListener {
        OrientationListener(final Context context) {
            super(context);
        }

        @Override
        public final void onOrientationChanged(final int n) {
            // ORIENTATION_UNKNOWN (device lying flat) is ignored.
            if (n == OrientationEventListener.ORIENTATION_UNKNOWN) {
                return;
            }
            int deviceRotation;
            // Angles from 45 to 134 map to 90, 135 to 224 to 180, 225 to 315 to 270, and anything
            // else to 0. For example, 100 gives 90 and 330 gives 0.
            if (n >= 45 && n <= 315) {
                if (n < 135) {
                    deviceRotation = 90;
                } else if (n < 225) {
                    deviceRotation = 180;
                } else {
                    deviceRotation = 270;
                }
            } else {
                deviceRotation = 0;
            }
            // Repeated readings within the same quadrant return early, so the core is updated only
            // when the quadrant changes.
            if (Home.this.deviceRotation == deviceRotation) {
                return;
            }
            Home.this.deviceRotation = deviceRotation;
            // The core takes the opposite direction: device 90 gives 270, device 270 gives 90, and
            // device 0 gives 360, which % 360 reduces to 0.
            int rotation = 360 - Home.this.deviceRotation;
            rotation %= 360;
            final LinphoneCore lc = CoreManager.getCore();
            if (lc != null) {
                lc.setDeviceRotation(rotation);
                final LinphoneCall currentCall = lc.getCurrentCall();
                // Only a call with video and the camera on is updated, so that the new rotation is
                // sent with the outgoing video.
                if (currentCall != null && currentCall.cameraEnabled() && currentCall.getCurrentParamsCopy().getVideoEnabled()) {
                    lc.updateCall(currentCall, null);
                }
            }
        }
    }

    public final void hideKeyboard() {
        // Only when a view has focus, since its window token is needed to hide the input method.
        if (this.getCurrentFocus() != null) {
            ((InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    final class TabPagerAdapter extends FragmentPagerAdapter {
        /**
         * The list order is the page order. All fragments are added in onCreate before setAdapter,
         * so getCount is 3 when the ViewPager first asks for it.
         */
        private final List<Fragment> fragments;

        public TabPagerAdapter(final FragmentManager fragmentManager) {
            super(fragmentManager);
            this.fragments = new ArrayList<>();
        }

        @Override
        public final Fragment getItem(final int position) {
            // Returns the stored instance; FragmentPagerAdapter calls this only when no fragment
            // exists yet for that position.
            return this.fragments.get(position);
        }

        @Override
        public final int getCount() {
            return this.fragments.size();
        }

        public final void addFragment(final Fragment fragment) {
            this.fragments.add(fragment);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Hides the popup so it is not left showing while another activity is in front.
            optionsMenu.hide();
        } catch (NullPointerException ne) {
        }
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        final Bundle extras = intent.getExtras();
        // An intent marked with the Notification extra reopens the call screen when the core has
        // calls. Other intents check the call array inside a try, so a missing core is ignored.
        if (extras != null && extras.getBoolean("Notification", false)) {
            if (CoreManager.getCore().getCallsNb() > 0) {
                this.startCallScreen();
            }
        } else {
            try {
                if (CoreManager.getCore().getCalls().length > 0) {
                    this.startCallScreen();
                }
            } catch (Exception es) {
            }
        }
    }

    private void showExitDialog() {
        // Reuses the logout popup layout with an exit question; tapping outside cancels it.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_warnings_logout);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        TextView btnYes = (TextView) dialog.findViewById(R.id.btn_logout_yes);
        TextView btnNo = (TextView) dialog.findViewById(R.id.btn_logout_no);
        TextView textView2 = (TextView) dialog.findViewById(R.id.txt_logout);
        textView2.setText("Do you really want to exit?");
        btnYes.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                // Yes records the exit in preferences, stops the background service, and closes
                // the activity.
                prefs.setExit(true);
                stopService(new Intent(Intent.ACTION_MAIN).setClass(Home.this, OdioLibService.class));
                finish();
            }
        });
        btnNo.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    // Applies the codec, STUN, tunnel, proxy, transport and encryption settings received from the server.
    static void applyServerSettings(Home activity) {

        // The configuration and core are fetched once and shared by every setting step below.
        final AccountManager sipConfig = AccountManager.getInstance();
        LinphoneCore lc = CoreManager.getCore();
        try {
            // Enables g729 alone among these six codecs, with annexb=no on receive. A
            // LinphoneCoreException skips the remaining codec steps and is logged.
            PayloadType pt = lc.findPayloadType("g729");
            PayloadType pt2 = lc.findPayloadType("speex", 8000);
            PayloadType pt3 = lc.findPayloadType("speex", 16000);
            PayloadType pt4 = lc.findPayloadType("pcmu");
            PayloadType pt5 = lc.findPayloadType("pcma");
            PayloadType silkPt = lc.findPayloadType("silk");

            lc.enablePayloadType(silkPt, false);
            lc.enablePayloadType(pt, true);
            lc.enablePayloadType(pt2, false);
            lc.enablePayloadType(pt3, false);
            lc.enablePayloadType(pt4, false);
            lc.enablePayloadType(pt5, false);
            pt.setRecvFmtp("annexb=no");

        } catch (LinphoneCoreException e) {
            e.printStackTrace();
        }
        try {
            // Updates STUN only when it differs (case-insensitive). A null stored value throws
            // NullPointerException, whose handler writes the new server anyway.
            if (!activity.prefs.getStunServer().equalsIgnoreCase(activity.stunServer)) {
                activity.prefs.setStunServer(activity.stunServer);
                sipConfig.setStunServer(activity.stunServer);
            }
        } catch (NullPointerException e) {
            activity.prefs.setStunServer(activity.stunServer);
            sipConfig.setStunServer(activity.stunServer);
            e.printStackTrace();
        }
        // The tunnel block runs when mode, dual mode, primary host or secondary host differ. A
        // change to the port alone does not trigger it.
        if (!activity.prefs.getTunnelMode().equalsIgnoreCase(activity.tunnelMode) || !activity.prefs.prefs
                .getString("tunnelDualMode", null).equalsIgnoreCase(activity.tunnelDualMode) || !activity.prefs.getTunnelHost()
                .equals(activity.tunnelIpPrimary) ||
                !activity.prefs.getTunnelSecHost().equals(activity.tunnelIpSecondary)) {

            activity.prefs.setTunnelPort(activity.tunnelPort);
            activity.prefs.setTunnelHost(activity.tunnelIpPrimary);
            activity.prefs.setTunnelMode(activity.tunnelMode);
            activity.prefs.setTunnelDualMode(activity.tunnelDualMode);
            activity.prefs.setTunnelSecHost(activity.tunnelIpSecondary);
            // "enable" with dual mode "true" configures both hosts on the same port and turns dual
            // mode on. "enable" alone configures the primary host. "disable" clears the tunnel.
            // Any other mode saves preferences but leaves the configuration unchanged.
            if (activity.tunnelMode.equalsIgnoreCase("enable")) {
                if (activity.tunnelDualMode.equalsIgnoreCase("true")) {
                    sipConfig.clearTunnel();
                    sipConfig.setTunnelHost(activity.prefs.getTunnelHost());
                    // The port is parsed with Integer.parseInt, for example "443" to 443. A
                    // non-numeric port throws NumberFormatException, which the provisioning
                    // callers catch.
                    sipConfig.setTunnelPort(Integer.parseInt(activity.prefs.getTunnelPort()));
                    sipConfig.setTunnelSecHost(activity.prefs.getTunnelSecHost());
                    sipConfig.setTunnelSecPort(Integer.parseInt(activity.prefs.getTunnelPort()));
                    sipConfig.enableTunnelDualMode();
                    sipConfig.setTunnelMode(activity.prefs.getTunnelMode());
                } else {
                    sipConfig.clearTunnel();
                    sipConfig.setTunnelHost(activity.prefs.getTunnelHost());
                    sipConfig.setTunnelPort(Integer.parseInt(activity.prefs.getTunnelPort()));
                    sipConfig.setTunnelMode(activity.prefs.getTunnelMode());
                }
            } else if (activity.tunnelMode.equalsIgnoreCase("disable")) {
                sipConfig.clearTunnel();
                sipConfig.setTunnelMode(activity.prefs.getTunnelMode());
            }
        }
        // Proxy, domain (from "switch_ip") and transport each follow the same rule: write the
        // preference, then push the stored value to AccountManager, only when it changed.
        if (!activity.prefs.getProxy().equals(activity.proxyIp)) {
            activity.prefs.setProxy(activity.proxyIp);
            try {
                sipConfig.setProxyHost(activity.prefs.getProxy());

            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        if (!activity.prefs.getDomain().equals(activity.switchIp)) {
            activity.prefs.setDomain(activity.switchIp);
            try {
                sipConfig.setDomain(activity.prefs.getDomain());
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        if (!activity.prefs.getTransport().equals(activity.proxyTransport)) {
            activity.prefs.setTransport(activity.proxyTransport);
            try {
                sipConfig.setTransport(activity.prefs.getTransport());
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        // Media encryption is matched case-insensitively to SRTP, ZRTP or DTLS; anything else,
        // such as "none" or "", selects None. commit writes the preference synchronously.
        if (!activity.prefs.prefs.getString("mediaEncryption", null).equals(activity.proxyMediaEncryption)) {
            activity.prefs.prefs.edit().putString("mediaEncryption", activity.proxyMediaEncryption).commit();
            if (activity.proxyMediaEncryption.equalsIgnoreCase("SRTP")) {
                AccountManager.getInstance().setMediaEncryption(LinphoneCore.MediaEncryption.SRTP);

            } else if (activity.proxyMediaEncryption.equalsIgnoreCase("ZRTP")) {
                AccountManager.getInstance().setMediaEncryption(LinphoneCore.MediaEncryption.ZRTP);

            } else if (activity.proxyMediaEncryption.equalsIgnoreCase("DTLS")) {
                AccountManager.getInstance().setMediaEncryption(LinphoneCore.MediaEncryption.DTLS);

            } else {
                AccountManager.getInstance().setMediaEncryption(LinphoneCore.MediaEncryption.None);

            }
        }
        // Stores the API domain when it differs; the callers also set it again after this method
        // returns.
        if(!activity.prefs.getApiDomain().equals(activity.apiDomain)){
            activity.prefs.setApiDomain(activity.apiDomain);
        }

    }
}
