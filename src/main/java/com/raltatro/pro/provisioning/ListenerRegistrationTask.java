/*
 * Runnable that waits for the outcome of the SIP registration started by provisioning. It builds a
 * core listener, stores it in manager.coreListener so the callbacks can later remove that same
 * instance, and attaches it to the current core; with no core, nothing is attached. On
 * RegistrationOk it opens Home and finishes the context as a Login activity. On RegistrationFailed
 * it shows the state in a toast, clears all accounts, resets the stored account number and hides
 * the login progress bar. Both outcomes detach the listener, so it acts on at most one result.
 */
package com.raltatro.pro.provisioning;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.raltatro.pro.Libs.CoreManager;
import com.raltatro.pro.ui.home.Home;
import com.raltatro.pro.ui.login.Login;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneEvent;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.PublishState;

final class ListenerRegistrationTask implements Runnable {
    final ProvisioningManager manager;
    
    ListenerRegistrationTask(ProvisioningManager manager) {
    	this.manager = manager;
	}
   
    @Override
    public final void run() {
    	LinphoneCore lc = CoreManager.getCore();
        if (lc != null) {
        	// Kept on the manager so the callbacks below can pass this exact instance to
        	// removeListener.
        	manager.coreListener = new LinphoneCoreListenerBase() {

                @Override
                public final void transferState(LinphoneCore lc, LinphoneCall call,
                                    LinphoneCall.State new_call_state) {                    
                	super.transferState(lc, call, new_call_state);
                }

                @Override
                public final void globalState(LinphoneCore lc, LinphoneCore.GlobalState state,
                                  String message) {                	
                	super.globalState(lc, state, message);
                }              

                @Override
                public final void registrationState(LinphoneCore lc,
                                        LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state,
                                        String smessage) {

                	// Any other state, such as progress, leaves the listener attached and waiting.
                	if (state == LinphoneCore.RegistrationState.RegistrationOk) {
                        // manager.context must be a Login activity: it starts Home and is then
                        // cast to Login to finish, so any other context type throws
                        // ClassCastException.
                        Intent homeIntent = new Intent(manager.context, Home.class);
                        manager.context.startActivity(homeIntent);
                        ((Login) manager.context).finish();
                                              
                    	// The core is fetched again instead of using the callback's lc; if it is
                    	// null, the listener stays attached.
                    	LinphoneCore core = CoreManager.getCore();
                    	if (core != null) 
                    	core.removeListener(manager.coreListener);                    	
                	}
                	else if (state == LinphoneCore.RegistrationState.RegistrationFailed) {
                		// The toast shows the enum's name, RegistrationFailed.
                		Toast.makeText(manager.context, String.valueOf(state), Toast.LENGTH_LONG).show();
                	
                		LinphoneCore core = CoreManager.getCore();
                    	if (core != null) 
                    	core.removeListener(manager.coreListener);
                    	
                    	// Removing every account and clearing the stored account number means the
                    	// next provisioning reply finds no account and builds a new one.
                    	ProvisioningManager.clearAccounts();
                    	 manager.settings.setAccountNo(null);
                		 try{Login.progressBar.setVisibility(View.GONE);}catch(NullPointerException e){}
              	}
            	}
                
                @Override
                public final void publishStateChanged(LinphoneCore lc, LinphoneEvent linphoneEvent,
                                          PublishState publishState) {
                	super.publishStateChanged(lc, linphoneEvent, publishState);
                }
            };

            lc.addListener(manager.coreListener);
        }
    }
}
