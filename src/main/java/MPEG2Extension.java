public class MPEG2Extension extends MPEG2Packet implements MPEG2PacketInterface {
//-----------------------------------------------------------------------------
    public int startCodeIdentifier() {
        // Extension start code identifier is the upper nibble of the first data byte
        return (0xFF & data[0]) >> 4;
    }
//-----------------------------------------------------------------------------
    public String name() {
        switch (startCodeIdentifier()) {
        case 0x01 :
            return "SequenceExtension";
        case 0x02 :
            return "SequenceDisplayExtension";
        case 0x03 :
            return "QuantMatrixExtension";
        case 0x04 :
            return "CopyrightExtension";
        case 0x05 :
            return "SequenceScalableExtension";
        case 0x07 :
            return "PictureDisplayExtension";
        case 0x08 :
            return "PictureCodingExtension";
        case 0x09 :
            return "PictureSpatialScalableExtension";
        case 0x0A :
            return "PictureTemporalScalableExtension";
        }
        return "Reserved extension code!";
    }
}
