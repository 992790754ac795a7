import java.io.IOException;
import java.io.InputStream;

/**
 * Program Pack is the header used for programstreams this is followed by a systemheader
 * and a list of PES-packets
 */
public class MPEG2ProgramPack extends MPEG2Packet implements MPEG2PacketInterface
{
  /**
   * read in an interpret the ProgramPack here
   */
  public void readPacket(InputStream pbuf, MPEG2Parser theParser) throws IOException
  {
    byte header[] = new byte[18];

    type = MPEG2Parser.MPEG2ProgramPack;
    // The fixed part is 10 bytes after the start code.
    readFully(pbuf,header,0,10);

    // The stuffing length is 0..7. Example: header[9]=0xfa gives 2 stuffing bytes and size 12.
    int stuffsize=header[9]&0x07; // take the last 3 lowest bits and read in the given amount
    data = new byte[10+stuffsize];
    size=10+stuffsize;
    System.arraycopy(header,0,data,0,10);

    if(stuffsize>0)
    {
      readFully(pbuf,data,10,stuffsize);
    }
  }

  /**
   * unique ID
   */
  public String name()
  {
    return "MPEG2ProgramPack";
  }
}
