package com.raltatro.pro.provisioning;

import android.app.ProgressDialog;
import android.content.Context;

import com.raltatro.pro.support.SettingsStore;

public final class DomainChecker {
    public Context context;
    public ProgressDialog progressDialog;

    SettingsStore domainStore;
    String networkType;

    public DomainChecker(Context context,SettingsStore domainStore)
    {
        this.context=context;
        this.domainStore=domainStore;
    }

}
