/**
 * Picture slices are the elements of each single picture
 */
public class MPEG2PictureSlice extends MPEG2Packet implements MPEG2PacketInterface
{
  /**
   * name of this slice including its slice id
   */
  public String name()
  {
    // Masking keeps the low 8 bits, so slice id 0xaf prints as "af".
    return "MPEG2PictureSlice"+Integer.toHexString(0xFF&type);
  }
}
