/*
 * Holds the state of one provisioning run and starts it. The constructor stores the context, the
 * number sent as the request's user value and a SettingsStore built on that context.
 * fetchProvisionPreset sends the request asynchronously; ProvisioningCallback then fills the
 * package-private fields from the reply and hands the manager to ListenerRegistrationTask and
 * RefreshRegistrationTask. clearAccounts is static and works on the AccountManager singleton,
 * independent of any instance.
 */
package com.raltatro.pro.provisioning;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.raltatro.pro.Libs.AccountManager;
import com.raltatro.pro.data.networks.APIService;
import com.raltatro.pro.support.AppConfig;
import com.raltatro.pro.support.SettingsStore;

import okhttp3.OkHttpClient;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCoreListenerBase;

import retrofit2.Retrofit;

/**
 * Provisioning manager
 */
public final class ProvisioningManager {
    public Context      context;
    AccountManager      voip        = AccountManager.getInstance();

    /**
     * ProvisioningCallback compares this with "*999#"; the empty default never matches.
     */
    String              serviceCode = "";
    String              apiDomain   = "";
    String              switchIp    = null;
    boolean             overHead    = false;
    String              overHeadDomain = null;
    String              proxy       = null;
    String              transport   = null;
    String              tunnelPort  = null;
    String              tunnelIpPrimary = null;
    String              tunnelMode  = null;
    String              mediaEncryption = null;
    String              tunnelDualMode = null;
    String              tunnelIpSecondary = null;
    String              stunServer  = null;
    /**
     * Sent as the first argument of the provisioning POST.
     */
    public String       user        = null;
    String              tunnelSip   = "false";
    boolean             ad_status   = false;
    String              balance     = null;
    public SettingsStore  settings;
    /**
     * Set by ListenerRegistrationTask, which uses it to detach itself.
     */
    LinphoneCoreListenerBase coreListener;
    LinphoneAddress sipAddress;

    public ProvisioningManager(Context context, String number) {
        this.context = context;
        user = number;
        settings = new SettingsStore(context);
    }

    /**
     * Posts the service code and the network type to the stored API domain; ProvisioningCallback
     * applies the reply.
     */
    public void fetchProvisionPreset() {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Reports Wi_Fi only when the active network is Wi-Fi; any other type, or no active
        // network, reports 3G.
        AppConfig.networkType = network != null && network.getType() == ConnectivityManager.TYPE_WIFI ? "Wi_Fi" : "3G";
        // Each call builds a new client whose interceptor adds the API key header.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new ApiKeyInterceptor(this)).build();
        new Retrofit.Builder().baseUrl("https://" + settings.getApiDomain()).client(client).build()
                .create(APIService.class).serviceCodeApiPost(user, AppConfig.networkType).enqueue(new ProvisioningCallback(this));
    }

    public static void clearAccounts() {
        AccountManager voipMgr = AccountManager.getInstance();
        // The count is read once before the loop, and a failed removal is swallowed so the loop
        // carries on to the next index.
        int count = voipMgr.getAccountCount();
        for (int i = 0; i < count; i++) {
            try {
                voipMgr.removeAccount(i);
            } catch (Exception e) {
            }

        }
    }
}
