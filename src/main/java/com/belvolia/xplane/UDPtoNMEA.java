/*
 * Listens for UDP packets on port 55555 whose payload starts with "DATA", pulls position,
 * altitude, heading, magnetic variation and ground speed out of fixed 36-byte records, and writes
 * them as NMEA 0183 sentences to a serial device file. main first loops over a Swing chooser built
 * from /dev/cu.* entries until a real device is picked, and stores that path in the static
 * serialDeviceName, which work later opens. work then receives packets in an endless loop and
 * builds GGA and RMC sentences from the decoded values, plus constant GSV and GSA sentences. It
 * writes at most one batch every 500 ms. Each sentence gets its checksum from computeChecksum
 * before CR LF is appended.
 */
package com.belvolia.xplane;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JOptionPane;

public class UDPtoNMEA {

    /**
     * Set by main before work runs; work opens this path lazily on its first write, so it must be
     * non-null by then.
     */
    public static String serialDeviceName = null;


    boolean debug = false;

    static public void main (String args[]) {

        try {
            final int port = 55555;


            // Repeats until a device path is chosen: cancelling the dialog returns null and exits,
            // and picking entry 0 (the rescan text) clears the choice so the list is rebuilt from
            // a fresh /dev scan.
            while (true) {
                String cu[] = scanForCUDevices("Rescan for available Serial devices");
                String selected = cu[0];
                serialDeviceName = (String) JOptionPane.showInputDialog(
                    null, "Select your Serial device for connecting to your NMEA device",
                    "UDPtoNMEA - Copyright (C) 2006-2007 Alex Miller",
                    JOptionPane.QUESTION_MESSAGE, 
                    null, 
                    cu, 
                    selected); 

                if (serialDeviceName==null) {
                    System.err.println("exiting");
                    System.exit(0);
                }

                if (serialDeviceName.startsWith("Rescan")) {
                    serialDeviceName = null;
                }

                if (serialDeviceName!=null) {
                    break;
                }
            } 

            UDPtoNMEA u2g = new UDPtoNMEA();
            u2g.work(port);
        } 
        catch (Exception e) {
            JOptionPane.showMessageDialog(null, "UDPReaderNMEA exception: "+e);
            System.err.println ("exception: "+e);
            e.printStackTrace(System.err);
        } 
        finally {
            // Runs when work ends by exception; the System.exit on cancel halts the JVM without
            // reaching this block.
            JOptionPane.showMessageDialog(null, "UDPReaderNMEA stopped.");
            System.err.println("DONE.");
        }
    }


    /**
     * Returns the given text as entry 0, followed by the full path of each /dev name beginning
     * with "cu."; main relies on entry 0 being the rescan choice and also uses it as the default
     * selection.
     */
    private static String[] scanForCUDevices(String firstline) {
        ArrayList<String> list = new ArrayList<String>();
        list.add(firstline);
        String[] files = new File("/dev").list
            (
            new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    if (name.startsWith("cu.")) {
                        return true;
                    } else {
                        return false;
                    }
                }
            } 
            );
        for (int i=0; i<files.length; i++) {
            list.add(new StringBuffer("/dev/").append(files[i]).toString());
        }
        
        return list.toArray(new String[list.size()]);
    }

    private final String stringDATA = "DATA";
    /**
     * Each record after the 5-byte header is 36 bytes: a 4-byte index followed by eight 4-byte
     * floats read by valueFromRecord.
     */
    private final int segmentSize = 36;
    private final int headerSize = 5;

    public void work(int port) throws IOException {

        final int maxIndex = 128;
        // 128 records of 36 bytes plus the 5-byte header gives a 4613-byte buffer; a longer
        // datagram is cut to this length by receive.
        final int maxSize = maxIndex*segmentSize + headerSize;

        byte[] message = new byte[maxSize];
        DatagramSocket socket = new DatagramSocket(port);

        FileOutputStream fos = null;
        // Starting from the current time delays the first write by 500 ms.
        long lastSent = System.currentTimeMillis();


        for (boolean running = true; running;) {


            try {
                DatagramPacket packet = new DatagramPacket(message, message.length);

                socket.receive(packet);

                int read = packet.getLength();


                // Packets whose first four bytes are not the ASCII text DATA are skipped, with a
                // progress dot on stderr.
                byte[] data = getBytes(packet.getData(), 0, 4);
                if (!new String(data).equals(stringDATA)) {
                    System.err.print(".");
                    continue;
                }


                data = getBytes(packet.getData(), 4, 1);

                // All values reset to 0 for each packet, so a record index missing from a packet
                // is sent as 0.
                float lat = 0;
                float lon = 0;
                float altFt = 0;
                float trueHdg = 0;
                float trueTrack=0;
                float groundSpeedKt =0;
                float magVar = 0;

                // Integer division drops trailing bytes short of a full record: a 113-byte packet
                // gives (113-5)/36 = 3 records.
                int num = read - headerSize; // header length (5 bytes)
                num = num/segmentSize;

                for (int i=0; i<num; i++) {
                    int index = indexFromRecord(packet.getData(), i);
                    // Only record indexes 18, 16 and 2 are decoded; the slot number passed to
                    // valueFromRecord selects which of the record's eight floats is read.
                    switch (index) {
                        case 18: {
                            // pos
                            altFt = valueFromRecord(packet.getData(), i, 2);
                            lon = valueFromRecord(packet.getData(), i, 1);
                            lat = valueFromRecord(packet.getData(), i, 0);
                            break;
                        }

                        case 16: {
                            trueHdg = valueFromRecord(packet.getData(), i, 2);
                            magVar = valueFromRecord(packet.getData(), i, 4);
                            break;
                        }
                        case 2: {
                            groundSpeedKt = valueFromRecord(packet.getData(), i, 6);
                            break;
                        }
                        default:
                            break;
                    }
                }

                // Feet to metres for the GGA altitude field: 1000 ft / 3.28084 gives about 304.8
                // m.
                float altM = altFt/3.28084f;

                // The RMC track field is filled from the true heading, as no separate track value
                // is decoded.
                trueTrack = trueHdg;

                String ggaString = new StringBuffer( buildGGA(lat, lon, altM) ).append("\r\n").toString();
                String rmcString = new StringBuffer(buildRMC(lat, lon, groundSpeedKt, trueTrack, magVar) ).append( "\r\n" ).toString();

                String gsv1String = new StringBuffer( buildGSV(true) ).append( "\r\n" ).toString();
                String gsv2String = new StringBuffer( buildGSV(false) ).append( "\r\n" ).toString();
                String gsaString = new StringBuffer( buildGSA() ).append( "\r\n" ).toString();

                // Sentences are built for every DATA packet but written only once 500 ms have
                // passed since the last attempt, so batches for packets arriving in between are
                // discarded.
                if (System.currentTimeMillis()-lastSent >= 500) {
                    try {
                        // The device is opened on the first write attempt; if the path is missing,
                        // the open is tried again on the next attempt, since lastSent still
                        // advances.
                        if (fos==null) {

                            File f = new File(serialDeviceName);
                            if (f.exists()) {
                                fos = new FileOutputStream(serialDeviceName);
                                System.err.println("serial device successfully opened");
                            } else {
                                System.err.println("serial device does not exist");
                            }
                        }

                        if (fos!=null) {
                            fos.write(ggaString.getBytes());
                            fos.write(rmcString.getBytes());
                            fos.write(gsv1String.getBytes());
                            fos.write(gsv2String.getBytes());
                            fos.write(gsaString.getBytes());
                        }

                        lastSent = System.currentTimeMillis();
                    } catch (IOException e) {

                        // A write error is logged and the same stream is kept for the next batch.
                        System.err.println( "IO error: "+e );
                    }
                }

            } catch (IOException e) {
                // A receive failure leaves work and reaches the exception handler in main.
                throw e;
            }
        }

        socket.close();
    } // work


    /**
     * Reads the 4-byte index at the start of record off as a big-endian integer; bytes 0,0,0,18
     * give 18.
     */
    int indexFromRecord(byte[] record, int off) {
        byte[] data = getBytes(record, headerSize+off*segmentSize, 4);

        return 0x1000000 * data[0] + 0x10000 * data[1] + 0x100 * data[2] + data[3];
    }


    /**
     * Takes the 32 value bytes following the record's index and reads float slot valueIndex, 0 to
     * 7, as big-endian.
     */
    float valueFromRecord(byte[] record, int off, int valueIndex) {

        byte[] data = getBytes(record, headerSize+off*segmentSize+4, 32);

        byte b0 = data[0+valueIndex*4];
        byte b1 = data[1+valueIndex*4];
        byte b2 = data[2+valueIndex*4];
        byte b3 = data[3+valueIndex*4];

        // The masks stop sign extension of b1 to b3 from overwriting the higher bytes; bytes
        // 0x41,0x84,0x00,0x00 give 0x41840000, which intBitsToFloat turns into 16.5.
        int value = ((((b0<<24) & ~0x00ffffff)) |
            (b1<<16) & 0x00ff0000 |
            (b2<<8) & 0x0000ff00 |
            (b3      & 0x000000ff));

        return Float.intBitsToFloat(value);
    }



    /**
     * Prints checksummed sample sentences, floatToFFFf results and sample GGA and RMC output to
     * stderr, then exits the JVM.
     */
    void test() {
        String sentence = "$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1";
        System.err.println(new StringBuffer().append(sentence).append(computeChecksum(sentence)));
        sentence = "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W";
        System.err.println(new StringBuffer().append(sentence).append(computeChecksum(sentence)));
        sentence = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,";
        System.err.println(new StringBuffer().append(sentence).append(computeChecksum(sentence)));

        System.err.println(floatToFFFf(1234.56f));
        System.err.println(floatToFFFf(123.56f));
        System.err.println(floatToFFFf(12.56f));
        System.err.println(floatToFFFf(1.56f));
        System.err.println(floatToFFFf(0.56f));
        System.err.println(floatToFFFf(1234.5f));
        System.err.println(floatToFFFf(123.5f));
        System.err.println(floatToFFFf(12.5f));
        System.err.println(floatToFFFf(1.5f));
        System.err.println(floatToFFFf(0.5f));
        System.err.println(floatToFFFf(1234.0f));
        System.err.println(floatToFFFf(123.0f));
        System.err.println(floatToFFFf(12.0f));
        System.err.println(floatToFFFf(1.0f));
        System.err.println(floatToFFFf(0.0f));


        String nmea = null;
        nmea = buildGGA( 12.9999f, 123.4567f, 123.45f );
        System.err.println("nmea>>>"+nmea);

        nmea = buildRMC( 12.9999f, 123.4567f, 104.56f, 359.9f, -2.05f);
        System.err.println("nmea>>>"+nmea);

        System.exit(0);
    }


    /**
     * Prints floats built from fixed byte patterns and the raw bit patterns of several floats in
     * hex, then exits the JVM.
     */
    void test2() {


        byte[] data = new byte[4];
        int value = 0x1000000 * data[0] + 0x10000 * data[1] + 0x100 * data[2] + data[3];
        float valueFloat = Float.intBitsToFloat(value);

        System.err.println("valueFloat 0 0 0 0 ="+valueFloat);


        data = new byte[] {1, 2, 3, 4};
        value = 0x1000000 * data[0] + 0x10000 * data[1] + 0x100 * data[2] + data[3];
        valueFloat = Float.intBitsToFloat(value);

        System.err.println("valueFloat 1 1 1 1 ="+valueFloat);



        int i16578 = Float.floatToRawIntBits(16.578f);
        int i65 = Float.floatToRawIntBits(65.0f);
        int i32 = Float.floatToRawIntBits(32.0f);
        int i128 = Float.floatToRawIntBits(128.0f);
        int i127 = Float.floatToRawIntBits(127.0f);
        int i257 = Float.floatToRawIntBits(257.0f);
        System.err.println("i16578="+i16578+" = 0x"+Integer.toHexString(i16578));
        System.err.println("i65="+i65+" = 0x"+Integer.toHexString(i65));
        System.err.println("i32="+i32+" = 0x"+Integer.toHexString(i32));
        System.err.println("i127="+i127+" = 0x"+Integer.toHexString(i127));
        System.err.println("i128="+i128+" = 0x"+Integer.toHexString(i128));
        System.err.println("i257="+i257+" = 0x"+Integer.toHexString(i257));

        System.exit(0);
    }


    /**
     * Copies len bytes starting at off; reading past the end of data throws
     * ArrayIndexOutOfBoundsException.
     */
    byte[] getBytes(byte[] data, int off, int len) {
        byte[] nb = new byte[len];
        for (int i=0; i<len; i++) {
            nb[i] = data[off+i];
        }
        return nb;
    }


    /**
     * Prints the first len bytes as characters, each byte cast directly to a char.
     */
    void dumpData(byte[] data, int len) {
        StringBuffer sb = new StringBuffer(len);
        for (int i=0; i<len; i++) {
            char c = (char)data[i];
            sb.append(c);
        }
        System.err.println("DATA len="+len+" ("+sb.toString()+")");
    }


    /**
     * Formats signed decimal degrees as NMEA ddmm.mmm (latitude) or dddmm.mmm (longitude) plus a
     * hemisphere letter, with negative values becoming S or W. For example, latitude 48.5 gives
     * degrees "48" and 30.0 minutes, so "4830.000,N", and longitude -11.25 gives "01115.000,W".
     */
    private String floatToDDFFfffD(float f, boolean lat) {

        String dir;
        if (f<0) {
            f = Math.abs(f);
            dir = lat?"S":"W";
        } else {
            dir = lat?"N":"E";
        }

        String degrees;
        if (lat) {
            // Degrees are truncated and zero-padded, keeping only the last two digits for latitude
            // and the last three for longitude.
            degrees = new StringBuffer("00").append((int)f).toString();
            degrees = degrees.substring(degrees.length()-2);
        } else {
            degrees = new StringBuffer("000").append((int)f).toString();
            degrees = degrees.substring(degrees.length()-3);
        }

        // fractional part of the degrees, converted to minutes
        f = (float) (f*100.0);
        // Scaling by 100 and taking the remainder keeps the fractional degrees in the range 0 to
        // 100, and *60/100 turns that into minutes: 0.25 degrees becomes 25, then 15.0 minutes.
        f = (float) (f % 100.0);
        f = f * 60 / 100;

        String minutes = new StringBuffer("00").append((int)f).toString();
        minutes = minutes.substring(minutes.length()-2);

        // Thousandths of a minute, truncated and zero-padded to three digits.
        String decMinutes = new StringBuffer("000").append((int)(f*1000.0)%1000).toString();
        decMinutes = decMinutes.substring(decMinutes.length()-3);

        String ss = new StringBuffer(minutes).append( "." ).append(decMinutes).toString();


        return new StringBuffer( degrees ).append( ss ).append( "," ).append( dir ).toString();
    }


    /**
     * Formats magnetic variation as its absolute value in FFF.f, with E for zero or positive and W
     * for negative; -2.05 gives "002.0,W".
     */
    private String floatToVar(float f) {

        String dir;
        if (f<0) {
            f = Math.abs(f);
            dir = "W";
        } else {
            dir = "E";
        }

        return new StringBuffer(floatToFFFf(f)).append(",").append(dir).toString();
    }

    /**
     * Adding 0.049 before truncation rounds the tenths, so 359.9 gives "359.9" and 2.05 gives
     * "002.0". The integer part is zero-padded and only its last three digits are kept, so 1234.56
     * gives "234.6".
     */
    private String floatToFFFf(float f) {
        f = (float)(f+0.049); // rounding

        String left = new StringBuffer("000").append((int)f).toString();
        left = left.substring(left.length()-3);

        String right = new StringBuffer("0").append((int)(f*10.0)%10).toString();
        right = right.substring(right.length()-1);

        return new StringBuffer(left).append(".").append(right).toString();
    }


    /**
     * Uses the same rounding as floatToFFFf, but the integer part is neither padded nor cut:
     * 123.45 gives "123.4".
     */
    private String floatToFf(float f) {
        f = (float)(f+0.049); // rounding

        String left = new StringBuffer().append((int)f).toString();

        String right = new StringBuffer("0").append((int)(f*10.0)%10).toString();
        right = right.substring(right.length()-1);

        return new StringBuffer(left).append(".").append(right).toString();
    }


    /**
     * XORs every byte after a leading $ and renders the result as two uppercase hex digits with a
     * * prefix; "$AB" gives 0x41 ^ 0x42 = 0x03, so "*03". Keeping only the last two characters
     * also handles a negative byte, whose toHexString starts with Fs.
     */
    private String computeChecksum(String sentence) {
        byte checksum = 0;
        byte[] nma = sentence.getBytes();
        int i = 0;

        if (sentence.startsWith("$")) {
            i=1;
        }
        for (int len=nma.length; i<len; i++) {
            checksum = (byte)(checksum ^ nma[i]);
        }

        String checkSumString = new StringBuffer("00").append(Integer.toHexString(checksum).toUpperCase()).toString();
        checkSumString = checkSumString.substring(checkSumString.length()-2);

        return    new StringBuffer("*").append(checkSumString).toString();
    }

    /**
     * Per-instance formatters for the hhmmss time and ddmmyy date fields; the initializer below
     * switches both to UTC before any sentence is built.
     */
    private SimpleDateFormat simpleDateFormatTime = new SimpleDateFormat("HHmmss");
    private SimpleDateFormat simpleDateFormatDate = new SimpleDateFormat("ddMMyy");
    {
        simpleDateFormatTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        simpleDateFormatDate.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Builds a GGA sentence stamped with the current UTC time. Fix quality 1, 8 satellites, HDOP
     * 0.9 and geoid separation 0.1 m are constants; only position and altitude come from the
     * packet.
     */
    private String buildGGA(float lat, float lon, float altM) {

        String utcString = simpleDateFormatTime.format(new Date(System.currentTimeMillis()));
        String latString = floatToDDFFfffD(lat, true);
        String lonString = floatToDDFFfffD(lon, false);
        String altMString = floatToFf(altM);

        String nmea = (new StringBuffer()).append("$GPGGA,").append( utcString ).append( "," ).
            append( latString ).append( "," ).append( lonString ).append( ",1,08,0.9," ).
            append( altMString ).append( ",M,0.1,M,," ).toString();
        nmea = new StringBuffer(nmea).append( computeChecksum(nmea) ).toString();

        return nmea;
    }

    // $--RMC,hhmmss.ss,A,llll.ll,a,yyyyy.yy,a,x.x,x.x,xxxx,x.x,a
    // 
    // Field  Meaning
    // 0      Message ID $GPRMC
    // 1      UTC of position fix
    // 2      Status A=active or V=Void
    // 3      Latitude
    // 4      Longitude
    // 5      Speed over the ground in knots
    // 6      Track angle in degrees (True)
    // 7      Date
    // 8      Magnetic variation degrees
    // 9      The checksum data, always begins with *
    private String buildRMC(float lat, float lon, float gsKt, float trueTrack, float variation  ) {
        // One Date feeds both the time and the date, so the two fields always describe the same
        // instant.
        Date date = new Date(System.currentTimeMillis());
        String utcString = simpleDateFormatTime.format(date);
        String dateString = simpleDateFormatDate.format(date);
        String latString = floatToDDFFfffD(lat, true);
        String lonString = floatToDDFFfffD(lon, false);
        String gsString = floatToFFFf(gsKt);
        String varString = floatToVar(variation);
        String ttString = floatToFFFf(trueTrack);


        String nmea = new StringBuffer("$GPRMC,").append( utcString ).append( ",A,").append(latString).append( "," ).
            append(lonString).append( "," ).append(gsString).append( "," ).append(ttString).append( "," ).
            append(dateString).append( "," ).append(varString).toString();

        nmea = new StringBuffer(nmea).append( computeChecksum( nmea ) ).toString();

        return nmea;
    }


    // does not provide satellite constellation, just two "full fill" sentences
    private String buildGSV(boolean first) {

        String nmea;

            // Each call returns a fixed sentence: first gives part 1 of 2, otherwise part 2 of 2,
            // each listing four of eight satellites in view; work sends both, in that order.
            nmea =   first?
                "$GPGSV,2,1,08,01,40,083,46,02,17,308,41,12,07,344,39,14,22,228,45":
                "$GPGSV,2,2,08,15,42,083,46,16,19,308,41,17,09,344,39,18,24,228,45";

            nmea = new StringBuffer(nmea).append(computeChecksum(nmea)).toString();

        return nmea;

    }


    // $--GSA, a, x, xx, xx, xx, xx, xx, xx, xx, xx, xx, xx, xx, x.x, x.x, x.x*hh<CR><LF>
    //Field  Description
    //0      Mode (M = Manual, forced to operate in 2D or 3D, A = Automatic, 3D/2D)
    //1      Mode (1 = Fix not available, 2 = 2D, 3 = 3D)
    //2-13   IDs of SVs used in position fix (null for unused fields)
    //14     PDOP
    //15     HDOP
    //16     VDOP *hh Checksum
    private String buildGSA() {
        // Constant sentence reporting an automatic 3D fix with five satellite IDs and fixed PDOP,
        // HDOP and VDOP values.
        String nmea = "$GPGSA,A,3,04,05,,09,12,,,24,,,,,1.5,1.3,2.1";

        nmea = new StringBuffer(nmea).append( computeChecksum(nmea) ).toString();
        return nmea;
    }

}
