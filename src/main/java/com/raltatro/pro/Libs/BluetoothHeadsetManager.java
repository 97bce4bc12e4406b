/*
 * Controls Bluetooth SCO audio for calls through the system AudioManager, and reports whether a
 * headset profile is connected. connect and disconnect each start or stop the SCO link and set the
 * matching routing flag, and isConnected reads that flag back. As a broadcast receiver it tears
 * the SCO link down when an adapter connection-state broadcast reports a disconnect. The singleton
 * takes its context from CoreManager, so the core must exist when it is first requested.
 */
package com.raltatro.pro.Libs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Routes call audio to a Bluetooth headset over SCO, and follows the headset's connection.
 */
public final class BluetoothHeadsetManager extends BroadcastReceiver {
    private static BluetoothHeadsetManager instance;
    public final Context context;
    /**
     * Set by startListening and read by isReceiverRegistered; nothing in this class clears it.
     */
    private boolean listening;

    private BluetoothHeadsetManager(Context context) {
        this.context = context;
    }

    public static synchronized BluetoothHeadsetManager getInstance() {
        if (instance == null) {
            instance = new BluetoothHeadsetManager(CoreManager.getContext());
        }
        return instance;
    }

    public boolean isReceiverRegistered() {
        return listening;
    }

    public void startListening() {
        listening = true;
    }

    public boolean isBluetoothAvailable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** Whether a headset is connected to the phone. */
    public boolean isDeviceAvailable() {
        // Reading the headset profile state can throw SecurityException without Bluetooth
        // permission; that case counts as no device.
        try {
            return isBluetoothAvailable()
                    && BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException e) {
            return false;
        }
    }

    public void connect() {
        // SCO is started before routing is switched on; disconnect reverses both steps.
        audioManager().startBluetoothSco();
        audioManager().setBluetoothScoOn(true);
    }

    public void disconnect() {
        audioManager().stopBluetoothSco();
        audioManager().setBluetoothScoOn(false);
    }

    /** Whether call audio goes to the headset. */
    public boolean isConnected() {
        return audioManager().isBluetoothScoOn();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Defaults to -1 so an intent without the extra never matches STATE_DISCONNECTED; other
        // actions and states are ignored.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
        if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction()) && state == BluetoothAdapter.STATE_DISCONNECTED) {
            disconnect();
        }
    }

    private AudioManager audioManager() {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
}
