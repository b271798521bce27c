/*
 * Drives the app's launcher activity under Robolectric and checks the byte frames its buttons send
 * over TCP. Before each test a loopback server socket is opened, then the activity is built from
 * the launch intent. A helper clicks a button, accepts one connection and reads it to the end.
 * Frames are checked byte by byte, then by CRC-32 and trailing CR LF, and the socket is closed
 * after each test so the next can bind the port again.
 */
package com.example.tabletp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.CRC32;

// The screen as the launcher starts it; a listener on 127.0.0.1:1000 plays the device.
@RunWith(RobolectricTestRunner.class)
public class TestScreenTest {
    private ServerSocket device;
    private Test activity;

    @Before
    public void start() throws IOException {
        device = new ServerSocket(1000, 50, InetAddress.getByName("127.0.0.1"));
        // accept waits at most 2000 ms, so a click that opens no connection makes receive return
        // null instead of blocking the test.
        device.setSoTimeout(2000);
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Test.class.getName(), launch.getComponent().getClassName());
        // setup() brings the activity to a resumed, visible state before any view is looked up.
        activity = Robolectric.buildActivity(Test.class, launch).setup().get();
    }

    @After
    public void stop() throws IOException {
        // Closing frees port 1000 so the next test's start can bind it again.
        device.close();
    }

    @org.junit.Test
    public void startsWith13x20GridAndCheckboxSwitchesSize() {
        assertEquals(grid(13, 20), text(R.id.T1320));
        activity.findViewById(R.id.BMPCB).performClick();
        assertEquals(grid(9, 16), text(R.id.T1320));
        activity.findViewById(R.id.BMPCB).performClick();
        assertEquals(grid(13, 20), text(R.id.T1320));
    }

    @org.junit.Test
    public void sendGridFramesCellsOfEitherSizeOnly() throws IOException {
        StringBuilder cells = new StringBuilder(grid(13, 20));
        cells.setCharAt(18, '0'); // row 2, column 5: cell 17
        field(R.id.T1320).setText(cells);
        byte[] frame = receive(R.id.SENDBMP);
        // 274 is 8 header bytes, 260 cells (13 x 20 with the newlines dropped), 4 CRC bytes and CR
        // LF.
        assertEquals(274, frame.length);
        // Bytes 4 and 5 hold 0x010C = 268 low byte first, the frame length less the CRC and CR LF;
        // byte 7 is 0x01 for this grid size.
        assertArrayEquals(bytes(0x55, 0x01, 0x00, 0x00, 0x0C, 0x01, 0x16, 0x01), Arrays.copyOf(frame, 8));
        for (int i = 0; i < 260; i++) assertEquals(i == 17 ? 0x30 : 0x31, frame[8 + i]);
        assertChecksumAndEnd(frame);

        activity.findViewById(R.id.BMPCB).performClick();
        frame = receive(R.id.SENDBMP);
        // 9 x 16 = 144 cells give 158 bytes, so byte 4 becomes 0x98 = 152 = 158 - 6 and byte 7
        // becomes 0x02.
        assertEquals(158, frame.length);
        assertEquals((byte) 0x98, frame[4]);
        assertEquals(0x02, frame[7]);
        assertChecksumAndEnd(frame);

        field(R.id.T1320).setText(grid(9, 15));
        // 9 columns by 15 rows matches neither size, so no connection is made.
        assertNull(receive(R.id.SENDBMP));
    }

    @org.junit.Test
    public void sendNumberNeedsDigits() throws IOException {
        // With the field still empty, nothing connects.
        assertNull(receive(R.id.SENDDB));
        field(R.id.SWDB).setText("1000");
        // 1000 = 0x03E8 is sent low byte first as 0xE8, 0x03, and byte 4 is 9 = 15 - 6.
        assertArrayEquals(bytes(0x55, 0x01, 0x00, 0x00, 0x09, 0x00, 0x14, 0xE8, 0x03, 0x0B, 0xF7, 0x51, 0x8A, 0x0D, 0x0A),
                receive(R.id.SENDDB));
        field(R.id.SWDB).setText("12345678901"); // past int: its low 16 bits are 0x1C35
        assertArrayEquals(bytes(0x35, 0x1C), Arrays.copyOfRange(receive(R.id.SENDDB), 7, 9));
    }

    @org.junit.Test
    public void resetSendsFixedFrame() throws IOException {
        assertArrayEquals(bytes(0x55, 0x01, 0x00, 0x00, 0x07, 0x00, 0x15, 0x4F, 0x4F, 0x38, 0xA5, 0x0D, 0x0A),
                receive(R.id.SWRST));
    }

    @org.junit.Test
    public void nothingIsSentWithWifiOff() throws IOException {
        ((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        field(R.id.SWDB).setText("1000");
        activity.findViewById(R.id.SENDBMP).performClick();
        activity.findViewById(R.id.SENDDB).performClick();
        // A connection from either earlier click would still be queued and accepted here, so null
        // shows that none of the three buttons connected.
        assertNull(receive(R.id.SWRST));
    }

    // Clicks the button and returns what the device reads to the connection's end, or null if
    // nothing connects.
    private byte[] receive(int button) throws IOException {
        activity.findViewById(button).performClick();
        try (Socket connection = device.accept()) {
            // readAllBytes returns only once the activity closes its end of the connection.
            return connection.getInputStream().readAllBytes();
        } catch (SocketTimeoutException e) {
            return null;
        }
    }

    private void assertChecksumAndEnd(byte[] frame) {
        int len = frame.length - 6;
        CRC32 crc = new CRC32();
        crc.update(frame, 0, len);
        // ByteBuffer reads the four bytes big-endian, and the mask makes the int unsigned to match
        // CRC32's long value.
        assertEquals(crc.getValue(), ByteBuffer.wrap(frame, len, 4).getInt() & 0xFFFFFFFFL);
        assertArrayEquals(bytes(0x0D, 0x0A), Arrays.copyOfRange(frame, len + 4, len + 6));
    }

    private EditText field(int id) {
        return (EditText) activity.findViewById(id);
    }

    private String text(int id) {
        return field(id).getText().toString();
    }

    private static String grid(int columns, int rows) {
        // Each row ends in a newline, so a 13 x 20 grid is 280 characters.
        return ("1".repeat(columns) + "\n").repeat(rows);
    }

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        // The cast keeps the low 8 bits, so values above 0x7F such as 0xE8 can be written as plain
        // ints.
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }
}
