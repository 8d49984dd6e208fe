/*
 * Callback receiving a result type and a device MAC as hex text.
 */
package com.config.wifi.cfg.libs;

public interface BroadcastReceiver {
    void onReceive(int type, String mac);
}
