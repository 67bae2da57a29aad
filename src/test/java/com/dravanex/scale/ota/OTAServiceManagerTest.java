/*
 * Tests OTAServiceManager's firmware upgrade against a FakeScale bound to one mac under
 * Robolectric. setUp writes 3000 seeded random bytes to a temp file, records every
 * connection-state broadcast, and installs a proxy OTA listener that logs each callback. Each test
 * starts the upgrade and idles the main looper so queued work runs. It then checks the frames the
 * scale received, the listener events and the states. tearDown stops the connection and deletes
 * the file.
 */
package com.dravanex.scale.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.scale.decoder.utils.FrameUtils;
import com.dravanex.scale.model.BleScale;
import com.qn.device.constant.QNBleConst;
import com.qn.device.constant.QNScaleStatus;
import com.qn.device.listener.QNBleOTAListener;
import com.qn.device.out.UserConfigTest;
import com.qn.device.stub.FakeScale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** A firmware file streamed to the stand-in scale through OTAServiceManager. */
@RunWith(RobolectricTestRunner.class)
public class OTAServiceManagerTest {
    static final String MAC = "AA:BB:CC:DD:EE:0B";
    Context ctx;
    FakeScale scale;
    BleScale bleScale = new BleScale();
    byte[] firmware = new byte[3000];
    File file;
    /**
     * These are the connection states from ACTION_CONNECTION_STATE broadcasts, and -9 marks a
     * broadcast without the state extra.
     */
    List<Integer> states = new ArrayList<>();
    // The app's QNBleOTAListener calls, as method name plus code or percent.
    List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        scale = new FakeScale(ctx, MAC);
        bleScale.setMac(MAC);
        // Seed 11 makes the firmware bytes, and so their checksum, the same on every run.
        new Random(11).nextBytes(firmware);
        file = File.createTempFile("firmware", ".bin");
        Files.write(file.toPath(), firmware);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                states.add(i.getIntExtra(BleProfileServiceManager.EXTRA_CONNECTION_STATE, -9));
            }
        }, new IntentFilter(BleProfileServiceManager.ACTION_CONNECTION_STATE));
        // The proxy appends the second argument when a call has two or more. So a call whose
        // second argument is 7 logs "onOTAProgress7", while a one-argument call logs just its
        // name.
        UserConfigTest.freshApi(RuntimeEnvironment.getApplication()).setQNBleOTAListener((QNBleOTAListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{QNBleOTAListener.class},
                (p, m, a) -> events.add(m.getName() + (a.length > 1 ? a[1] : ""))));
    }

    @After
    public void tearDown() {
        OTAServiceManager.getInstance(ctx).stopConnect();
        file.delete();
    }

    void start(String path) {
        OTAServiceManager.getInstance(ctx).startConnect(ctx, bleScale, path);
        // Idling the main looper runs the work that startConnect queued, including the frame
        // writes, before any assert reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firmwareReachesScaleInMtuSizedPacketsBetweenStartAndEnd() {
        start(file.getPath());
        List<byte[]> w = scale.written();
        // The first frame is the start command 0x50, with the firmware length split into high and
        // low bytes. 3000 is 0x0BB8, so those bytes are 11 and 184.
        assertArrayEquals(FrameUtils.build(0x50, 0, 0, 3000 >> 8, 3000 & 0xFF), w.get(0));
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        for (int i = 1; i < w.size() - 1; i++) {
            byte[] p = w.get(i);
            // Each middle frame must be a valid 0x51 data frame whose u16 at offset 2 is its
            // sequence number. The numbering starts at 0 for w.get(1).
            assertTrue(FrameUtils.isValid(p) && p[0] == 0x51 && FrameUtils.u16(p, 2) == i - 1);
            // MTU 247: 244 bytes a packet, all full but the last.
            assertTrue(p.length == 244 || i == w.size() - 2);
            // The payload starts at offset 4 and stops before the last byte, so a full 244-byte
            // frame carries 239 firmware bytes. The 3000 bytes therefore take 13 frames: 12 of 239
            // bytes and one of 132. A progress of 7 matches 100 * 1 / 13 rounded down.
            got.write(p, 4, p.length - 5);
        }
        assertArrayEquals(firmware, got.toByteArray());
        // The end frame 0x52 carries the unsigned byte sum of the firmware, kept to its low 8
        // bits.
        int sum = 0;
        for (byte b : firmware) sum += b & 0xFF;
        assertArrayEquals(FrameUtils.build(0x52, sum & 0xFF), w.get(w.size() - 1));
        // The app hears the start, each packet's progress and the end command.
        assertEquals(Arrays.asList("onOTAStart", "onOTAProgress0", "onOTAProgress7"), events.subList(0, 3));
        assertEquals(Arrays.asList("onOTAProgress100", "onOTAUpgrading"), events.subList(events.size() - 2, events.size()));
        // The scale's ok answer: it restarts, which the app hears as a connection state.
        scale.notify(QNBleConst.UUID_IBT_BLE_READER, FrameUtils.build(0x53, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // After the ok answer, the last broadcast state must be DISCONNECTING and the last
        // listener event must be onOTACompleted.
        assertEquals(QNScaleStatus.STATE_DISCONNECTING, (int) states.get(states.size() - 1));
        assertEquals("onOTACompleted", events.get(events.size() - 1));
    }

    @Test
    public void failedAnswerReachesAppWithScaleStatus() {
        start(file.getPath());
        // Status 1 in the 0x53 answer must reach the listener as onOTAFailed with that code.
        scale.notify(QNBleConst.UUID_IBT_BLE_READER, FrameUtils.build(0x53, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onOTAFailed1", events.get(events.size() - 1));
    }

    @Test
    public void emptyPathOrMissingFileChangesNothing() {
        // Neither an empty path nor a nonexistent file may write a frame or broadcast a state.
        start("");
        start(file.getPath() + ".missing");
        assertTrue(scale.written().isEmpty() && states.isEmpty());
    }

    @Test
    public void firmwareGoneWhenLinkComesUpWritesNothing() {
        OTAServiceManager.getInstance(ctx).startConnect(ctx, bleScale, file.getPath());
        // The file is deleted after startConnect returns but before the looper runs the queued
        // work, and the scale must then receive no frames.
        file.delete();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scale.written().isEmpty());
    }
}
