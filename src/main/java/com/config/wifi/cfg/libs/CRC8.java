package com.config.wifi.cfg.libs;

/**
 * CRC-8/MAXIM: polynomial x^8+x^5+x^4+1, reflected (0x8C), initial value 0, no final XOR.
 */
public class CRC8 {

    public static int calcCrc8(byte[] data) {
        int crc = 0;
        for (int i = 0; i < data.length; ++i) {
            // The mask stops sign extension: without it byte 0x80 would XOR in 0xFFFFFF80 and
            // spoil the upper bits.
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; ++bit) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
            }
        }

        return crc;
    }
}
