/*
 * Retrofit callback that turns the provisioning reply into stored settings and a configured SIP
 * core. onResponse parses an outer JSON envelope, passes its data field through
 * AesDecryptor.decrypt and parses the result as a second JSON object. The values from that object
 * go into ProvisioningManager fields and then into the manager's SettingsStore. Tunnel, codec,
 * NAT, transport and media-encryption settings are then pushed to the AccountManager and the core.
 * When no account exists yet, a proxy config and auth info are built and added, the service is
 * restarted if it is running, and ListenerRegistrationTask and RefreshRegistrationTask are posted;
 * several error branches hide the login progress bar and show a toast.
 */
package com.raltatro.pro.provisioning;

import okhttp3.ResponseBody;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.raltatro.pro.Libs.AccountManager;
import com.raltatro.pro.Libs.CoreManager;
import com.raltatro.pro.support.AppConfig;
import com.raltatro.pro.Libs.OdioLibService;
import com.raltatro.pro.ui.login.Login;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneNatPolicy;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.PayloadType;
import org.linphone.mediastream.Log;
import org.linphone.mediastream.Version;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles the provisioning response and sets up the SIP account.
 */
public final class ProvisioningCallback implements Callback<ResponseBody> {
	/**
	 * Shared provisioning state: every parsed value is written into its fields, and its context,
	 * settings and voip are used for UI, persistence and core setup.
	 */
	final ProvisioningManager manager;
	
	public ProvisioningCallback(ProvisioningManager manager) {
		this.manager = manager;
	}
	
	@Override
    public final void onFailure(Call<ResponseBody> call, Throwable throwable) {           
    }

    @Override
   	public final void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
   		// Starts as "NULL", so a failed body read (for example a null body raising
   		// NullPointerException, caught below) still yields non-empty text. Parsing that text then
   		// raises JSONException, which the outermost catch handles by hiding the progress bar.
   		String jsonData =  "NULL";           		
   		try {        
   		    jsonData  = new String(response.body().bytes());
   		} catch (Exception e) {            
   			e.printStackTrace();
   		}        
   			// Only an empty body that was read successfully skips all handling, and nothing is
   			// shown to the user in that case.
   			if (!TextUtils.isEmpty(jsonData)) {                             
   				try {
   					JSONObject jsonRootObject = new JSONObject(jsonData);                                  
   					// A missing "status" key throws JSONException. Any value other than "true"
   					// (case-insensitive) goes to the else branch, which shows the envelope's
   					// "error" text.
   					if (jsonRootObject.getString("status").equalsIgnoreCase("true")) {
   						// The decrypted "data" field must be JSON text for the inner parse below
   						// to succeed.
   						String jsonFrom = AesDecryptor.decrypt(jsonRootObject.getString("data"));                               
   						try {
   							// From here on, a JSONException is caught by the inner catch, which
   							// only prints the trace and leaves the progress bar visible.
   							JSONObject dataRootObject = new JSONObject(jsonFrom);
   							if (dataRootObject.getString("status").equalsIgnoreCase("true")) {
   
   								// Each getString throws JSONException when its key is absent. A
   								// reply missing any of these twelve keys therefore stops the
   								// handler before anything is persisted, though the manager fields
   								// already read keep their new values.
   								manager.switchIp    = dataRootObject.getString("switch_ip");
   								manager.proxy       = dataRootObject.getString("proxy_ip");
   								manager.transport   = dataRootObject.getString("proxy_transport");
   								manager.mediaEncryption =   dataRootObject.getString("proxy_media_encryption");
   								manager.apiDomain   = dataRootObject.getString("api_domain");
                                manager.tunnelPort  = dataRootObject.getString("tunnel_port");
                                manager.tunnelIpPrimary = dataRootObject.getString("tunnel_ip_primary");
                                manager.tunnelMode      = dataRootObject.getString("tunnel_mode");
                                manager.tunnelDualMode  = dataRootObject.getString("tunnel_dual_mode");
                                manager.tunnelIpSecondary = dataRootObject.getString("tunnel_ip_secondary");    
                                manager.stunServer        =  dataRootObject.getString("stun_server");
                                manager.tunnelSip                   =  dataRootObject.getString("tunnel_sip");
                                // ad_status is optional; when it is absent, the manager keeps its
                                // previous value, which is false on a fresh manager.
                                if(dataRootObject.has("ad_status"))
                                manager.ad_status                   =  dataRootObject.getBoolean("ad_status");
                                // The overhead status is persisted whenever it is present. The
                                // domain is read and stored only when the status is true, so a
                                // false status leaves the previously stored domain in place.
                                if(dataRootObject.has("overhead_status")){
    	                           manager.overHead  = dataRootObject.getBoolean("overhead_status");  
    	                           manager.settings.setOverHeadStatus(manager.overHead); 
    	                          if(dataRootObject.has("overhead_domain") && manager.overHead ==true){
    	                              manager.overHeadDomain  = dataRootObject.getString("overhead_domain");
    	                              manager.settings.setOverHeadDomain(manager.overHeadDomain); 
    	                          }
                                }
                             
                                // Normalises the tunnel mode so the branches below can match it:
                                // "Enabled" or "ENABLED" becomes "enable" and "Disabled" becomes
                                // "disable". Any other value is stored unchanged and configures no
                                // tunnel.
                                if(manager.tunnelMode.equalsIgnoreCase("Enabled")){
                                manager.tunnelMode ="enable";
                                }else if(manager.tunnelMode.equalsIgnoreCase("Disabled"))
                                {
                                manager.tunnelMode ="disable";
                                }
                                
                                // An empty tunnel_sip is stored as "false".
                                if(manager.tunnelSip.equalsIgnoreCase(""))
                                	manager.tunnelSip ="false";
                                
                                manager.balance = dataRootObject.getString("balance");
                                // The brand goes both to the static AppConfig.brandName and to
                                // settings.
                                AppConfig.brandName = dataRootObject.getString("brand");
                                
                                String brandName = dataRootObject.getString("brand");
                               
                                // Persists every provisioned value. The tunnel and STUN steps
                                // further down read these values back from settings rather than
                                // from the manager fields.
                                manager.settings.setBrandName(brandName);
                                manager.settings.setShowFacebookAD(manager.ad_status);
                                manager.settings.setDomain(manager.switchIp);
                                manager.settings.setProxy(manager.proxy);
                                manager.settings.setTransport(manager.transport);
                                // mediaEncryption is written through a fresh editor from the
                                // store's prefs and committed synchronously before the next
                                // setters run; tunnelSip gets the same treatment further down.
                                manager.settings.editor = manager.settings.prefs.edit();
                                manager.settings.editor.putString("mediaEncryption", manager.mediaEncryption);
                                manager.settings.editor.commit();
                                manager.settings.setTunnelPort(manager.tunnelPort);
                                manager.settings.setTunnelHost(manager.tunnelIpPrimary);
                                manager.settings.setTunnelMode(manager.tunnelMode);
                                manager.settings.setTunnelDualMode(manager.tunnelDualMode);
                                manager.settings.setTunnelSecHost(manager.tunnelIpSecondary);
                                manager.settings.setApiDomain(manager.apiDomain);
                                manager.settings.setStunServer(manager.stunServer);
                                manager.settings.editor = manager.settings.prefs.edit();
                                manager.settings.editor.putString("tunnelSip", manager.tunnelSip);
                                manager.settings.editor.commit();
                                manager.settings.setBalanceLink(manager.balance);
                                
                                // Tunnel setup always clears the previous tunnel first. In dual
                                // mode the secondary host reuses the primary port. A non-numeric
                                // tunnel_port makes Integer.parseInt throw NumberFormatException,
                                // which the outermost catch handles, so all account setup is
                                // skipped.
                                if(manager.tunnelMode.equalsIgnoreCase("enable")){                                
                                	if(manager.tunnelDualMode.equalsIgnoreCase("true")){                                	
                                		manager.voip.clearTunnel();
                                		manager.voip.setTunnelHost(manager.settings.getTunnelHost());
                                		manager.voip.setTunnelPort(Integer.parseInt(manager.settings.getTunnelPort()));
                                		manager.voip.setTunnelSecHost(manager.settings.getTunnelSecHost());
                                		manager.voip.setTunnelSecPort(Integer.parseInt(manager.settings.getTunnelPort()));
                                		manager.voip.enableTunnelDualMode();
                                		manager.voip.setTunnelMode(manager.settings.getTunnelMode());
                                	}else{
                                		manager.voip.clearTunnel();
                                		manager.voip.setTunnelHost(manager.settings.getTunnelHost());
                                		manager.voip.setTunnelPort(Integer.parseInt(manager.settings.getTunnelPort()));
                                		manager.voip.setTunnelMode(manager.settings.getTunnelMode());
                                		}
                                }
                                else if(manager.tunnelMode.equalsIgnoreCase("disable")){
                                	manager.voip.clearTunnel();
                                	manager.voip.setTunnelMode(manager.settings.getTunnelMode());
                                }
                                
                                
                   			// A new account is created only when the account manager holds none;
                   			// otherwise the else branch updates the existing account from
                   			// settings.
                   			if (manager.switchIp != null) {	   				
                   				if (manager.voip.getAccountCount() == 0) {
                   					try {	
                   						
                   					    manager.voip.getPreferences().setBool("app", "auto_start", false);
                   						// If CoreManager.getCore() returns null, the first
                   						// findPayloadType call throws NullPointerException. It is
                   						// caught at the end of this block, so the rest of the core
                   						// tuning is skipped but account creation below still runs.
                   						final LinphoneCore lc = CoreManager.getCore();
                   						// Codec choice: g729 is enabled, while speex at 8000 and
                   						// 16000 Hz, PCMU and PCMA are disabled. Each toggle has
                   						// its own try, so a codec whose lookup yields null doesn't
                   						// stop the others.
                   						PayloadType pt = lc.findPayloadType("g729");
                   						try {
                   						lc.enablePayloadType(pt, true);}
                   						catch (LinphoneCoreException | NullPointerException e) {	                    						
                                             e.printStackTrace();
                                         }                   						
                   						PayloadType pt1 = lc.findPayloadType("speex", 8000);
                   						try {
                   						lc.enablePayloadType(pt1, false);}
                   						catch (LinphoneCoreException | NullPointerException e) {	                    						
                                             e.printStackTrace();
                                         }
                   						PayloadType pt2 = lc.findPayloadType("speex", 16000);
                   						try {
                   							lc.enablePayloadType(pt2, false);}
                   						catch (LinphoneCoreException | NullPointerException e) {	                    						
                                             e.printStackTrace();
                                         }                  					
                   						PayloadType pt3 = lc.findPayloadType("pcmu");
                   						try {
                   						lc.enablePayloadType(pt3, false);}
                   						catch (LinphoneCoreException | NullPointerException e) {	                    						
                                             e.printStackTrace();
                                         }                   						
                   						PayloadType pt4 = lc.findPayloadType("pcma");
                   						try {
                   							lc.enablePayloadType(pt4, false);}
                   						catch (LinphoneCoreException | NullPointerException e) {	                    						
                                             e.printStackTrace();
                                         }
                   						// Uses the config's user agent with an empty version
                   						// string.
                   						lc.setUserAgent(CoreManager.getConfig().getUserAgent(), "");

           								// Jelly Bean or later with a fast CPU gives
           								// setHighQualityMode(false); an older SDK or a slower CPU
           								// gives true.
           								if (!Version.sdkStrictlyBelow(Build.VERSION_CODES.JELLY_BEAN)
           										&& Version.hasFastCpu()) {
           									manager.voip.setHighQualityMode(false);
                                        } else {
                                        	manager.voip.setHighQualityMode(true);
                                        }
                                 
           								// Needs pt from the g729 lookup above; a core without
           								// g729 skips it and goes on with the rest of this block.
           								if (pt != null) pt.setRecvFmtp("annexb=no");

                                        // Applies to the core: RFC 2833 DTMF, the stored STUN
                                        // server, IPv6 off, a NAT policy without UPnP and no
                                        // firewall policy.
                                        CoreManager.getCore().setUseRfc2833ForDtmfs(true);  
                                		manager.voip.setStunServer(manager.settings.getStunServer());
                                        CoreManager.getCore().enableIpv6(false);
                    	                
                                        LinphoneNatPolicy policy = manager.voip.createNatPolicy();
                                        policy.enableUpnp(false);
                                        CoreManager.getCore().setNatPolicy(policy);
                                        manager.voip.getPreferences().setBool("app", "wifi_only", false);
                                       
                                        lc.setFirewallPolicy(LinphoneCore.FirewallPolicy.NoFirewall);
                    	               
                                       manager.voip.getPreferences().setBool("app", "random_port", true);                    	                
                                 
                                       // A value of -1 on each transport asks the core to pick a
                                       // random port, in line with the random_port preference set
                                       // above.
                                       LinphoneCore.Transports transports = CoreManager.getCore().getSignalingTransportPorts();
                                       transports.udp = -1;
                                       transports.tcp = -1;                  	    
                                       transports.tls = -1;
                                       CoreManager.getCore().setSignalingTransportPorts(transports);
                                     manager.voip.getPreferences().setBool("app", "background_mode", true);
                                     
                                    // The match is case-insensitive, so "srtp" selects SRTP. Any
                                    // other value, including an empty string, selects no media
                                    // encryption.
                                    if(manager.mediaEncryption.equalsIgnoreCase("SRTP")){
                                      manager.voip.setMediaEncryption(LinphoneCore.MediaEncryption.SRTP);
                                    }else if(manager.mediaEncryption.equalsIgnoreCase("ZRTP")){
                                      manager.voip.setMediaEncryption(LinphoneCore.MediaEncryption.ZRTP);
                                    }else if(manager.mediaEncryption.equalsIgnoreCase("DTLS")){
                                      manager.voip.setMediaEncryption(LinphoneCore.MediaEncryption.DTLS);
                                    }
                                    else{
                                      manager.voip.setMediaEncryption(LinphoneCore.MediaEncryption.None);	
                                    }
                                        
                   					} catch (NullPointerException e) {
                   						e.printStackTrace();
                   					}
                   					
                   					// Username and auth key come from settings, while domain,
                   					// proxy and transport come from the reply just parsed.
                   					String username    = manager.settings.getUsername();
                                   	String password    =  manager.settings.getAuthKey();
                                   	String domain =  manager.switchIp;
                                   	String proxy=  manager.proxy;
                                   	String transport   = manager.transport;
                                   	
                                  			String identity = "sip:" + username + "@" + domain;
                                			try {
                                				manager.sipAddress = LinphoneCoreFactory.instance().createLinphoneAddress(identity);
                                        	} catch (LinphoneCoreException e) {                        		
                                        		e.printStackTrace();
                                        	}
	
									LinphoneAddress.TransportType transportType ;
                                                  		
									// Unknown transport names fall back to UDP.
									if (transport.equalsIgnoreCase("udp"))
									{
									        transportType = LinphoneAddress.TransportType.LinphoneTransportUdp;
				                     	}
				                    else  if (transport.equalsIgnoreCase("tcp"))
									{
									        transportType = LinphoneAddress.TransportType.LinphoneTransportTcp;
				                        }
				                   else if (transport.equalsIgnoreCase("tls"))
									{
									        transportType = LinphoneAddress.TransportType.LinphoneTransportTls;
				                        }
				                      else
				                    	  transportType = LinphoneAddress.TransportType.LinphoneTransportUdp;
                                         	
                                   CoreManager.getConfig();
                                   // Builder fields not set here, such as display name, user id,
                                   // HA1, realm, prefix, expiry, quality reporting, mLc, mReg and
                                   // mDefault, keep whatever the builder's constructor gives them.
                                   AccountManager.AccountBuilder builder = new AccountManager.AccountBuilder(CoreManager.getContext());
                                   builder.mUsername = username;
                                   builder.mPassword = password;
                                   builder.mDomain = domain;

                                    // With an empty proxy no account is built at all, yet the
                                    // service restart and both delayed tasks below still run.
                                    if (!TextUtils.isEmpty(proxy)) {
                                        builder.mProxy = proxy;
                                        builder.mOutboundProxy = true;
                                        builder.mEnabled = true;
                                        builder.mAvpf = false;
                                        builder.mAvpfRRInterval = 5;
                                        builder.mTransport = transportType;

                                        try {
                                            Log.e("Save New Account","");
                                            // Username and domain must both be non-empty;
                                            // otherwise only a warning is logged and no proxy
                                            // config is added.
                                            if (builder.mUsername == null || !(builder.mUsername.length() > 0)
                                                || builder.mDomain == null || !(builder.mDomain.length() > 0)) {
                                                Log.w("Skipping account save: username or domain not provided");
                                            } else {
                                                String identity1;
                                                identity1 = "sip:" + builder.mUsername + "@" + builder.mDomain;
                                                String proxyAddress;
                                                if (builder.mProxy == null) {
                                                    proxyAddress = "sip:" + builder.mDomain;
                                                } else if (!builder.mProxy.startsWith("sip:")
                                                        && !builder.mProxy.startsWith("<sip:")
                                                        && !builder.mProxy.startsWith("sips:")
                                                        && !builder.mProxy.startsWith("<sips:")) {
                                                    proxyAddress = "sip:" + builder.mProxy;
                                                } else {
                                                    proxyAddress = builder.mProxy;
                                                }
                                                LinphoneAddress proxy1 = LinphoneCoreFactory.instance().createLinphoneAddress(proxyAddress);
                                                LinphoneAddress address = LinphoneCoreFactory.instance().createLinphoneAddress(identity1);

                                                // Update display name
                                                if (builder.mDisplayName != null) {
                                                    address.setDisplayName(builder.mDisplayName);
                                                }
                                                // Setting the transport on the proxy address carries
                                                // it into the proxy URI and, through that, into the
                                                // route.
                                                if (builder.mTransport != null) {
                                                    proxy1.setTransport(builder.mTransport);
                                                }
                                                String tmpProxyAddress = null;
                                                // mOutboundProxy is true on this path, so the route
                                                // equals the proxy URI.
                                                if (builder.mOutboundProxy) {
                                                    tmpProxyAddress = proxy1.asStringUriOnly();
                                                }

                                                // Builds the proxy config from the identity, the
                                                // proxy URI, the optional route and the builder's
                                                // register flag.
                                                LinphoneProxyConfig prxCfg = builder.mLc.createProxyConfig(address.asString(), proxy1.asStringUriOnly(), tmpProxyAddress, builder.mReg);
                                                if (builder.mContactParams != null) {
                                                    prxCfg.setContactUriParameters(builder.mContactParams);
                                                }
                                                // A non-numeric expiry is ignored and no expiry is
                                                // set.
                                                if (builder.mExpire != null) {
                                                    try {
                                                        prxCfg.setExpires(Integer.parseInt(builder.mExpire));
                                                    } catch (NumberFormatException nfe) {
                                                    }
                                                }

                                                prxCfg.enableAvpf(builder.mAvpf);
                                                prxCfg.enableRegister(builder.mEnabled);
                                                prxCfg.enableQualityReporting(builder.mQualityReporting);
                                                prxCfg.setQualityReportingCollector(builder.mQualityReportingCollector);
                                                prxCfg.setQualityReportingInterval(builder.mQualityReportingInterval);

                                                if (builder.mPrefix != null) {
                                                    prxCfg.setDialPrefix(builder.mPrefix);
                                                }

                                                if (builder.mRealm != null) {
                                                    prxCfg.setRealm(builder.mRealm);
                                                }

                                                // The auth info pairs the username and password with
                                                // the domain; user id, HA1 and realm are passed from
                                                // the builder as they are.
                                                LinphoneAuthInfo authInfo = LinphoneCoreFactory.instance().createAuthInfo(builder.mUsername, builder.mUserId,
                                                         builder.mPassword, builder.mHA1, builder.mRealm, builder.mDomain);

                                                builder.mLc.addProxyConfig(prxCfg);
                                                builder.mLc.addAuthInfo(authInfo);

                                                if (!builder.mDefault) {
                                                    builder.mLc.setDefaultProxyConfig(prxCfg);
                                                }
                                            }
                                        } catch (LinphoneCoreException e) {
                                            e.printStackTrace();
                                        } catch (NullPointerException e) {
               						e.printStackTrace();
               					   }
                                   }
                   					
                   					// The service is restarted (stop, then start) only when it is
                   					// already running; a stopped service is not started here.
                   					if (OdioLibService.isRunning()) {
                                        manager.context.stopService(new Intent(Intent.ACTION_MAIN).setClass(manager.context,
                                                OdioLibService.class));
                                        manager.context.startService(new Intent(Intent.ACTION_MAIN).setClass(manager.context,
                                                OdioLibService.class));
               					   }
                   					// Both tasks are posted 1500 ms ahead on a Handler bound to
                   					// the calling thread's looper, which is the main thread under
                   					// Retrofit's Android default. With equal delays they run in
                   					// posting order, so the listener is attached before the
                   					// registrations are refreshed.
                   					new Handler().postDelayed(new ListenerRegistrationTask(manager), 1500);
               						new Handler().postDelayed(new RefreshRegistrationTask(manager), 1500);                           

               					}else {
                   					
                                        // For an existing account, only proxy, domain and
                                        // transport are updated, from the values just persisted.
                                        // Failures are logged and the flow continues.
                                        try {                                          
                                        	manager.voip.setProxyHost(manager.settings.getProxy());                                          
                                        	manager.voip.setDomain(manager.settings.getDomain());
                                           	manager.voip.setTransport(manager.settings.getTransport());
                                        }catch(Exception e){
                                        	e.printStackTrace();
                                        }                           
               					
               					// When serviceCode equals "*999#", settings are applied but the app must
               					// restart; the early return also skips setIsLoginFirst.
               					if(manager.serviceCode.equalsIgnoreCase("*999#"))
               					{
               						Toast.makeText(manager.context, "New Talkwave settings received " +
               								"Please exit Talkwave and re-open to get the new settings activated.Exit", Toast.LENGTH_LONG).show();	
               						return;
               					}
               					
               				}
                   				// Reached after a new account is set up or an existing one is
                   				// updated.
                   				manager.settings.setIsLoginFirst(true);                   			
   							}
								} else if (dataRootObject.getString("status").equalsIgnoreCase("false")) {                                   
									// Login.progressBar is static and may be null; that
									// NullPointerException is swallowed. A missing "error" key
									// throws JSONException, which the inner catch handles, so no
									// toast appears.
									try{Login.progressBar.setVisibility(View.GONE);}catch(NullPointerException e){}
									  try{
									Toast.makeText(manager.context, "" + dataRootObject.getString("error"), Toast.LENGTH_LONG).show();
									}catch(NullPointerException e){
										Toast.makeText(manager.context, "Oops! something went wrong. We couldn't connect to Talkwave network. " +
											"Please check your internet connection and try again.", Toast.LENGTH_LONG).show();
									}
								} else {                            
									// Any other inner status shows the generic connection message.
									try{Login.progressBar.setVisibility(View.GONE);}catch(NullPointerException e){}
									Toast.makeText(manager.context, "Oops! something went wrong. We couldn't connect to Talkwave network. " +
										"Please check your internet connection and try again.", Toast.LENGTH_LONG).show();
								}
							} catch (JSONException e) {                           
								e.printStackTrace();
							}

						} else {                                    	
							// When the outer status is not "true", the envelope's own "error" text
							// is shown.
							try{Login.progressBar.setVisibility(View.GONE);}catch(NullPointerException e){}

							Toast.makeText(manager.context, "" + jsonRootObject.getString("error"), Toast.LENGTH_LONG).show();
						}

					} catch (JSONException | NumberFormatException e) {						
						// Catches JSON errors in the envelope and any NumberFormatException from
						// tunnel port parsing in the inner block, hiding the progress bar before
						// logging.
						try{Login.progressBar.setVisibility(View.GONE);}catch(NullPointerException e1){}
 							  e.printStackTrace();
					}
   			}
	}
}
