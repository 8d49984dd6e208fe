package com.config.wifi.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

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
    /**
     * This collects every callback invoke. The tests compare its text so that a second invoke, or
     * a missing one, fails.
     */
    private final List<Object> results = new ArrayList<Object>();

    @After
    public void waitForSenderToEnd() throws InterruptedException {
        // lets the sending thread see the stop before the next test starts another
        Thread.sleep(1000);
    }

    @Test
    public void deviceReplyEndsTheRunWithOneTrue() throws Exception {
        try (DatagramSocket device = new DatagramSocket(new InetSocketAddress("127.0.0.1", 8888))) {
            new WIFIModule().smartConfig(options(), results::add);
            // Waits up to 10 s for the first packet, so the replies come while the run is both
            // sending and listening.
            assertTrue(heard(device, 10000));
            // the same MAC twice before the handler runs
            reply(0xA0, 0xB0, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x65);
            reply(0xA0, 0xB0, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x65);
            // The sleep lets the listening thread take the replies; idle then runs what is queued
            // on the main Looper.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("[{\"res\":true}]", results.toString());
            assertRunEnded(device);
        }
    }

    @Test
    public void noValidReplyGivesFalseAfterSixtySeconds() throws Exception {
        try (DatagramSocket device = new DatagramSocket(new InetSocketAddress("127.0.0.1", 8888))) {
            WIFIModule module = new WIFIModule();
            // a run started 30 s earlier: its timeout must not end this run
            module.smartConfig(options(), results::add);
            // Moves Android time 30 s on, so the first run's 60 s timeout falls inside this run's
            // window.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            module.smartConfig(options(), results::add);
            // The MAC bytes sum to 0x165, so 0x65 is the right last byte. Here 0x66 is one off,
            // and the next reply has 0xB1 in place of 0xB0, so neither counts.
            reply(0xA0, 0xB0, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x66);
            reply(0xA0, 0xB1, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x65);
            Thread.sleep(500);
            // At 59999 ms nothing has come, though the first run's timeout passed 30 s in; 1 ms
            // more reaches 60 s and gives the single false.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(59999));
            assertTrue(results.isEmpty());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            assertEquals("[{\"res\":false}]", results.toString());
            assertRunEnded(device);
        }
    }

    @Test
    public void nullOptionsGiveFalseAtOnce() {
        new WIFIModule().smartConfig(null, results::add);
        assertEquals("[{\"res\":false}]", results.toString());
    }

    @Test
    public void listenerPortInUseGivesFalseAtOnce() throws Exception {
        // Holding 8801 keeps the module's listener from binding.
        try (DatagramSocket other = new DatagramSocket(8801)) {
            new WIFIModule().smartConfig(options(), results::add);
            assertEquals("[{\"res\":false}]", results.toString());
        }
    }

    @Test
    public void optionsWithoutGatewayBroadcastTo255() throws Exception {
        try (DatagramSocket device = new DatagramSocket(null)) {
            device.bind(new InetSocketAddress("255.255.255.255", 8888));
            JSONObject options = options();
            options.remove("gateway");
            new WIFIModule().smartConfig(options, results::add);
            assertTrue(heard(device, 10000));
            // No reply is sent, so 60 s of Android time ends the run with false.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            assertEquals("[{\"res\":false}]", results.toString());
        }
    }

    private static JSONObject options() {
        return JSON.parseObject("{\"ssid\":\"Home\",\"pwd\":\"pw1\",\"gateway\":\"127.0.0.1\"}");
    }

    private static void reply(int... bytes) throws Exception {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; ++i) {
            data[i] = (byte) bytes[i];
        }
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 8801));
        }
    }

    /**
     * Sending has stopped (the broadcast channel stays silent longer than a round's multicast part)
     * and the listener is closed (a valid reply from another device changes nothing).
     */
    private void assertRunEnded(DatagramSocket device) throws Exception {
        while (heard(device, 100)) {
            // what was sent before the stop
        }
        assertFalse(heard(device, 3000));
        String before = results.toString();
        // The bytes 1 to 6 sum to 21, so this reply would be valid if the listener were still
        // open.
        reply(0xA0, 0xB0, 1, 2, 3, 4, 5, 6, 21);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, results.toString());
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
