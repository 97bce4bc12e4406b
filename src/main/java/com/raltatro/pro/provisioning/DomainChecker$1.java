package com.raltatro.pro.provisioning;

import okhttp3.ResponseBody;

import android.app.Activity;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.raltatro.pro.R;
import com.raltatro.pro.config.DomainConfig;
import com.raltatro.pro.support.SettingsStore;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class DomainChecker$1 implements Callback<ResponseBody> {
    final DomainChecker domainChecker;

    public DomainChecker$1(DomainChecker domainChecker) {
        this.domainChecker = domainChecker;
    }

    @Override
    public final void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        String jsonString = "NULL";
        try {
            jsonString = new String(response.body().bytes());
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                String newApiDomain = jsonObject.getString("apiDomain");
                DomainConfig domainConfig = new DomainConfig();
                domainConfig.apiDomain = newApiDomain;
                SettingsStore store = new SettingsStore(domainChecker.context);
                store.setGaeapiNew(newApiDomain);

                // Tell the user about the new domain; confirming closes the app
                Dialog dialog = new Dialog(domainChecker.context);
                dialog.requestWindowFeature(1);
                dialog.setContentView(R.layout.hd_common_dialog);
                ((TextView) dialog.findViewById(R.id.txtHeading)).setText(domainChecker.context.getResources().getString(R.string.new_update));
                TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
                Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
                txtMessage.setText(domainChecker.context.getResources().getString(R.string.new_update_message));
                btnOk.setText(domainChecker.context.getResources().getString(R.string.ok));
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        dialog.dismiss();
                        ((Activity) domainChecker.context).finish();
                        System.exit(0);
                    }
                });
                dialog.show();
                NetworkInfo activeNetwork = ((ConnectivityManager) domainChecker.context.getSystemService("connectivity")).getNetworkInfo(1);
                if (activeNetwork != null && activeNetwork.toString().contains("WIFI") && activeNetwork.toString().contains("/CONNECTED")) {
                    domainChecker.networkType = "Wi_Fi";
                } else {
                    domainChecker.networkType = "3G";
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
        domainChecker.progressDialog.dismiss();
    }

    @Override
    public final void onFailure(Call<ResponseBody> call, Throwable th) {
        domainChecker.progressDialog.dismiss();
        Toast.makeText(domainChecker.context, "Please try again", 0).show();
    }
}
