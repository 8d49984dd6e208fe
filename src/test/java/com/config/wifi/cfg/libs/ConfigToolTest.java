package com.config.wifi.cfg.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Runs in a network namespace where only loopback exists and carries the multicast and broadcast
 * addresses (see README).
 */
public class ConfigToolTest {
    /** The rows of ConfigTool's desTables, one of which encodes each multicast packet. */
    private static final int[][] DES_TABLES = {{15, 12, 8, 2}, {13, 8, 10, 1}, {1, 10, 13, 0}, {3, 15, 0, 6}, {11, 8, 12, 7}, {4, 3, 2, 12}, {6, 11, 13, 8}, {2, 1, 14, 7}};

    @After
    public void stopSending() throws InterruptedException {
        ConfigTool.stopSend();
        // lets the sending thread see the stop before the next test starts another
        Thread.sleep(1000);
    }

    @Test
    public void broadcastPassCarriesThePasswordInLengths() throws Exception {
        // "\u00e9" is 0xC3 0xA9 in UTF-8: 195 at position 0, 256 + 169 at position 1, sum 108
        int[][] runs = {{20, 1}, {5, 7}, {10, 2}, {10, 14}, {5, 195}, {10, 14}, {5, 425}, {10, 20}, {5, 108}};
        List<Integer> expected = new ArrayList<Integer>();
        for (int[] run : runs) {
            for (int i = 0; i < run[0]; ++i) {
                expected.add(run[1]);
            }
        }

        try (DatagramSocket device = new DatagramSocket(new InetSocketAddress("127.0.0.1", 8888))) {
            device.setSoTimeout(10000);
            ConfigTool.send("", "\u00e9", "127.0.0.1");
            List<Integer> lengths = new ArrayList<Integer>();
            while (lengths.size() < expected.size()) {
                DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
                device.receive(packet);
                lengths.add(packet.getLength());
            }
            assertEquals(expected, lengths);
        }
    }

    @Test
    public void multicastGroupAndLengthCarryPasswordByte() throws Exception {
        // A one-byte password "a" is expected with len 1 and index 0x40.
        assertGroupsGetByte("", "a", 1, 0x40, 'a');
    }

    @Test
    public void ssidByteOf0x80AndUpGoesOut() throws Exception {
        // "é" is 0xC3 0xA9 in UTF-8; its first byte is sent as SSID index 0 of length 2
        assertGroupsGetByte("\u00e9", "", 2, 0, 0xC3);
    }

    /**
     * Joins the group that each desTables row maps (len, index, b) to, and checks that a packet
     * comes to one of them with a length that decodes, with that row, to the CRC-8 of the three.
     */
    private static void assertGroupsGetByte(String ssid, String pwd, int len, int index, int b) throws Exception {
        // This is the CRC over (len, index, b) that the packet length carries, XORed with the
        // row's fourth value.
        int crc = CRC8.calcCrc8(new byte[]{(byte) len, (byte) index, (byte) b});
        List<MulticastSocket> sockets = new ArrayList<MulticastSocket>();
        try {
            for (int[] row : DES_TABLES) {
                // For "a" with len 1, index 0x40 and row {15, 12, 8, 2}, this gives 228.14.76.105.
                InetAddress group = InetAddress.getByName("228." + (len ^ row[0]) + "." + (index ^ row[1]) + "." + (b ^ row[2]));
                MulticastSocket socket = new MulticastSocket(new InetSocketAddress(group, 8888));
                socket.joinGroup(new InetSocketAddress(group, 0), null);
                // With a 10 ms timeout one loop can poll all eight groups in turn within the 10 s
                // window.
                socket.setSoTimeout(10);
                sockets.add(socket);
            }

            ConfigTool.send(ssid, pwd, "127.0.0.1");
            int heard = 0;
            long end = System.currentTimeMillis() + 10000;
            while (heard == 0 && System.currentTimeMillis() < end) {
                for (int row = 0; row < DES_TABLES.length; ++row) {
                    DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
                    try {
                        sockets.get(row).receive(packet);
                    } catch (SocketTimeoutException e) {
                        continue;
                    }
                    // Whichever row's group gets the packet, its length must equal the CRC XOR
                    // that row's fourth value.
                    assertEquals(crc ^ DES_TABLES[row][3], packet.getLength());
                    ++heard;
                }
            }
            assertTrue(heard > 0);
        } finally {
            for (MulticastSocket socket : sockets) {
                socket.close();
            }
        }
    }
}
