/*
 * Tests the MPEG2Parser by feeding it hand-built byte streams and checking what comes out. Each
 * stream goes through parsePStream or parsePEStream with a Recorder listener, which logs the hex
 * position and name of every packet it is handed. The tests then check the order of those packets,
 * their info() text, time stamps and header size, and that written packets parse back the same.
 * They also check the low-level start code scanners and the command line entry point, whose
 * standard output is captured. The three byte constants are shared by several tests, so a change
 * to one affects each test that uses it.
 */
import static org.junit.Assert.*;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MPEG2ParserTest {
//-----------------------------------------------------------------------------
    // video PES: PTS 4500000000 and DTS 4499996400, two stuffing bytes, then a sequence header and an I picture header
    static final byte VIDEO_PES[] = bytes(0, 0, 1, 0xe0, 0, 0x23, 0x80, 0xc0, 0x0a, 0x39, 0x30, 0xe3, 0x1a, 0x01,
            0x19, 0x30, 0xe1, 0xfd, 0xe1, 0xff, 0xff, 0, 0, 1, 0xb3, 0x2d, 0x02, 0x40, 0x13, 0x0c, 0x35, 0x23, 0x80,
            0, 0, 1, 0, 0x00, 0x0f, 0xff, 0xf8);
    // audio PES: PTS 48600
    static final byte AUDIO_PES[] = bytes(0, 0, 1, 0xc0, 0, 8, 0x80, 0x80, 0x05, 0x21, 0x00, 0x03, 0x7b, 0xb1);
    // video elementary stream: sequence header, sequence extension, group, picture header, picture coding extension, slice, end
    static final byte VIDEO_ES[] = bytes(0, 0, 1, 0xb3, 0x2d, 0x02, 0x40, 0x13, 0x0c, 0x35, 0x23, 0x80,
            0, 0, 1, 0xb5, 0x14, 0x8a, 0x00, 0x01, 0x00, 0x00, 0, 0, 1, 0xb8, 0x00, 0x08, 0x00, 0x00,
            0, 0, 1, 0x00, 0x00, 0x0f, 0xff, 0xf8, 0, 0, 1, 0xb5, 0x8f, 0xff, 0xf3, 0x41, 0x80,
            0, 0, 1, 0x01, 0x12, 0x34, 0x56, 0, 0, 1, 0xb7);

    static byte[] bytes(int... values) {
        byte result[] = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps only the low 8 bits, so values such as 0xe0 can be written as plain
            // ints and end up stored as negative bytes.
            result[i] = (byte)values[i];
        }
        return result;
    }

    /**
     * Joins two streams back to back, so a video and an audio PES can be parsed as one file.
     */
    static byte[] concat(byte[] a, byte[] b) {
        byte result[] = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
//-----------------------------------------------------------------------------
    static class Recorder implements MPEG2PacketStreamListener {
        /**
         * Holds the packet objects themselves, so tests can call info(), getPTS() or writePacket()
         * on them after parsing.
         */
        List<MPEG2PacketInterface> packets = new ArrayList<MPEG2PacketInterface>();
        List<String> seen = new ArrayList<String>();
        boolean goOn = true;

        public boolean onPacketReceive(MPEG2PacketInterface packet, long filePos, MPEG2Addable accumulatePacket) {
            packets.add(packet);
            // Each entry is the hex position and the name of a packet, so a whole run can be
            // compared as one list string.
            seen.add(Long.toHexString(filePos) + " " + packet.name());
            // Returning false asks the parser to stop; the assertion in parse expects the parser's
            // result to match this flag.
            return goOn;
        }
    }

    /**
     * Uses a fresh parser and Recorder for each call and a 4096-byte scratch buffer whose length
     * is also passed as the limit; the accumulator is null.
     */
    static Recorder parse(byte[] stream, boolean pes, boolean goOn) throws Exception {
        Recorder recorder = new Recorder();
        recorder.goOn = goOn;
        byte buffer[] = new byte[4096];
        BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(stream));
        MPEG2Parser parser = new MPEG2Parser();
        boolean result = pes ? parser.parsePEStream(in, buffer.length, recorder, null, buffer)
                : parser.parsePStream(in, buffer.length, recorder, null, buffer);
        // The parser's boolean result must echo the listener: true when it ran to the end, false
        // when the listener stopped it.
        assertEquals(goOn, result);
        return recorder;
    }

    static Recorder parse(byte[] stream, boolean pes) throws Exception {
        return parse(stream, pes, true);
    }
//-----------------------------------------------------------------------------
    static String runMain(String... args) {
        // Swaps System.out for a buffer and restores it in finally, so a thrown exception cannot
        // leave later tests writing into the buffer.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            MPEG2Parser.main(args);
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    @Test
    public void mainListsThePESPacketsOfAFile() throws Exception {
        File file = File.createTempFile("two", ".mpg");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write(concat(VIDEO_PES, AUDIO_PES));
        out.close();
        // The carriage returns are removed so the expected text holds with either line separator.
        assertEquals("Position: 0 MPEG2PESPacket(V)e0 DTS\nPosition: 23 MPEG2PESPacket(A)c0\n",
                runMain(file.getPath()).replace("\r", ""));
        // With no arguments main prints a usage line; trim drops whatever line ending follows it.
        assertEquals("Usage: MPEG2Parser file\n", runMain().trim() + "\n");
        // A file that does not exist produces no standard output at all.
        assertEquals("", runMain(file.getPath() + ".missing"));
    }
//-----------------------------------------------------------------------------
    @Test
    public void parsePStreamHandsOnAVideoStreamInOrder() throws Exception {
        assertEquals("[0 MPEG2 SequenceHeader, 8 SequenceExtension, e MPEG2GroupHeader, 12 MPEG2PictureHeader,"
                + " 16 PictureCodingExtension, 1b MPEG2PictureSlice1, 1e MPEG2SequenceEndCode]",
                parse(VIDEO_ES, false).seen.toString());
        // With the listener returning false, parsing stops after the first packet, the sequence
        // header.
        assertEquals("[0 MPEG2 SequenceHeader]", parse(VIDEO_ES, false, false).seen.toString());
    }

    /**
     * The timeout stops the test if the scan after a slice never reaches the end of the stream.
     */
    @Test(timeout = 5000)
    public void parsePStreamScansOnAfterASliceUntilTheStreamEnds() throws Exception {
        byte stream[] = bytes(0, 0, 1, 0x01, 0xaa, 0xbb, 0, 0, 1, 0xe0, 0, 3, 0x11, 0x22, 0x33,
                0, 0, 1, 0x02, 0xcc, 0xdd, 0, 0, 1, 0xbe, 0, 2, 0xff, 0xff,
                0, 0, 1, 0xb8, 0x00, 0x08, 0x00, 0x00, 0, 0, 1, 0xb9);
        // The e0 and be packets between the slices do not appear in the expected list; only the
        // slices, the group header and the end code are reported.
        assertEquals("[0 MPEG2PictureSlice1, 2 MPEG2PictureSlice2, 4 MPEG2GroupHeader, 8 MPEG2EndCode]",
                parse(stream, false).seen.toString());
        // the stream ends right after the marker that closes the slice
        assertEquals("[0 MPEG2PictureSlice1]", parse(bytes(0, 0, 1, 0x01, 0xaa, 0, 0, 1), false).seen.toString());
    }

    @Test
    public void parseEncapsulatedDataHandsOnTheStreamInAPESPacket() throws Exception {
        Recorder recorder = new Recorder();
        // The first PES packet replays its payload into a second Recorder; the positions it
        // reports, 0 and 8, are small offsets rather than positions in the outer stream.
        assertTrue(parse(VIDEO_PES, true).packets.get(0).parseEncapsulatedData(recorder, null));
        assertEquals("[0 MPEG2 SequenceHeader, 8 MPEG2PictureHeader]", recorder.seen.toString());
    }
//-----------------------------------------------------------------------------
    @Test
    public void infoDescribesPESPacketsAndPictureHeaders() throws Exception {
        List<MPEG2PacketInterface> pes = parse(concat(VIDEO_PES, AUDIO_PES), true).packets;
        String video = pes.get(0).info();
        assertTrue(video, video.startsWith("MPEG2PESPacket:Video: Size:23\n"));
        // The PES header length byte, 0x0a, is printed in hex straight after the label, so 10
        // shows as "a".
        assertTrue(video, video.contains("\nPES Header lengtha\n"));
        // Worked example: 4500000000 is 0x10c388d00, and 4500000000 / 90 = 50000000 ms, which
        // gives 13 h, 53 min and 20 s; the DTS, 4499996400, gives 49999960 ms, which is
        // 13:53:19.960.
        assertTrue(video, video.contains("PTS: 10c388d00 13:53:20.000 PTS-Flags: 11 DTS: 10c387ef0 13:53:19.960 DTS-Flags: 1\n"));
        // 48600 is 0xbdd8, and 48600 / 90 = 540 ms.
        assertTrue(pes.get(1).info(), pes.get(1).info().contains("PTS: bdd8 0:00:00.540 "));

        byte pictures[] = bytes(0, 0, 1, 0, 0x00, 0x0f, 0xff, 0xf8, 0, 0, 1, 0, 0x00, 0x10, 0xff, 0xf8, 0x80,
                0, 0, 1, 0, 0x00, 0x18, 0xff, 0xf8, 0x80);
        List<String> infos = new ArrayList<String>();
        for (MPEG2PacketInterface packet : parse(pictures, false).packets) {
            infos.add(packet.info());
        }
        assertEquals("[MPEG2PictureHeader I-Frame, MPEG2PictureHeader P-Frame, MPEG2PictureHeader B-Frame]", infos.toString());
    }

    @Test
    public void infoReadsTheSequenceHeaderFieldsAndThePESHeaderLength() throws Exception {
        byte headers[] = bytes(0, 0, 1, 0xb3, 0x2d, 0x02, 0x40, 0x13, 0x0c, 0x35, 0x23, 0x80,
                0, 0, 1, 0xb3, 0x78, 0x04, 0x38, 0x34, 0x13, 0x88, 0x27, 0xa8,
                0, 0, 1, 0xb3, 0x16, 0x80, 0xf0, 0x13, 0x02, 0x71, 0x20, 0xf8);
        List<MPEG2PacketInterface> packets = parse(headers, false).packets;
        assertEquals("MPEG2 SequenceHeader:\nResolution: 720x576 AspectRatio: 1:1 Frame rate: 25\n"
                + "Bitrate: 5000000Bits/s VBV-Buffer-Size: 112\n", packets.get(0).info());
        assertTrue(packets.get(1).info().contains("Resolution: 1920x1080 AspectRatio: 9:16 Frame rate: 29,97\n"
                + "Bitrate: 8000000Bits/s VBV-Buffer-Size: 245\n"));
        assertTrue(packets.get(2).info().contains("Resolution: 360x240 AspectRatio: 1:1 Frame rate: 25\n"
                + "Bitrate: 1000000Bits/s VBV-Buffer-Size: 31\n"));

        byte pes[] = bytes(0, 0, 1, 0xe0, 0, 0x11, 0x80, 0xc1, 0x0e, 0x31, 0x00, 0x03, 0x7b, 0xb1,
                0x11, 0x00, 0x03, 0x5f, 0x91, 0x10, 0x60, 0xe5, 0xff);
        String info = parse(pes, true).packets.get(0).info();
        // Here the header length byte is 0x0e, so "e" is expected.
        assertTrue(info, info.contains("\nPES Header lengthe\n"));
    }

    @Test
    public void timeStampsAndHeaderSizeOfAPESPacket() throws Exception {
        MPEG2PESPacket video = (MPEG2PESPacket)parse(VIDEO_PES, true).packets.get(0);
        assertEquals(4500000000L, video.getPTS());
        assertEquals(4499996400L, video.getDTS());
        // 3 header bytes, 10 bytes of PTS and DTS, 2 stuffing bytes
        assertEquals(15, video.sizePacketHeader());
    }
//-----------------------------------------------------------------------------
    @Test
    public void writtenPacketsParseBackTheSame() throws Exception {
        // Runs once on the elementary stream with parsePStream and once on the two PES packets
        // with parsePEStream.
        for (boolean pes : new boolean[] { false, true }) {
            List<MPEG2PacketInterface> packets = parse(pes ? concat(VIDEO_PES, AUDIO_PES) : VIDEO_ES, pes).packets;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (MPEG2PacketInterface packet : packets) {
                // writePacket puts back the 0,0,1 marker and the type byte, plus two length bytes
                // for meta stream packets, ahead of the stored data.
                packet.writePacket(out);
            }
            List<MPEG2PacketInterface> again = parse(out.toByteArray(), pes).packets;
            assertEquals(packets.size(), again.size());
            for (int i = 0; i < packets.size(); i++) {
                assertEquals(packets.get(i).name(), again.get(i).name());
                assertEquals(packets.get(i).size(), again.get(i).size());
                // Matching names, sizes and payload bytes show that the written stream parses back
                // into the same packets.
                assertArrayEquals(packets.get(i).getData(), again.get(i).getData());
            }
        }
    }
//-----------------------------------------------------------------------------
    @Test
    public void startCodeScanners() throws Exception {
        MPEG2Parser parser = new MPEG2Parser();
        ByteArrayInputStream in = new ByteArrayInputStream(bytes(0, 0, 0, 1, 0xb3));
        // A marker that follows an extra zero byte is still found; the scanner returns 1 and
        // leaves the stream on the id byte, as the next read shows.
        assertEquals(1, parser.scanForMPEGHeader(in, 4096));
        assertEquals(0xb3, in.read());
        // With no marker within the 4-byte limit, the scanner gives up and returns the count it
        // read, negated: -4.
        assertEquals(-4, parser.scanForMPEGHeader(new ByteArrayInputStream(bytes(0x11, 0x22, 0x33, 0x44, 0x55)), 4));

        byte buffer[] = new byte[16];
        in = new ByteArrayInputStream(bytes(0x12, 0x34, 0, 0, 1, 0xb3));
        // The two bytes ahead of the marker are copied into the buffer and counted; the marker
        // itself is consumed, but the id byte that follows is left in the stream.
        assertEquals(2, parser.readUptoMPEGHeader(in, buffer.length, buffer));
        assertEquals(0x34, buffer[1]);
        assertEquals(0xb3, in.read());
    }
//-----------------------------------------------------------------------------
}
