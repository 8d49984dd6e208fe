/*
 * Listens on UDP port 8801 for confirmation datagrams and passes each valid sender MAC to a
 * BroadcastReceiver. open() binds the socket, and receive() starts a thread that loops while
 * receiveFlag holds. stopReceive() clears that flag, and close() releases the socket, which ends a
 * blocked receive with an IOException. After that the loop rechecks the flag, so stopReceive()
 * must come first for the thread to end.
 */
package com.config.wifi.cfg.libs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;

public class ConfigUdpBroadcast {
    private DatagramSocket socket;
    private DatagramPacket dataPacket;
    private final byte[] receiveByte = new byte[512];

    private volatile boolean receiveFlag = true;
    private final byte[] SUCCESS_FLAGS = new byte[]{-96, -80};
    private final BroadcastReceiver receiver;

    public ConfigUdpBroadcast(BroadcastReceiver broadcastReceiver) {
        this.receiver = broadcastReceiver;
    }

    /**
     * Returns whether the socket is bound to 8801; if not, it is closed.
     */
    public boolean open() {
        try {
            // Created unbound so that broadcast and address reuse are set before bind takes
            // effect.
            this.socket = new DatagramSocket((SocketAddress) null);
            this.socket.setBroadcast(true);
            this.socket.setReuseAddress(true);
            this.socket.bind(new InetSocketAddress(8801));
            return true;
        } catch (SocketException e) {
            e.printStackTrace();
            close();
            return false;
        }

    }

    public void close() {
        if (this.socket != null) {
            this.socket.close();
            this.socket = null;
        }

    }

    public void receive() {
        this.receiveFlag = true;
        this.dataPacket = new DatagramPacket(this.receiveByte, this.receiveByte.length);
        new Thread() {
            @Override
            public void run() {
                while (receiveFlag) {
                    try {
                        // Read into a local because close() may null the field from another
                        // thread.
                        DatagramSocket current = socket;
                        if (current != null) {
                            current.receive(dataPacket);
                            if (dataPacket.getLength() >= 9) {
                                byte[] data = dataPacket.getData();
                                if (data[0] == SUCCESS_FLAGS[0] && data[1] == SUCCESS_FLAGS[1]) {
                                    int hashCal = 0;
                                    // Bytes 2 to 7 hold the MAC, and byte 8 must equal their sum
                                    // mod 256. For example, MAC bytes 1 to 6 sum to 21.
                                    for (int i = 2; i <= 7; ++i) {
                                        hashCal += data[i] & 0xFF;
                                    }

                                    if ((hashCal % 256) == (data[8] & 0xFF)) {
                                        // Copied out because dataPacket's buffer is overwritten by
                                        // the next receive.
                                        byte[] mac = new byte[6];
                                        System.arraycopy(data, 2, mac, 0, 6);
                                        String macStr = Hex.bytesToHexString(mac);
                                        if (receiver != null) {
                                            receiver.onReceive(0, macStr);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }
        }.start();
    }

    public void stopReceive() {
        this.receiveFlag = false;
    }
}
