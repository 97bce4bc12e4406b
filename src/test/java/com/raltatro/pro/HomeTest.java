/*
 * Drives Home after a login and checks what the user sees and what reaches the Linphone core,
 * whose current call and proxy config the tests read. Screens started by Home are read from
 * Robolectric's queue of started intents. Results that arrive in the background are polled for
 * with waitFor.
 */
package com.raltatro.pro;

import static host.AppHost.app;
import static host.AppHost.follow;
import static host.AppHost.latestDialog;
import static host.AppHost.tap;
import static host.AppHost.type;
import static host.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.raltatro.pro.calllog.CallLogEntry;
import com.raltatro.pro.data.database.CallLogDatabase;
import com.raltatro.pro.dialer.SettingsFragment;
import com.raltatro.pro.support.AppConfig;
import com.raltatro.pro.ui.about.About;
import com.raltatro.pro.ui.calling.CallingScreen;
import com.raltatro.pro.ui.home.Home;
import com.raltatro.pro.ui.launcher.LauncherActivity;
import com.raltatro.pro.ui.myprofile.Account;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestSupport {

    /**
     * Pops the oldest intent not yet read from Robolectric's queue, so each call sees the next
     * one; it throws a NullPointerException when none is left.
     */
    private static String startedActivity() {
        return shadowOf(app()).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void headerShowsBrandAndTheUsersBalance() throws Exception {
        Home home = logInToHome(CODE);

        // The balance arrives in the background, so the test polls until the header shows the
        // value for this account.
        waitFor("balance", () -> "12.5".equals(AppConfig.balanceText.getText().toString()));
        assertEquals("RaltatroPlus", ((TextView) home.findViewById(R.id.textview_brandName)).getText().toString());
    }

    @Test
    public void offlineHomeWarnsInsteadOfFetchingTheBalance() throws Exception {
        prefs().setAccountNo("1");
        // With both an account number and an API domain stored, the launch goes straight to Home
        // without logging in.
        prefs().setApiDomain("localhost:1");
        prefs().setBalanceLink(System.getProperty("backend.url") + "balance?user=");
        // A null active network makes the app treat itself as offline.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AppHost.launch();
        AppHost.startServices();

        follow(Home.class);

        // Offline, Home warns with a toast and leaves the balance text empty.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("check your internet connection"));
        assertEquals("", AppConfig.balanceText.getText().toString());
    }

    @Test
    public void unknownUsersBalanceShowsZero() throws Exception {
        logInToHome("7777777ABCDEFG");

        // An account code the server does not know still gets a balance, shown as 0.00 with two
        // decimals.
        waitFor("balance", () -> "0.00".equals(AppConfig.balanceText.getText().toString()));
    }

    /** The drawer after a frame is drawn: its slide moves on only when drawn. */
    private static DrawerLayout drawn(DrawerLayout drawer) {
        // computeScroll steps the drawer's settling; waitFor calls this repeatedly until the
        // drawer reaches the state it asks for.
        drawer.computeScroll();
        return drawer;
    }

    @Test
    public void drawerAndOptionsMenuOpenTheirScreens() throws Exception {
        Home home = logInToHome(CODE);
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);

        tap(home.findViewById(R.id.img_setting));
        waitFor("drawer open", () -> drawn(drawer).isDrawerOpen(Gravity.START));
        tap(home.findViewById(R.id.layout_profile));
        // The drawer's profile entry starts About, and the drawer then closes.
        assertEquals(About.class.getName(), startedActivity());
        waitFor("drawer closed", () -> !drawn(drawer).isDrawerOpen(Gravity.START));

        tap(home.findViewById(R.id.image_setting));
        // The options icon shows a popup whose content view holds one child per entry; the first
        // child is Account info.
        ViewGroup menu = (ViewGroup) shadowOf(app()).getLatestPopupWindow().getContentView();
        assertEquals("Account info", ((TextView) menu.getChildAt(0)).getText().toString());
        tap(menu.getChildAt(0));
        assertEquals(Account.class.getName(), startedActivity());
    }

    @Test
    public void exitAsksThenStopsTheServiceAndCloses() throws Exception {
        Home home = logInToHome(CODE);

        home.onBackPressed();
        tap(latestDialog().findViewById(R.id.btn_logout_yes));

        // Confirming stores the exit flag, stops the service and finishes Home.
        assertTrue(prefs().prefs.getBoolean("exit", false));
        assertEquals("com.raltatro.pro.Libs.OdioLibService", shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void refreshAppliesTheServersSettingsAndKeepsTheTransport() throws Exception {
        Home home = logInToHome(CODE);
        // A stale proxy and media encryption are set before the refresh, so the asserts show the
        // server's values replacing them.
        prefs().setProxy("old.proxy:5060");
        prefs().prefs.edit().putString("mediaEncryption", "SRTP").commit();

        tap(home.findViewById(R.id.linear_refresh));

        // The new proxy is polled for, and the core's default proxy then carries it with the sip:
        // scheme.
        waitFor("new proxy", () -> "sip.localhost:5060".equals(prefs().getProxy()));
        assertEquals("sip:sip.localhost:5060", core().getDefaultProxyConfig().getProxy());
        // The SRTP set above is replaced with None, and the transport ends up as udp.
        assertEquals("None", prefs().prefs.getString("mediaEncryption", null));
        assertEquals("udp", prefs().getTransport());
    }

    @Test
    public void failedRefreshGoesBackThroughTheLauncher() throws Exception {
        Home home = logInToHome(CODE);
        // An API domain the refresh cannot reach makes the refresh fail.
        prefs().setApiDomain("localhost:1");

        tap(home.findViewById(R.id.linear_refresh));

        // On failure, Home finishes, the stored account number is cleared and the launcher is
        // started.
        waitFor("launcher", () -> home.isFinishing());
        assertNull(prefs().getAccountNo());
        assertEquals(LauncherActivity.class.getName(), startedActivity());
    }

    @Test
    public void dialerTypesEditsAndPastes() throws Exception {
        Home home = logInToHome(CODE);
        EditText number = home.findViewById(R.id.edt_dailNumber);
        View backspace = home.findViewById(R.id.img_dailerBackSpace);

        tap(home.findViewById(R.id.layout_digitOne));
        tap(home.findViewById(R.id.layout_digitTwo));
        tap(home.findViewById(R.id.layout_digitThree));
        assertEquals("123", number.getText().toString());
        tap(backspace);
        assertEquals("12", number.getText().toString());
        // A long press on 0 appends +.
        home.findViewById(R.id.layout_digitZero).performLongClick();
        assertEquals("12+", number.getText().toString());
        // A long press on backspace empties the field, and an empty field hides the backspace
        // icon.
        backspace.performLongClick();
        tap(backspace); // the long press doesn't take the touch, so its release clicks too
        assertEquals("", number.getText().toString());
        assertEquals(View.GONE, backspace.getVisibility());

        tap(home.findViewById(R.id.layout_digitOne));
        ((ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("n", "5550100"));
        number.performLongClick();
        tap(((ViewGroup) shadowOf(app()).getLatestPopupWindow().getContentView()).getChildAt(0));
        assertEquals("15550100", number.getText().toString());
        tap(home.findViewById(R.id.layout_digitTwo));
        assertEquals("155501002", number.getText().toString());
    }

    @Test
    public void callButtonOnEmptyFieldRecallsTheLastNumber() throws Exception {
        Home home = logInToHome(CODE);
        // Puts one entry in the static call-log list that Home reads to redial.
        CallLogEntry last = new CallLogEntry();
        last.phoneNumber = "445550100";
        LauncherActivity.callLogs.add(last);

        EditText number = home.findViewById(R.id.edt_dailNumber);

        // With the field empty, the call button fills in that entry's number instead of calling,
        // so no call exists yet.
        tap(home.findViewById(R.id.img_call_button));

        assertEquals("445550100", number.getText().toString());
        assertEquals(0, core().getCallsNb());
        // The recalled number stays editable: 7 is appended, and two backspaces remove the 7 and
        // the final 0.
        tap(home.findViewById(R.id.layout_digitSeven));
        assertEquals("4455501007", number.getText().toString());
        tap(home.findViewById(R.id.img_dailerBackSpace));
        tap(home.findViewById(R.id.img_dailerBackSpace));
        assertEquals("44555010", number.getText().toString());
    }

    @Test
    public void domainCheckCodeStoresTheNewApiDomain() throws Exception {
        Home home = logInToHome(CODE);
        prefs().setApiDomain("old.domain");
        // Types *999# on the keypad; the call button then treats it as a code rather than a number
        // to dial.
        for (int key : new int[]{R.id.layout_digitStar, R.id.layout_digitNine, R.id.layout_digitNine, R.id.layout_digitNine, R.id.layout_digitHash}) {
            tap(home.findViewById(key));
        }

        tap(home.findViewById(R.id.img_call_button));

        // The stored domain is polled until it changes, and it must then match the backend's host;
        // a dialog headed by new_update follows, and no call is placed.
        waitFor("new domain", () -> !"old.domain".equals(prefs().getApiDomain()));
        assertEquals(System.getProperty("backend.url"), "https://" + prefs().getApiDomain() + "/");
        assertEquals(home.getString(R.string.new_update), ((TextView) latestDialog().findViewById(R.id.txtHeading)).getText().toString());
        assertEquals(0, core().getCallsNb());

        // a check the server can't answer closes its progress and keeps the domain
        String domain = prefs().getApiDomain(), listPath = AppConfig.domainListPath;
        // A list path the server has no file for makes the check fail; the static path is restored
        // in finally because resetApp does not reset it.
        AppConfig.domainListPath = "missing.json";
        try {
            tap(home.findViewById(R.id.img_call_button));
            waitFor("progress closed", () -> !latestDialog().isShowing());
        } finally {
            AppConfig.domainListPath = listPath;
        }
        assertEquals(domain, prefs().getApiDomain());
    }

    @Test
    public void silentBalanceServerHoldsUpTheNextTaskOnlyUntilItsTimeout() throws Exception {
        // Port 0 picks a free loopback port, and the socket accepts connections but never answers,
        // so each balance request waits until its own timeout.
        try (ServerSocket silent = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            // accept gives up after 20 seconds, which fails the test instead of hanging it if the
            // second request never comes.
            silent.setSoTimeout(20000);
            prefs().setAccountNo("1");
            prefs().setApiDomain("localhost:1");
            // Balance requests go to the silent socket.
            prefs().setBalanceLink("http://127.0.0.1:" + silent.getLocalPort() + "/balance?user=");
            AppHost.launch();
            AppHost.startServices();
            follow(Home.class);

            // Home asks for the balance on create and again on resume, one task after the other:
            // the second request comes only once the first has given up on the silent server
            try (Socket first = silent.accept(); Socket second = silent.accept()) {
                assertTrue(second.isConnected());
            }
        }
    }

    /** The phone's contacts, as the contacts provider gives them. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Ignores the uri, selection and sort, and returns the same two contacts with columns
         * named by the caller's projection.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor rows = new MatrixCursor(projection);
            // Each row has three values, so the projection must name three columns or
            // MatrixCursor.addRow throws.
            rows.addRow(new Object[]{"Alice Smith", "+44 555 0101", null});
            rows.addRow(new Object[]{"Bob Jones", "+1 555 0102", null});
            return rows;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contactsAreSearchedAndCalled() throws Exception {
        // Registers the provider under the contacts authority before Home starts, so Home reads
        // its contacts from these two rows.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        Home home = logInToHome(CODE);
        ListView contacts = home.findViewById(R.id.list_contacts);

        // Searching for bob leaves only Bob Jones in the list.
        type(AppConfig.searchInput, "bob");
        assertEquals(1, contacts.getAdapter().getCount());
        contacts.performItemClick(null, 0, 0);

        // The dialed number loses its spaces: +1 555 0102 becomes sip:+15550102 at the proxy
        // domain.
        assertEquals("sip:+15550102@sip.localhost", core().getCurrentCall().getRemoteAddress().asStringUriOnly());
        // Started intents are popped one per poll until the CallingScreen intent shows up with the
        // contact's name as its NameofCalling extra.
        waitFor("call screen", () -> {
            android.content.Intent next = shadowOf(app()).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(CallingScreen.class.getName())
                    && "Bob Jones".equals(next.getStringExtra("NameofCalling"));
        });
    }

    @Test
    public void callLogListsCallsCallsBackAndClears() throws Exception {
        // One row is written straight into the call-log table and the helper is closed before
        // login, so Home loads that row on start.
        CallLogDatabase db = new CallLogDatabase(app());
        ContentValues row = new ContentValues();
        row.put("name", "Alice Smith");
        row.put("phonenumber", "445550101");
        row.put("datetime", Long.toString(System.currentTimeMillis()));
        row.put("duration", "01:05");
        db.getWritableDatabase().insert("call_log", null, row);
        db.close();
        Home home = logInToHome(CODE);
        ListView calls = home.findViewById(R.id.list_call_log);
        assertEquals(1, calls.getAdapter().getCount());
        // With a row present, the empty view is hidden.
        assertEquals(View.GONE, SettingsFragment.emptyView.getVisibility());
        calls.performItemClick(null, 0, 0);
        // Tapping the row calls its number at the proxy domain; the call is then ended so it does
        // not stay open for the later steps.
        assertEquals("sip:445550101@sip.localhost", core().getCurrentCall().getRemoteAddress().asStringUriOnly());
        core().terminateAllCalls();

        // Clearing asks for confirmation; once it is confirmed, the list, the empty view and the
        // table all show no calls, and Home stays open.
        tap(home.findViewById(R.id.textview_clear_log));
        tap(latestDialog().findViewById(R.id.btn_logout_yes));

        assertEquals(0, calls.getAdapter().getCount());
        assertEquals(View.VISIBLE, SettingsFragment.emptyView.getVisibility());
        assertEquals(0, new CallLogDatabase(app()).getCallCount());
        assertFalse(home.isFinishing());
    }
}
