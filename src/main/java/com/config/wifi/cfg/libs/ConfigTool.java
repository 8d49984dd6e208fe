/*
 * Sends an SSID and a password as UDP traffic, coded in datagram addresses and lengths rather than
 * in payload contents. Multicast datagrams go to a group address "228.len.index.byte" built from
 * scrambled fields, with their size carrying a scrambled check value. Broadcast datagrams carry
 * framing markers and bytes in their lengths. A single thread started by send() alternates
 * multicast and broadcast rounds. Every send is gated on the shared volatile sendFlag, which
 * stopSend() clears once while closing and nulling the static sockets that send() later recreates.
 */
package com.config.wifi.cfg.libs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Random;

public class ConfigTool {
    private static String broadcastIp = "255.255.255.255";
    /**
     * Eight rows of four values; each byte sent picks one row at random and XORs its length,
     * index, byte and check value with that row's entries in order.
     */
    private final static int[][] desTables = {{15, 12, 8, 2}, {13, 8, 10, 1}, {1, 10, 13, 0}, {3, 15, 0, 6}, {11, 8, 12, 7}, {4, 3, 2, 12}, {6, 11, 13, 8}, {2, 1, 14, 7}};
    private static final int CONTENT_TYPE_SSID = 0;
    private static final int CONTENT_TYPE_PWD = 1;
    /**
     * CODE_TIME is the sleep in milliseconds after each coded byte or broadcast packet; CODE_TIMES
     * is how many copies of each multicast datagram are sent.
     */
    public static int CODE_TIME = 20;
    public static int CODE_TIMES = 5;

    /**
     * Up to CODE_INTERVAL_TIMES rounds, each with this many multicast passes, then this many
     * broadcast passes, with CODE_INTERVAL_TIME ms sleeps between passes.
     */
    public static int CODE_INTERVAL_TIMES = 5;
    public static int CODE_INTERVAL_TIMES_MULTI = 3;
    public static int CODE_INTERVAL_TIMES_BROAD = 3;
    public static int CODE_INTERVAL_TIME = 500;
    private static MulticastSocket multicastSocket;
    private static DatagramSocket broadSocket;
    /**
     * Volatile because the sending thread polls it while stopSend() clears it from other threads.
     */
    private static volatile boolean sendFlag = true;

    public ConfigTool() {
    }

    public static void send(final String name, final String pwd, String ipcast) {
        // Static, so a later send() changes the target used by any thread still sending.
        broadcastIp = ipcast;
        // Sockets left null by stopSend() or by a failed creation are made again here; a null
        // socket makes sendPacket and sendBroadPacket skip sending.
        if (multicastSocket == null) {
            try {
                multicastSocket = new MulticastSocket();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (broadSocket == null) {
            try {
                broadSocket = new DatagramSocket();
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }

        // Set before the thread starts so its first checks see a live run even after an earlier
        // stopSend().
        sendFlag = true;
        new Thread() {
            @Override
            public void run() {
                // the round counter is not reset, so after all rounds the thread idles until stopSend()
                int i = 0;
                while (sendFlag) {

                    while (i < CODE_INTERVAL_TIMES) {
                        if (!sendFlag) {
                            break;
                        }

                        int mi = 0;

                        for (; mi < CODE_INTERVAL_TIMES_MULTI; ++mi) {
                            if (!sendFlag) {
                                break;
                            }

                            // Each multicast pass waits 500 ms, then sends the password and, when
                            // there is one, the SSID.
                            delay(CODE_INTERVAL_TIME);
                            sendContent(pwd, CONTENT_TYPE_PWD);
                            if (name != null && name.length() > 0) {
                                sendContent(name, CONTENT_TYPE_SSID);
                            }
                        }

                        if (!sendFlag) {
                            break;
                        }

                        int bi = 0;

                        for (; bi < CODE_INTERVAL_TIMES_BROAD; ++bi) {
                            if (!sendFlag) {
                                break;
                            }

                            delay(CODE_INTERVAL_TIME);
                            ConfigTool.sendBroadContent(pwd);
                        }

                        // A pass cut short by stopSend() leaves its counter below the limit, so
                        // the round ends here.
                        if (mi != CODE_INTERVAL_TIMES_MULTI || bi != CODE_INTERVAL_TIMES_BROAD || !sendFlag) {
                            break;
                        }

                        ++i;
                        delay(CODE_INTERVAL_TIME);
                    }
                }

                ConfigTool.stopSend();
            }
        }.start();
    }

    public static void sendContent(String content, int type) {
        // Uses the platform default charset. Empty text is sent as eight bytes of value 1, so the
        // receiving side still gets a non-zero length.
        byte[] contentBytes = content.getBytes();
        if (contentBytes.length == 0) {
            contentBytes = new byte[8];
            for (int i = 0; i < 8; ++i) {
                contentBytes[i] = 1;
            }
        }

        int len = contentBytes.length;
        for (int i = 0; i < contentBytes.length && sendFlag; ++i) {
            byte b = contentBytes[i];
            int index = i;
            // SSID positions keep bit 6 clear and wrap after 63, so 65 becomes 1; password
            // positions set bit 6, so position 3 becomes 67.
            if (type == CONTENT_TYPE_SSID) {
                index = index & 0x3F;
            } else if (type == CONTENT_TYPE_PWD) {
                index = index | 0x40;
            }

            // The check value is computed on the unscrambled length, index and byte, masked to
            // 0..255, before the random row is applied.
            int crc = CRC8.calcCrc8(new byte[]{(byte) len, (byte) index, b}) & 0xFF;
            int[] desTable = getDesTable();
            int encodedLen = len ^ desTable[0];
            index ^= desTable[1];
            int encodedByte = (b & 0xFF) ^ desTable[2];
            crc ^= desTable[3];

            String group = "228." + encodedLen + "." + index + "." + encodedByte;

            for(int j = 0; j < CODE_TIMES; ++j) {
                sendPacket(group, crc);
            }

            try {
                Thread.sleep(CODE_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Broadcast framing is 20 one-byte packets, 5 of 7 bytes, 10 of content length, and 10 of 14
     * bytes. Then each byte is sent as 5 coded packets, then 10 trailers of 20 bytes, then 5
     * checksum packets.
     */
    public static void sendBroadContent(String content) {
        byte[] contentBytes = content.getBytes();
        if (contentBytes.length == 0) {
            contentBytes = new byte[8];
            for (int i = 0; i < 8; ++i) {
                contentBytes[i] = 1;
            }

        }

        int len = contentBytes.length;
        byte[] sync_fbytes = new byte[1];

        int i;
        for(i = 0; i < 20 && sendFlag; ++i) {
            sendBroadPacket(sync_fbytes);
            delay(CODE_TIME);
        }

        byte[] sync0bytes = new byte[7];

        for(i = 0; i < 5 && sendFlag; ++i) {
            sendBroadPacket(sync0bytes);
            delay(CODE_TIME);
        }

        byte[] len_byte = new byte[len];

        for(i = 0; i < 10 && sendFlag; ++i) {
            sendBroadPacket(len_byte);
            delay(CODE_TIME);
        }

        byte[] sync2bytes = new byte[14];

        for(i = 0; i < 10 && sendFlag; ++i) {
            sendBroadPacket(sync2bytes);
            delay(CODE_TIME);
        }

        // All but the last byte are followed by ten 14-byte separators. For example, position 5
        // with byte 0x41 gives 1 * 256 + 65 = 321 bytes.
        for(i = 0; i < len - 1 && sendFlag; ++i) {

            for(int j = 0; j < 5; ++j) {
                // The length is position mod 4 times 256 plus the byte read as 0..255.
                int i_byte = i % 4 * 256 + (contentBytes[i] & 0xFF);
                byte[] bytes = new byte[i_byte];
                sendBroadPacket(bytes);
                delay(CODE_TIME);
            }

            for(int k = 0; k < 10 && sendFlag; ++k) {
                byte[] sync3bytes = new byte[14];
                sendBroadPacket(sync3bytes);
                delay(CODE_TIME);
            }
        }

        // The last byte uses the same length rule but has no separators after it.
        for(int m = 0; m < 5 && sendFlag; ++m) {
            int cbytes = (len - 1) % 4 * 256;
            cbytes += contentBytes[len - 1] & 0xFF;
            byte[] bytes = new byte[cbytes];
            sendBroadPacket(bytes);
            delay(CODE_TIME);
        }

        for(int n = 0; n < 10 && sendFlag; ++n) {
            byte[] sync5bytes = new byte[20];
            sendBroadPacket(sync5bytes);
            delay(CODE_TIME);
        }

        // Byte sum kept in a byte, so it wraps mod 256; for example 200 + 100 gives 44.
        byte cbyte = 0;

        for(i = 0; i < len && sendFlag; ++i) {
            cbyte = (byte)(contentBytes[i] + cbyte);
        }

        // A zero sum is sent as 256 bytes.
        int checksumSize = cbyte & 255;
        if (checksumSize == 0) {
            checksumSize = 256;
        }

        byte[] c_byte = new byte[checksumSize];

        for(i = 0; i < 5 && sendFlag; ++i) {
            sendBroadPacket(c_byte);
            delay(CODE_TIME);
        }

    }

    private static void delay(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    private static void sendBroadPacket(byte[] bytes) {
        if (sendFlag) {
            try {
                // The target is resolved on every packet, so a changed broadcastIp takes effect at
                // once.
                DatagramPacket dp = new DatagramPacket(bytes, bytes.length, InetAddress.getByName(broadcastIp), 8888);
                // Copied to a local so that stopSend() nulling the field between the check and the
                // send can't cause a NullPointerException.
                DatagramSocket socket = broadSocket;
                if (socket != null) {
                    socket.send(dp);
                }
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * A new Random is made on each call, so consecutive bytes can use different rows.
     */
    private static int[] getDesTable() {
        Random random = new Random();
        int index = random.nextInt(desTables.length);
        return desTables[index];
    }

    private static void sendPacket(String group, int size) {
        if (sendFlag) {
            try {
                InetAddress addr = InetAddress.getByName(group);
                byte[] mes = getBytes(size);

                // The datagram length is the scrambled check value, from 0 to 255.
                DatagramPacket dp = new DatagramPacket(mes, size, addr, 8888);

                MulticastSocket socket = multicastSocket;
                if (socket != null) {
                    socket.send(dp);
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Only the first call acts; it closes the sockets and sets them to null.
     */
    public static void stopSend() {
        if (sendFlag) {
            sendFlag = false;
            if (multicastSocket != null) {
                multicastSocket.close();
            }
            if (broadSocket != null) {
                broadSocket.close();
            }
            multicastSocket = null;
            broadSocket = null;
        }

    }

    /**
     * Payload filled with 65; sendPacket uses only its length.
     */
    private static byte[] getBytes(int size) {
        byte[] bytes = new byte[size];
        for(int i = 0; i < size; ++i) {
            bytes[i] = 65;
        }

        return bytes;
    }
}
