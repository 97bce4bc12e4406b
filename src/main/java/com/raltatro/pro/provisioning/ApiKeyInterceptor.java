/*
 * OkHttp interceptor, installed by ProvisioningManager, that rebuilds every outgoing request with
 * an X-API-Key header taken from AppConfig.keyData before passing it down the chain.
 */
package com.raltatro.pro.provisioning;

import okhttp3.Interceptor;
import okhttp3.Response;

import com.raltatro.pro.support.AppConfig;

import java.io.IOException;

/**
 * API KEY Interceptor class 
 */
public final class ApiKeyInterceptor implements Interceptor {
	final ProvisioningManager manager;
	
	public ApiKeyInterceptor(ProvisioningManager manager) {
		this.manager = manager;
	}
	
    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        // Concatenating with "" sends a null keyData as the text null.
        return chain.proceed(chain.request().newBuilder().header("X-API-Key", AppConfig.keyData + "").build());
    }
}
