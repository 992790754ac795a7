import java.io.IOException;
import java.io.InputStream;

public class MPEG2GroupHeader extends MPEG2Packet implements MPEG2PacketInterface {
//-----------------------------------------------------------------------------
    public void readPacket(InputStream in, MPEG2Parser parser) throws IOException {
        type = MPEG2Parser.MPEG2GroupHeader;
        // Group of Pictures packet consists of only 4 bytes preamble,
        // no length field. Just read the 4 bytes.
        data = new byte[4];
        readFully(in, data, 0, 4);
        size = 4;
    }
//-----------------------------------------------------------------------------
    public String name() {
        return "MPEG2GroupHeader";
    }
//-----------------------------------------------------------------------------
}//Group
