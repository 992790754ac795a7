import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of all packets: the start code id, the payload after it and the
 * position in the stream. Subclasses read and describe their own payload.
 */
public abstract class MPEG2Packet implements MPEG2PacketInterface {
    protected int type;
    protected byte data[];
    protected int size;
    protected long filePos;
//-----------------------------------------------------------------------------
    public int type() {
        return type;
    }
//-----------------------------------------------------------------------------
    public void setType(int t) {
        type = t;
    }
//-----------------------------------------------------------------------------
    public int size() {
        return size;
    }
//-----------------------------------------------------------------------------
    public void setSize(int value) {
        size = value;
    }
//-----------------------------------------------------------------------------
    public byte[] getData() {
        return data;
    }
//-----------------------------------------------------------------------------
    public void setData(byte[] data) {
        this.data = data;
    }
//-----------------------------------------------------------------------------
    public long getFilePos() {
        return filePos;
    }
//-----------------------------------------------------------------------------
    public void setFilePos(long filePos) {
        this.filePos = filePos;
    }
//-----------------------------------------------------------------------------
    public String info() {
        return name();
    }
//-----------------------------------------------------------------------------
    public boolean isMetaStreamPacket() {
        return false;
    }
//-----------------------------------------------------------------------------
    public boolean isVideoPacket() {
        return false;
    }
//-----------------------------------------------------------------------------
    public boolean isAudioPacket() {
        return false;
    }
//-----------------------------------------------------------------------------
    public boolean hasPTS() {
        return false;
    }
//-----------------------------------------------------------------------------
    public long getPTS() {
        return 0L;//Zero means that there is no PTS
    }
//-----------------------------------------------------------------------------
    public int sizePacketHeader() {
        return 0;
    }
//-----------------------------------------------------------------------------
    public boolean isStructurePacket() {
        // picture header and the 0xb0..0xbf codes: sequence, extension, group, end codes, pack, system header
        int id = 0xFF & type;
        return id == MPEG2Parser.MPEG2PictureHeader || (id & 0xF0) == 0xB0;
    }
//-----------------------------------------------------------------------------
    public void readPacket(InputStream in, MPEG2Parser parser) throws IOException {
        // The payload runs up to the next marker; without one, it is what was read up to the end or the limit
        byte buffer[] = new byte[4096];
        size = (int)Math.abs(parser.readUptoMPEGHeader(in, buffer.length, buffer));
        data = new byte[size];
        System.arraycopy(buffer, 0, data, 0, size);
    }
//-----------------------------------------------------------------------------
    public void readPacketWithSize(InputStream in, int size) throws IOException {
        data = new byte[size];
        readFully(in, data, 0, size);
        this.size = size;
    }
//-----------------------------------------------------------------------------
    public void writePacket(OutputStream out) throws IOException {
        out.write(new byte[] { 0, 0, 1, (byte)type });
        if (isMetaStreamPacket()) {
            out.write(size >> 8);
            out.write(size);
        }
        if (size > 0) {
            out.write(data, 0, size);
        }
    }
//-----------------------------------------------------------------------------
    public boolean parseEncapsulatedData(MPEG2PacketStreamListener pl, MPEG2Addable packets) {
        // Only PES packets carry an encapsulated stream
        return true;
    }
//-----------------------------------------------------------------------------
    /** Formats a 90 kHz MPEG time stamp as h:mm:ss.mmm */
    public static String MpegTimeStampToString(long timeStamp) {
        long millis = timeStamp / 90;
        return String.format("%d:%02d:%02d.%03d", millis / 3600000, millis / 60000 % 60, millis / 1000 % 60, millis % 1000);
    }
//-----------------------------------------------------------------------------
    /** Reads len bytes, or up to the end of the stream, as one read may return fewer */
    public static int readFully(InputStream in, byte b[], int off, int len) throws IOException {
        int count = 0;
        int n;
        while (count < len && (n = in.read(b, off + count, len - count)) > 0) {
            count += n;
        }
        return count;
    }
//-----------------------------------------------------------------------------
}//Packet
