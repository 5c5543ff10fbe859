/*
 * Tests a bridge that turns UDP DATA packets into NMEA sentences in a device file. Each bridge
 * runs UDPtoNMEA.work on a free port in a daemon thread, and stubs/XPlane.java runs in a child JVM
 * to send the packets. Because serialDeviceName is static shared state, the tests that start a
 * bridge point it at a temporary file first. sentences checks framing and checksums before each
 * test matches field values.
 */
package com.belvolia.xplane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UDPtoNMEATest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // lat, lon, altitude in feet, true heading, magnetic variation, ground speed in knots
    static final String NORTH_EAST[] = { "48.1173", "11.5167", "1790", "84.4", "-3.1", "22.4" };

    // the bridge as main starts it, on a free port, in a daemon thread: work never returns
    static int startBridge() throws IOException {
        // Port 0 asks the OS for an unused port; the socket is closed so that work can bind the
        // same number.
        DatagramSocket free = new DatagramSocket(0);
        final int port = free.getLocalPort();
        free.close();
        final UDPtoNMEA u2g = new UDPtoNMEA();
        Thread thread = new Thread() {
            public void run() {
                try {
                    u2g.work(port);
                } catch (IOException e) {
                    e.printStackTrace(System.err);
                }
            }
        };
        // Daemon, so the endless work loop does not keep the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
        return port;
    }

    // stubs/XPlane.java sends DATA packets of the position to the port for three seconds
    static void xplane(int port, String... position) throws Exception {
        // The command is the java launcher, -Dport, the source file, then the six position
        // strings.
        String command[] = new String[3+position.length];
        command[0] = System.getProperty("java.home")+"/bin/java";
        command[1] = "-Dport="+port;
        command[2] = "stubs/XPlane.java";
        System.arraycopy(position, 0, command, 3, position.length);
        // waitFor blocks for the roughly three seconds of sending, and the child must exit with
        // status 0.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    String bridge(String... position) throws Exception {
        File device = folder.newFile("cu.nmea");
        UDPtoNMEA.serialDeviceName = device.getPath();
        xplane(startBridge(), position);
        return new String(Files.readAllBytes(device.toPath()));
    }

    // the first five sentences, each checked for CRLF and its checksum
    static String[] sentences(String out) {
        String lines[] = out.split("\r\n");
        assertTrue(out, lines.length >= 5);
        for (int i=0; i<5; i++) {
            assertTrue(lines[i], lines[i].matches("\\$GP[A-Z]{3},[^\r\n*]*\\*[0-9A-F]{2}"));
            int star = lines[i].indexOf('*');
            int sum = 0;
            // The checksum is the XOR of the characters between '$' and '*'; for a body "AB",
            // 0x41^0x42 gives "03".
            for (char c : lines[i].substring(1, star).toCharArray()) {
                sum ^= c;
            }
            assertEquals(lines[i], String.format("%02X", sum), lines[i].substring(star+1));
        }
        // The expected order is GGA, RMC, GSV part 1 of 2, GSV part 2 of 2, then GSA.
        assertTrue(lines[2].startsWith("$GPGSV,2,1,08,"));
        assertTrue(lines[3].startsWith("$GPGSV,2,2,08,"));
        assertTrue(lines[4].startsWith("$GPGSA,A,3,"));
        return lines;
    }

    @Test
    public void bridgeWritesTheSentencesOfThePositionInUTC() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // With an offset of +5:30, a bridge stamping local time would fail the age check below.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        String lines[];
        try {
            lines = sentences(bridge(NORTH_EAST));
        } finally {
            TimeZone.setDefault(zone);
        }
        // 48.1173° is 48° and 0.1173*60 = 7.038 min, so "4807.03", with the last digit left free
        // for float error; 11.5167 gives "01131.00"; 1790 ft * 0.3048 = 545.6 m.
        assertTrue(lines[0], lines[0].matches("\\$GPGGA,\\d{6},4807\\.03\\d,N,01131\\.00\\d,E,1,08,0\\.9,545\\.6,M,0\\.1,M,,\\*.."));
        // Variation -3.1 must come out as "003.1,W", speed as "022.4" and heading as "084.4".
        Matcher rmc = Pattern.compile("\\$GPRMC,(\\d{6}),A,4807\\.03\\d,N,01131\\.00\\d,E,022\\.4,084\\.4,(\\d{6}),003\\.1,W\\*..").matcher(lines[1]);
        assertTrue(lines[1], rmc.matches());
        SimpleDateFormat utc = new SimpleDateFormat("HHmmss ddMMyy");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The RMC time and date are read as UTC and must lie within ten seconds before now.
        long age = System.currentTimeMillis() - utc.parse(rmc.group(1)+" "+rmc.group(2)).getTime();
        assertTrue(lines[1], age >= 0 && age < 10000);
    }

    @Test
    public void bridgeWritesSouthWestAndEastVariation() throws Exception {
        // Negative latitude and longitude give S and W; 0.9461*60 = 56.77 gives "3356", and
        // positive variation 11.9 gives E.
        String lines[] = sentences(bridge("-33.9461", "-118.4085", "125", "249.1", "11.9", "140"));
        assertTrue(lines[0], lines[0].matches("\\$GPGGA,\\d{6},3356\\.\\d{3},S,11824\\.\\d{3},W,.*"));
        assertTrue(lines[1], lines[1].matches("\\$GPRMC,\\d{6},A,3356\\.\\d{3},S,11824\\.\\d{3},W,140\\.0,249\\.1,\\d{6},011\\.9,E\\*.."));
    }

    @Test
    public void packetsWithoutDATAWriteNothing() throws Exception {
        File device = folder.newFile("cu.nmea");
        UDPtoNMEA.serialDeviceName = device.getPath();
        int port = startBridge();
        // The pause gives the bridge time to bind; the packets have the size of a one-record DATA
        // packet but an "XPLN" prefix.
        Thread.sleep(600);
        byte junk[] = new byte[5+36];
        System.arraycopy("XPLN".getBytes(), 0, junk, 0, 4);
        DatagramSocket socket = new DatagramSocket();
        for (int i=0; i<10; i++) {
            socket.send(new DatagramPacket(junk, junk.length, InetAddress.getLoopbackAddress(), port));
            Thread.sleep(100);
        }
        socket.close();
        assertEquals(0, device.length());
    }

    @Test
    public void missingDeviceWritesNothingUntilItExists() throws Exception {
        File device = new File(folder.getRoot(), "cu.later");
        UDPtoNMEA.serialDeviceName = device.getPath();
        int port = startBridge();
        xplane(port, NORTH_EAST);
        // Packets sent while the file is absent must not create it; once it exists, a second run
        // must yield valid sentences.
        assertFalse(device.exists());
        device.createNewFile();
        xplane(port, NORTH_EAST);
        sentences(new String(Files.readAllBytes(device.toPath())));
    }

    @Test(expected = SocketException.class)
    public void workOnABoundPortThrows() throws Exception {
        // Holding the port makes work's bind fail, and the test expects that SocketException;
        // finally releases the port.
        DatagramSocket taken = new DatagramSocket(0);
        try {
            new UDPtoNMEA().work(taken.getLocalPort());
        } finally {
            taken.close();
        }
    }

    @Test
    public void scanListsTheRescanLineThenOnlyCUDevices() throws Exception {
        // The method is reached by reflection and invoked with a null target as a static method.
        Method scan = UDPtoNMEA.class.getDeclaredMethod("scanForCUDevices", String.class);
        scan.setAccessible(true);
        String cu[] = (String[]) scan.invoke(null, "Rescan for available Serial devices");
        assertEquals("Rescan for available Serial devices", cu[0]);
        // With no /dev/cu. devices present, only the first entry is checked.
        for (int i=1; i<cu.length; i++) {
            assertTrue(cu[i], cu[i].startsWith("/dev/cu."));
        }
    }
}
