package com.config.wifi.cfg;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Does Weex's part and no more: takes the JS call's options as JSON from the property "options"
 * (the literal null for none), calls smartConfig on a thread with a Looper (Robolectric's main one),
 * as Weex does for uiThread = false, prints what the callback gets, and lets Android time run along
 * with real time until the callback comes or 60 s pass. The default test run skips it; see README.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartConfigExample {

    @Test
    public void smartConfig() throws InterruptedException {
        final List<Object> results = new ArrayList<Object>();
        new WIFIModule().smartConfig(JSON.parseObject(System.getProperty("options", "null")), data -> {
            System.out.println(data);
            results.add(data);
        });
        // The 600 ticks of 100 ms give the 60 s limit. Each tick sleeps in real time so the
        // sending and listening threads can run, then moves the Looper on by the same amount.
        for (int tick = 0; tick < 600 && results.isEmpty(); ++tick) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
