/*
 * Handles the Retrofit reply to a domain lookup. It reads the body as JSON, saves its apiDomain
 * value through a new SettingsStore, and shows a dialog whose button ends the activity and the
 * process. Both callbacks dismiss progressDialog, so the caller must set that field before the
 * request is enqueued. A failed request only dismisses it and shows a retry toast. An unreadable
 * or unparsable body leaves the stored domain unchanged.
 */
package com.raltatro.pro.provisioning;

import okhttp3.ResponseBody;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.raltatro.pro.R;
import com.raltatro.pro.support.SettingsStore;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The domain check that the dialer's "*999#" code starts: stores the API domain the reply names
 * and asks the user to restart the app.
 */
public final class DomainChecker implements Callback<ResponseBody> {
    public Context context;
    public ProgressDialog progressDialog;

    SettingsStore domainStore;
    String networkType;

    public DomainChecker(Context context,SettingsStore domainStore)
    {
        this.context=context;
        this.domainStore=domainStore;
    }

    @Override
    public final void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // The non-empty placeholder survives a null body. "NULL" then passes the emptiness check
        // but is not a JSON object, so parsing throws JSONException and nothing is stored.
        String jsonString = "NULL";
        try {
            // Decodes the body bytes with the platform default charset.
            jsonString = new String(response.body().bytes());
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        }
        // Only an empty body skips parsing.
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                // getString throws JSONException when apiDomain is missing, which skips both the
                // store write and the dialog.
                String newApiDomain = jsonObject.getString("apiDomain");
                // The write goes through a fresh SettingsStore built from context, not through the
                // domainStore field passed to the constructor.
                SettingsStore store = new SettingsStore(context);
                store.setApiDomain(newApiDomain);

                // Tell the user about the new domain; confirming closes the app
                Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.hd_common_dialog);
                ((TextView) dialog.findViewById(R.id.txtHeading)).setText(context.getResources().getString(R.string.new_update));
                TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
                Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
                txtMessage.setText(context.getResources().getString(R.string.new_update_message));
                btnOk.setText(context.getResources().getString(R.string.ok));
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        dialog.dismiss();
                        ((Activity) context).finish();
                        System.exit(0);
                    }
                });
                dialog.show();
                // The Wi-Fi check matches on the NetworkInfo string form. For example, a connected
                // Wi-Fi network's text holds "WIFI" and "/CONNECTED", which gives "Wi_Fi"; any
                // other state gives "3G".
                NetworkInfo activeNetwork = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (activeNetwork != null && activeNetwork.toString().contains("WIFI") && activeNetwork.toString().contains("/CONNECTED")) {
                    networkType = "Wi_Fi";
                } else {
                    networkType = "3G";
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
        // Runs on every response path, including unreadable or unparsable bodies, so the progress
        // dialog never stays open after a reply.
        progressDialog.dismiss();
    }

    @Override
    public final void onFailure(Call<ResponseBody> call, Throwable th) {
        // Called on network or conversion errors; the stored domain stays unchanged and the user
        // may start the check again.
        progressDialog.dismiss();
        Toast.makeText(context, "Please try again", Toast.LENGTH_SHORT).show();
    }
}
