import java.io.IOException;
import java.io.InputStream;

/**
 * unique ProgramEnd code
 */
public class MPEG2ProgramEndCode extends MPEG2Packet implements MPEG2PacketInterface
{
  /**
   * read in this packet
   */
  public void readPacket(InputStream pbuf, MPEG2Parser theParser) throws IOException
  {
    type = MPEG2Parser.MPEG2ProgramEndCode;
    // The end code carries no payload after its start code, so the size is zero.
    size=0;
  }

  /**
   * name of this packet
   */
  public String name()
  {
    return "MPEG2EndCode";
  }
}
