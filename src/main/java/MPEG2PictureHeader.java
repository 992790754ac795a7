import java.io.IOException;
import java.io.InputStream;

/**
 * extract the rest of the picture header for this frame
 * the picture_extension_header is following
 *
 */
public class MPEG2PictureHeader extends MPEG2Packet implements MPEG2PacketInterface
{
  /**
   * unique ID
   */
  public String name()
  {
    return "MPEG2PictureHeader";
  }
  
  /**
   * get the type of this picture I/P/B
   */
  public int getPictureType()
  {
    // Bits 5..3 of the second byte. Example: 0x10 gives (0x10 & 0x3f) >> 3 = 2, a P picture.
    return (data[1]&0x3f)>>3;
  }
  
  public String info()
  {
    String retval="MPEG2PictureHeader";
    
    if(size>2)
    {
      switch(getPictureType())
      {
        case 0x01:  retval+=" I-Frame";
                    break;
        case 0x02:  retval+=" P-Frame";
                    break;
        case 0x03:  retval+=" B-Frame";
                    break;
        default:        ;
      }
    }

    return retval;
  }
  
  /**
   * read in Picture Header 
   * attention: ISO/IEC13818-2 6.2.3 is very unclean with data ordering, read thoroughly!
   * the prediction_mode and picture reading must correspond!
   */
  public void readPacket(InputStream pbuf, MPEG2Parser theParser) throws IOException
  {
    byte header[] = new byte[2];

    int ftype;
    type = MPEG2Parser.MPEG2PictureHeader;
    int dlength = 4;

    // The first two bytes are read alone because the picture type in them decides the total
    // length.
    readFully(pbuf,header,0,2);
    ftype=(header[1]&0x3f)>>3;
    switch(ftype)
    {
      case 0x02:  //P-Picture has 1byte more
                  dlength=5;
                  break;
      case 0x03:  //B-Picture has 1byte more
                  dlength=5;
                  break;
    }

    // correct the given datalength
    data = new byte[dlength];
    data[0]=header[0];
    data[1]=header[1];
    // continue reading rest of header
    readFully(pbuf,data,2,dlength-2);
    size=dlength;
  }
}
