package com.config.wifi.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.config.wifi.cfg.libs.ConfigTool;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Calls WIFIModule as Weex does, on a thread with a Looper (Robolectric's main one), and plays the
 * device: it listens on 8888 and replies to 127.0.0.1:8801. Runs in a network namespace where only
 * loopback exists and carries the multicast and broadcast addresses (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class WIFIModuleTest {
    private final List<Object> results = new ArrayList<Object>();

    @After
    public void waitForSenderToEnd() throws InterruptedException {
        // lets the sending thread see the stop before the next test starts another
        Thread.sleep(1000);
    }

    @Test
    public void optionsWithoutGatewayBroadcastTo255() throws Exception {
        try (DatagramSocket device = new DatagramSocket(null)) {
            device.bind(new InetSocketAddress("255.255.255.255", 8888));
            new WIFIModule().smartConfig(JSON.parseObject("{\"ssid\":\"Home\",\"pwd\":\"pw1\"}"), results::add);
            assertTrue(heard(device, 10000));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            assertEquals("[{\"res\":false}]", results.toString());
        }
    }

    /** Whether a packet comes to the socket within the given milliseconds. */
    private static boolean heard(DatagramSocket socket, int millis) throws Exception {
        socket.setSoTimeout(millis);
        try {
            socket.receive(new DatagramPacket(new byte[1024], 1024));
            return true;
        } catch (SocketTimeoutException e) {
            return false;
        }
    }
}
