package com.config.wifi.cfg;

import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.config.wifi.cfg.libs.BroadcastReceiver;
import com.config.wifi.cfg.libs.ConfigTool;
import com.config.wifi.cfg.libs.ConfigUdpBroadcast;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.HashSet;
import java.util.Set;

/**
 * Weex module that pushes Wi-Fi credentials to a device over UDP and reports one result object
 * {"res": true|false} to the JS callback.
 */
public class WIFIModule extends WXModule {

    protected static final int WHAT_CONFIG_SUCCESS = 0x1001;

    /**
     * Sixty seconds; if no valid reply arrives in this time the result is reported as false.
     */
    protected static final int CONFIG_RECEIVE_UDP_TIMEOUT = 60 * 1000;

    /**
     * MACs already reported in this round, so repeated replies from one device post only one
     * success message.
     */
    private final Set<String> successMacSet = new HashSet<String>();

    private JSCallback callback;
    private String ssid;
    private String pwd;
    private String gateway = "255.255.255.255";

    private boolean configuring = false;
    private ConfigUdpBroadcast udp;
    private Handler handler;
    private Runnable timeoutRunnable;

    /**
     * Runs off the UI thread, so the Handler created in init() needs a Looper on the calling
     * thread.
     */
    @JSMethod(uiThread = false)
    public void smartConfig(JSONObject options, JSCallback callback) {
        this.callback = callback;
        if (null != options) {
            this.ssid = options.getString("ssid");
            this.pwd = options.getString("pwd");
            // A missing "gateway" key keeps the default broadcast address.
            if (options.getString("gateway") != null) {
                this.gateway = options.getString("gateway");
            }
            // init() must run before connect(): connect() posts its timeout on the handler that
            // init() creates.
            // A listener that can't bind 8801 would never hear the reply, so that run reports false.
            if (init()) {
                connect();
            } else {
                result(false);
            }
        } else {
            result(false);
        }


    }

    private boolean init() {
        // A new run first ends the one before, its timeout and its listener.
        if (udp != null) {
            handler.removeCallbacks(timeoutRunnable);
            stopConfig();
        }
        configuring = false;
        handler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                // Success replies go through this handler, so the result callback runs on the
                // handler's thread, not the UDP thread.
                ConfigTool.stopSend();
                onConfigResult((Integer) msg.obj);
                return false;
            }
        });

        // Only type 0 stops sending straight away; other types still post a message, and
        // onConfigResult reports false for them.
        udp = new ConfigUdpBroadcast(new BroadcastReceiver() {
            public void onReceive(final int type, final String mac) {
                if (type == 0) {
                    ConfigTool.stopSend();
                }

                if (configuring && !successMacSet.contains(mac)) {
                    Message message = handler.obtainMessage();
                    message.what = WHAT_CONFIG_SUCCESS;
                    message.obj = type;
                    handler.sendMessage(message);
                    // one result a run, even when another device answers before the handler runs
                    configuring = false;
                    // Cancelling the timeout keeps one run from reporting both success and
                    // failure.
                    handler.removeCallbacks(timeoutRunnable);
                    successMacSet.add(mac);
                }
            }
        });

        if (!udp.open()) {
            return false;
        }
        udp.receive();
        return true;
    }

    private void connect() {
        configuring = true;
        // Cleared per run so a device that answered last time can be reported again.
        successMacSet.clear();
        // enable timeout get config result
        timeoutRunnable = new Runnable() {
            public void run() {
                ConfigTool.stopSend();
                onConfigResult(-1);
            }
        };
        handler.postDelayed(timeoutRunnable, CONFIG_RECEIVE_UDP_TIMEOUT);

        // Sending starts only after the timeout is armed, so a run that gets no reply still ends.
        ConfigTool.send(ssid, pwd, gateway);
    }

    /**
     * Every result, including types other than 0 and -1, stops sending and closes the listener
     * first.
     */
    private void onConfigResult(int type) {
        stopConfig();
        if (type == 0) {
            result(true);
        } else {
            result(false);
        }
    }


    private void result(boolean res) {
        if (null != callback) {
            JSONObject result = new JSONObject();
            result.put("res", res);
            callback.invoke(result);
        }
    }


    /**
     * udp must be set by init(), otherwise this throws NullPointerException.
     */
    protected void stopConfig() {
        ConfigTool.stopSend();
        udp.stopReceive();
        udp.close();
    }
}
