/*
 * Runnable that ProvisioningCallback posts 1500 ms after account setup to ask the current core to
 * refresh its registrations; a null core's NullPointerException is caught and only logged.
 */
package com.raltatro.pro.provisioning;

import com.raltatro.pro.Libs.AccountManager;
import com.raltatro.pro.Libs.CoreManager;

final class RefreshRegistrationTask implements Runnable 
{
    final ProvisioningManager manager;
    
    RefreshRegistrationTask (ProvisioningManager manager)
    {
    	this.manager = manager;
    }
   
    @Override
    public final void run() 
    {
    	 AccountManager.getInstance();
    	
       try {
        	CoreManager.getCore().refreshRegisters();
       } catch (NullPointerException e) {
   		e.printStackTrace();
       }
    }
}
