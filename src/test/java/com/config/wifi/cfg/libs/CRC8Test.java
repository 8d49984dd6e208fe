/*
 * Checks CRC8.calcCrc8 against the standard CRC-8/MAXIM check value, which is the CRC of the ASCII
 * bytes "123456789".
 */
package com.config.wifi.cfg.libs;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CRC8Test {

    @Test
    public void checkValueOfCrc8Maxim() {
        assertEquals(0xA1, CRC8.calcCrc8("123456789".getBytes(StandardCharsets.US_ASCII)));
    }
}
