import java.io.IOException;
import java.io.InputStream;

/**
 * Header associated with a Video or Audio stream
 * This assumes only one video and one audio stream (think of muxing 1 can not know how many streams there will be)
 */
public class MPEG2ProgramStreamSystemHeader extends MPEG2Packet implements MPEG2PacketInterface
{
  /**
   * read in System Stream Header
   */
  public void readPacket(InputStream pbuf, MPEG2Parser theParser) throws IOException
  {
    type = MPEG2Parser.MPEG2ProgramStreamSystemHeader;

    // item 2 is the length of this header
    byte lengthbytes[] = new byte[2];
    readFully(pbuf,lengthbytes,0,2);

    // Big-endian 16-bit length of the bytes that follow, from 0 to 65535. Example: 00 0c gives 12,
    // and size becomes 14.
    int dlength = ((lengthbytes[0]&0xff)<<8)+(lengthbytes[1]&0xff);
    data = new byte[2+dlength];
    data[0]=lengthbytes[0];
    data[1]=lengthbytes[1];
    readFully(pbuf,data,2,dlength);
    // Size counts the two length bytes as well as the payload.
    size=2+dlength;
  }

  /**
   * unique ID of System Pack
   */
  public String name()
  {
    return "MPEG2ProgramStreamSystemHeader";
  }
}
