package com.raltatro.pro.provisioning;

import a.ab;
import a.t;

import com.raltatro.pro.support.AppConfig;

import java.io.IOException;

/**
 * API KEY Interceptor class 
 */
public final class ApiKeyInterceptor implements t {
	/**
	 * Held but not read by the interceptor.
	 */
	final ProvisioningManager manager;
	
	public ApiKeyInterceptor(ProvisioningManager manager) {
		this.manager = manager;
	}
	
    @Override
    public final ab a(t.a_2 chain) throws IOException {
        // Rebuilds the outgoing request with an "X-API-Key" header holding AppConfig.keyData; the
        // + "" turns a null key into the text "null" instead of failing.
        return chain.a(chain.a().a().a("X-API-Key", AppConfig.keyData + "").a());
    }
}
