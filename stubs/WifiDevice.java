// Stand-in for the Wi-Fi device that smartConfig configures. It hears only the broadcast channel on
// UDP 8888 (a real device reads the multicast group addresses off the air), decodes the password from
// the packets' lengths as ConfigTool.sendBroadContent writes them, prints it, answers the sender on
// UDP 8801 with 0xA0 0xB0, its MAC and the MAC's sum mod 256, and exits.
// Run: java stubs/WifiDevice.java <MAC as twelve hex digits>

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class WifiDevice {

    public static void main(String[] args) throws Exception {
        byte[] reply = new byte[9];
        reply[0] = (byte) 0xA0;
        reply[1] = (byte) 0xB0;
        int sum = 0;
        for (int i = 0; i < 6; ++i) {
            int b = Integer.parseInt(args[0].substring(2 * i, 2 * i + 2), 16);
            reply[2 + i] = (byte) b;
            sum += b;
        }
        reply[8] = (byte) (sum % 256);

        List<Integer> lengths = new ArrayList<Integer>();
        try (DatagramSocket socket = new DatagramSocket(8888)) {
            byte[] buffer = new byte[2048];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                lengths.add(packet.getLength());
                byte[] password = decode(lengths);
                if (password != null) {
                    System.out.println("WifiDevice: password " + new String(password, StandardCharsets.UTF_8));
                    socket.send(new DatagramPacket(reply, reply.length, packet.getAddress(), 8801));
                    return;
                }
            }
        }
    }

    /**
     * A pass is 20 x 1, 5 x 7, 10 x len, 10 x 14, then for each byte 5 x (position mod 4 * 256 +
     * byte) followed by 10 x 14, or 10 x 20 after the last, then 5 x the sum of the bytes mod 256
     * (0 as 256). Returns the password of the first whole pass whose checksum matches, else null.
     */
    private static byte[] decode(List<Integer> lengths) {
        for (int start = 0; start + 6 < lengths.size(); ++start) {
            if (lengths.get(start) != 1 || !lengths.subList(start + 1, start + 6).stream().allMatch(l -> l == 7)) {
                continue;
            }

            int len = lengths.get(start + 6);
            int first = start + 26;
            int checksumAt = first + 15 * len;
            if (checksumAt >= lengths.size()) {
                continue;
            }

            byte[] password = new byte[len];
            int sum = 0;
            boolean valid = true;
            for (int i = 0; i < len; ++i) {
                int b = lengths.get(first + 15 * i) - i % 4 * 256;
                valid &= b >= 0 && b <= 255;
                password[i] = (byte) b;
                sum += b;
            }

            if (valid && lengths.get(checksumAt) == (sum % 256 == 0 ? 256 : sum % 256)) {
                return password;
            }
        }

        return null;
    }
}
