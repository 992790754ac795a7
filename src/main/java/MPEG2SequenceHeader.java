import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

/**
 * Sequence Header as in ISO/IEC13818-2
 * we will print resolution here and a few other basic informations
 * MPEG2  Sequence_Header_code 32 bslbf
 * ! How to deal with 00 00 01 directly in a bitstream? sequence header code should be used for random access
 */
public class MPEG2SequenceHeader extends MPEG2Packet implements MPEG2PacketInterface
{
  /**
   * read in Sequence Header
   */
  public void readPacket(InputStream pbuf, MPEG2Parser theParser) throws IOException
  {
    byte header[] = new byte[8];
    byte qmatrix[] = new byte[64];
    int qcount=0;

    type = MPEG2Parser.MPEG2SequenceHeader;
    readFully(pbuf,header,0,8);
    size=8;
    // Bit 1 flags a 64-byte intra matrix. Bit 0 flags a non-intra matrix.
    byte matrixflags = (byte)(header[7]&0x03);

    if((matrixflags&0x02)>0)
    {
      readFully(pbuf,qmatrix,0,64);
      size+=64;
      // for the matrixflags find if there are more matrixes
      matrixflags|=qmatrix[63]&0x01;
    }

    // if matrixflags shows that the non_intra matrix exists reserve its size here
    if((matrixflags&0x01)>0)
    {
      // Size is completed before data is allocated: 8, 72 or 136 bytes.
      size+=64;
    }

    // allocate enough size
    data = new byte[size];
    System.arraycopy(header,0,data,0,8);
    qcount=8;

    if((matrixflags&0x02)>0)
    {
      // The intra matrix is held in qmatrix because data can only be allocated once the non-intra
      // flag is known.
      System.arraycopy(qmatrix,0,data,qcount,64);
      qcount+=64;
    }

    // if scanning found that there is a non_intra matrix read it in here
    if((matrixflags&0x01)>0)
    {
      // qcount is 8 or 72, so the non-intra matrix follows whatever was stored before it.
      readFully(pbuf,data,qcount,64);
    }
  }

  /**
   * ID of this packet
   */
  public String name()
  {
    return "MPEG2 SequenceHeader";
  }

  /**
   * lookup the values for this stream header
   */
  public String info()
  {
    // which values are allowed
    String itus_aspect[] = { "inv!","1:1","3:4","9:16","1:2,21" };
    // Indexed by the 4-bit code. Codes beyond the table fall back to entry 0, "inv!".
    String itus_frames[] = { "inv!","23,976","24","25","29,97","30","50","59,94","60" };

    // collect the output
    StringWriter retval = new StringWriter();
    retval.write("MPEG2 SequenceHeader:\n");

    // resolution
    int horizontalsize = ((data[0]&0xff)<<4)+((data[1]&0xf0)>>4);
    int verticalsize = ((data[1]&0xf)<<8)+(data[2]&0xff);
    retval.write("Resolution: "+horizontalsize+"x"+verticalsize+" ");

    // aspectratio
    int curval = (data[3]&0xf0)>>>4;
    if(curval>=itus_aspect.length)
    {
      curval=0;
    }
    retval.write("AspectRatio: "+itus_aspect[curval]+" ");

    // framerate
    curval=data[3]&0x0f;
    if(curval>=itus_frames.length)
    {
      curval=0;
    }
    retval.write("Frame rate: "+itus_frames[curval]+"\n");

    // Bitrate
    int bitrate = (((data[4]&0xff)<<10)|((data[5]&0xff)<<2)|((data[6]&0xc0)>>6));
    // The bit rate field counts units of 400 bit/s.
    retval.write("Bitrate: "+(bitrate*400)+"Bits/s ");

    // vbv buffer size
    int vbvbuffer = ((data[6]&0x1f)<<5)+((data[7]&0xf8)>>3);
    retval.write("VBV-Buffer-Size: "+vbvbuffer+"\n");
    
    return retval.toString();
  }

}
