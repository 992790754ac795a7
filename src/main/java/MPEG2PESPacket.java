/*
 * Holds the body of one PES packet, read as a two-byte big-endian length followed by that many
 * bytes, so data[0] is the first byte after the length field. The type field is treated as a
 * stream id: top three bits 111 mean video, 110 audio, and the metastream test accepts either. The
 * flag byte at data[1] and the optional fields after it drive the timestamp getters, the dump in
 * info() and the payload offset from sizePacketHeader.
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

/**
 * Packetized Elementary Stream (PES) packet. Usually only the header
 * with some attributes is decoded. See info().
 */
public class MPEG2PESPacket extends MPEG2Packet implements MPEG2PacketInterface {
//-----------------------------------------------------------------------------
    public boolean isMetaStreamPacket() {
        //Hacking if to detect current PES as a packet which may contain metastream
        return (0xE0 & type) == 0xE0 || (0xE0 & type) == 0xC0;
    }
//-----------------------------------------------------------------------------
    public boolean isVideoPacket() {
        //Hacking if to detect current PES as a stream video packet
        return (0xE0 & type) == 0xE0;
    }
//-----------------------------------------------------------------------------
    public boolean isAudioPacket() {
        //Hacking if to detect current PES as a stream audio packet
        return (0xE0 & type) == 0xC0;
    }
//-----------------------------------------------------------------------------
    public boolean hasPTS() {
        // Bit 7 of data[1] is the PTS flag. The null, size and length checks make a missing, empty
        // or one-byte body report false rather than index past its end.
        return (data != null && size > 1 && data.length > 1) && (0x80 & data[1]) > 0;
    }
//-----------------------------------------------------------------------------
    public boolean hasDTS() {
        return (data != null && size > 1 && data.length > 1) && (0x40 & data[1]) > 0;
    }
//-----------------------------------------------------------------------------
    public long getPTS() {
        // The five PTS bytes sit at data[3..7], after the two flag bytes and the header length
        // byte, so at least eight bytes are needed.
        if (data != null && data.length > 7 && (0x80 & data[1]) > 0) {
            long pts; // MPEG length is 33 bits => 64 bits long integer
            // Drops the marker bits and joins the 33 bits as 3+8+7+8+7, and the long masks keep
            // each byte unsigned. For example, bytes 21 00 03 00 03 give 0x02<<14 | 0x02>>>1 =
            // 0x8001.
            pts = ((0x00000000EL & data[3]) << 29) | ((0x0000000FFL & data[4]) << 22) | ((0x0000000FEL & data[5]) << 14) |((0x0000000FFL & data[6]) << 7) | ((0x0000000FEL & data[7]) >>> 1);
            return 0x1FFFFFFFFL & pts;
        }
        // A genuine timestamp of zero returns the same value, so callers that must tell the two
        // apart should also check hasPTS.
        return 0L;//Zero means that there is no PTS
    }
//-----------------------------------------------------------------------------
    public long getDTS() {
        // The DTS is read from data[8..12], the five bytes directly after a PTS, with the same bit
        // layout, so at least thirteen bytes are needed.
        if (data != null && data.length > 12 && (0x40 & data[1]) > 0) {
            long dts;
            dts = ((0x00000000EL & data[8]) << 29) | ((0x0000000FFL & data[9]) << 22) | ((0x0000000FEL & data[10]) << 14) |((0x0000000FFL & data[11]) << 7) | ((0x0000000FEL & data[12]) >>> 1);
            return 0x1FFFFFFFFL & dts;
        }
        return 0L;//Zero means that there is no DTS
    }
//-----------------------------------------------------------------------------
    public void readPacket(InputStream in, MPEG2Parser parser) throws IOException {
        byte pack_size[] = new byte[2];
        // The length prefix is big-endian and unsigned, so bytes 01 2C give 300 and a body holds 0
        // to 65535 bytes. A length of zero leaves data as an empty array.
        readFully(in, pack_size, 0, 2);
        //Get the size and read the whole packet
        size = ((0xFF & pack_size[0]) << 8) + (0xFF & pack_size[1]);
        data = new byte[size];
        readFully(in, data, 0, size);
    }
//-----------------------------------------------------------------------------
    public String name() {
        // Video and audio packets get a tag plus the unpadded lowercase hex type, so type 0xE0
        // yields MPEG2PESPacket(V)e0. Any other type keeps the bare name.
        String type_str = "MPEG2PESPacket";
        if ((type & 0xE0) == 0xE0) {
            type_str = type_str + ("(V)") + Integer.toHexString(0xFF & type);
        } else if ((type & 0xC0) == 0xC0) {
            type_str = type_str + ("(A)") + Integer.toHexString(0xFF & type);
        }
        // Only the DTS flag is appended, so a packet with a PTS alone gets no timestamp suffix.
        if (size > 1 && data != null && data.length > 1 && (0x40 & data[1]) > 0) {
            type_str = type_str + (" DTS");
        }
        return type_str;
    }
//-----------------------------------------------------------------------------
    public String info() {
        // Decodes the optional header in the order its flag bits list the fields. It expects data
        // to hold at least three bytes and every field the flags announce.
        StringWriter out = new StringWriter();
        out.write("MPEG2PESPacket:");
        if ((type & 0xE0) == 0xE0) {
            out.write("Video:");
        } else if ((type & 0xC0) == 0xC0) {
            out.write("Audio:");
        }
        out.write(" Size:" + Long.toHexString(size) + "\n");
        out.write("Flags(1):" + Integer.toBinaryString(0xFF & data[0]) + "\n");
        int dat = 0xFF & data[1];
        out.write("Flags(2):" + Integer.toBinaryString(dat));
        if ((0x80 & dat) > 0) {
            out.write(" PTS");
        }
        if ((0x40 & dat) > 0) {
            out.write(" DTS");
        }
        if ((0x20 & dat) > 0) {
            out.write(" ESCR");
        }
        if ((0x10 & dat) > 0) {
            out.write(" ES-rate");
        }
        if ((0x08 & dat) > 0) {
            out.write(" DSM trick mode");
        }
        if ((0x04 & dat) > 0) {
            out.write(" add (c) info");
        }
        if ((0x02 & dat) > 0) {
            out.write(" CRC");
        }
        if ((0x01 & dat) > 0) {
            out.write(" Extension");
        }
        // data[2] is the count of optional header bytes. Fields start at offset 3, after the two
        // flag bytes and this length byte.
        out.write("\nPES Header length" +  Integer.toHexString(0xFF & data[2]) + "\n");
        long dat1;
        int idx = 3;
        if ((0x80 & dat) > 0) { // pts
            dat1 = ((0x00000000EL & data[idx]) << 29) | ((0x0000000FFL & data[idx + 1]) << 22) | ((0x0000000FEL & data[idx + 2]) << 14) |((0x0000000FFL & data[idx + 3]) << 7) | ((0x0000000FEL & data[idx + 4]) >>> 1);
            int flags = (0x000000F0 & data[idx]) >>> 4;
            out.write("PTS: " + Long.toHexString(dat1)  + " "  + MpegTimeStampToString(dat1) + " PTS-Flags: " + Integer.toBinaryString(flags));
            // Each present field moves idx by its width, and a skipped advance would shift every
            // later field. A DTS, when present, starts right after the PTS.
            idx = idx + 5;
        }
        if ((0x40 & dat) > 0) { // dts
            dat1 = ((0x00000000EL & data[idx]) << 29) | ((0x0000000FFL & data[idx + 1]) << 22) | ((0x0000000FEL & data[idx + 2]) << 14) |((0x0000000FFL & data[idx + 3]) << 7) | ((0x0000000FEL & data[idx + 4]) >>> 1);
            int flags = (0x000000F0 & data[idx]) >>> 4;
            out.write(" DTS: " + Long.toHexString(dat1) + " " + MpegTimeStampToString(dat1)  + " DTS-Flags: " + Integer.toBinaryString(flags));
            idx = idx + 5;
        }
        if ((0x20 & dat) > 0) { // escr
            dat1 = (0xFFFFFFFFL & ((0x000000042L & data[idx]) << 26)) | ((0x000000003L & data[idx]) << 28) | ((0x0000000FFL & data[idx + 1]) << 20) | ((0x0000000F8L & data[idx + 2]) << 12) |((0x000000003L & data[idx + 2]) << 13) | ((0x0000000FFL & data[idx + 3]) << 5) | ((0x0000000F8L & data[idx + 4]) >> 3);
            out.write(" ESCR: " + Long.toHexString(dat1));
            idx = idx + 6;
        }
        out.write("\n");
        if ((0x10 & dat) > 0) { // rate
            // The ES rate is 22 bits with the marker bit dropped, in units of 50 bits per second.
            // For example, bytes 00 01 02 give 0x81 = 129, which prints as 6450 = 0x1932 b/s.
            dat1 = ((0x00000007F & data[idx]) << 15) | ((0x0000000FF & data[idx + 1]) << 7) | ((0x0000000FE & data[idx + 2]) >>> 1);
            out.write(" ES Rate: " + Long.toHexString(dat1 * 50) + "b/s");
            idx = idx + 3;
        }
        // DSM trick mode and additional copy info take one byte each and the CRC two. They are not
        // printed but still counted in idx.
        if ((0x08 & dat) > 0) { // dsm
            idx = idx + 1;
        }
        if ((0x04 & dat) > 0) { // copy
            idx = idx + 1;
        }
        if ((0x02 & dat) > 0) { // crc
            idx = idx + 2;
        }
        if ((0x01 & dat) > 0) { // ex
            // The extension flag byte selects further fields, walked below in fixed order: private
            // data (16 bytes), pack header, sequence counter, P-STD buffer, PES extension.
            int flags = 0xFF & data[idx];
            idx = idx + 1;
            out.write("\nFlags(3):" + Integer.toBinaryString(flags) + " ");
            if ((0x80 & flags) > 0) {
                out.write(" Priv.Data");
            }
            if ((0x40 & flags) > 0) {
                out.write(" Pack Header");
            }
            if ((0x20 & flags) > 0) {
                out.write(" Seq.Counter");
            }
            if ((0x10 & flags) > 0) {
                out.write(" P-STD Buffer");
            }
            if ((0x01 & flags) > 0) {
                out.write(" PES-Extension");
            }
            out.write("\n");
            if ((0x80 & flags) > 0) {
                idx = idx + 16; // priv data
            }
            if ((0x40 & flags) > 0) { // pack header
                // The pack header field is one length byte followed by that many bytes, hence len
                // + 1. The PES extension field further down uses the same layout.
                int len = 0xFF & data[idx];
                out.write("Pack length:" + Integer.toHexString(len));
                idx = idx + len + 1;
            }
            if ((0x20 & flags) > 0) { // seq counter
                int len = 0x7F & data[idx];
                out.write("Seq.Counter:" + Integer.toHexString(len));
                len = 0x7F & data[idx + 1];
                out.write("Stuffing length:" + Integer.toHexString(len));
                idx = idx + 2;
            }
            if ((0x10 & flags) > 0) { // p-std
                // The buffer size is a 13-bit value scaled by 128, or by 1024 when bit 5 is set.
                // For example, bytes 60 10 give 16 * 1024 = 16384, printed as 4000.
                int mult = 128;
                int len = 0xFF & data[idx];
                if ((len & 0x20) > 0) {
                    out.write("Scaled");
                    mult = 1024;
                }
                len = ((len & 0x1F) << 8) | (0xFF & data[idx + 1]);
                len = len * mult;
                out.write("P-STD Buff-Size:" + Integer.toHexString(len));
                idx = idx + 2;
            }
            if ((0x01 & flags) > 0) {
                int len = 0xFF & data[idx];
                out.write("Ext.Pack length:" + Integer.toHexString(len));
                idx = idx + len + 1;
            }
        }
        // idx now points just past the last field walked, counted from data[0]. Stuffing bytes are
        // not included.
        out.write("\nSize of headers:" + Integer.toHexString(idx));
        return out.toString();
    }
//-----------------------------------------------------------------------------
    public int sizePacketHeader() {
        // Returns the offset in data where the payload starts. It returns 0 when data is null,
        // size is 0, or fewer than three usable bytes exist.
        int extrabytes = 0;
        if (data != null && size != 0) {
            // Every read is bounded by the smaller of the declared size and the actual array.
            int end = Math.min(size, data.length);
            if (end < 3) {
                return extrabytes;
            }
            // Two flag bytes and the length byte are added to the announced header length, so
            // data[2] = 5 gives 8.
            extrabytes = (0xFF & data[2]) + 3;
            // Only video packets get trailing 0xFF bytes counted. With data[2] = 5 and bytes FF FF
            // 00 at offset 8 the result is 8 + 2 = 10. A zero byte there, or an offset at or past
            // end, skips the count.
            if (((type & 0xE0) == 0xE0) && extrabytes < end && data[extrabytes] != 0) {
                extrabytes += skipStuffingBytes(data, extrabytes, end);
            }
        }
        return extrabytes;
    }
//--------------------------------------------------------------------
    /** Skips stuffing bytes with value 255.
     * @param data     Array containing hex values
     * @param offset   Starting offset
     * @param end      Ending offset
     * @return Returns number of bytes skipped.
     */
    public int skipStuffingBytes(byte[] data, int offset, int end) {
        int count = offset;
        // The cast is needed because Java bytes are signed: 0xFF is stored as -1 and would never
        // equal the int 255.
        while (count < end && data[count] == (byte) 0xFF) {
            ++count;
        }
        return count - offset;
    }
    //--------------------------------------------------------------------
    /** Parses the packet data as an encapsulated program stream.
     * @param pl  MPEG2PacketStreamListener
     * @param packets addition of parsed packet data structures
     * @return result of the parser, true if parsing failed with an exception
     */
    public boolean parseEncapsulatedData(MPEG2PacketStreamListener pl, MPEG2Addable packets) {
        boolean ok = true;
        byte[] buffer = new byte[4096];
        MPEG2Parser parser = new MPEG2Parser();
        BufferedInputStream ex_stream = new BufferedInputStream(new ByteArrayInputStream(this.getData()));
        try {
            // The body is read through an in-memory stream over getData() with a 4096-byte scratch
            // buffer. The listener and the MPEG2Addable are passed on unchanged, and the result
            // comes straight from parsePStream.
            ok = parser.parsePStream(ex_stream, buffer.length, pl, packets, buffer);
        } catch(IOException iex) {
            // An IOException is printed to standard output and leaves ok at its initial true.
            System.out.println("Exception:" + iex);
        }
        return ok;
    }
//-----------------------------------------------------------------------------
}//ESPacket
