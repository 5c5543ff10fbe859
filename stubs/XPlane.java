// Stand-in for the X-Plane flight simulator, not X-Plane itself: sends the DATA packets that
// UDPtoNMEA reads, built from six numbers, to 127.0.0.1 port 55555 (-Dport=N for another port),
// about ten a second for three seconds.
//
//   java stubs/XPlane.java LAT LON ALT_FT TRUE_HDG MAG_VAR GS_KT

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

public class XPlane {

    static public void main (String args[]) throws Exception {
        // Only six figures are sent and the rest stay zero, unlike X-Plane, which sends live
        // values.
        float v[] = new float[6];
        for (int i=0; i<v.length; i++) {
            v[i] = Float.parseFloat(args[i]);
        }

        // a record: index, then eight values
        float records[][] = {
            { 18, v[0], v[1], v[2], 0, 0, 0, 0, 0 },    // lat, lon, altitude in feet
            { 16, 0, 0, v[3], 0, v[4], 0, 0, 0 },       // true heading, magnetic variation
            { 2, 0, 0, 0, 0, 0, 0, v[5], 0 }            // ground speed in knots
        };

        // "DATA", one header byte, then 36-byte records, big-endian
        ByteBuffer message = ByteBuffer.allocate(5 + records.length*36);
        message.put("DATA".getBytes()).put((byte)0);
        for (float record[] : records) {
            message.putInt((int)record[0]);
            for (int i=1; i<record.length; i++) {
                message.putFloat(record[i]);
            }
        }

        DatagramSocket socket = new DatagramSocket();
        DatagramPacket packet = new DatagramPacket(message.array(), message.capacity(),
            InetAddress.getByName("127.0.0.1"), Integer.getInteger("port", 55555));
        for (int i=0; i<30; i++) {
            socket.send(packet);
            Thread.sleep(100);
        }
        socket.close();
    }
}
