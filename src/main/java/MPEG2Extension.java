/**
 * Names an MPEG-2 extension packet from the four-bit identifier held in the upper nibble of its
 * first data byte. startCodeIdentifier masks that byte to unsigned before shifting right by four,
 * so a first byte of 0x81, negative as a Java byte, gives 8 rather than a negative number. name()
 * matches the result against the identifier constants of MPEG2Parser and falls back to a
 * reserved-code message for any value without a case. Both methods expect data to hold at least
 * one byte.
 */
public class MPEG2Extension extends MPEG2Packet implements MPEG2PacketInterface {
//-----------------------------------------------------------------------------
    public int startCodeIdentifier() {
        // Extension start code identifier is the upper nibble of the first data byte
        return (0xFF & data[0]) >> 4;
    }
//-----------------------------------------------------------------------------
    public String name() {
        switch (startCodeIdentifier()) {
        case MPEG2Parser.MPEG2ESequenceExtensionID :
            return "SequenceExtension";
        case MPEG2Parser.MPEG2ESequenceDisplayExtensionID :
            return "SequenceDisplayExtension";
        case MPEG2Parser.MPEG2EQuantMatrixExtensionID :
            return "QuantMatrixExtension";
        case MPEG2Parser.MPEG2ECopyrightExtensionID :
            return "CopyrightExtension";
        case MPEG2Parser.MPEG2ESequenceScalableExtensionID :
            return "SequenceScalableExtension";
        case MPEG2Parser.MPEG2EPictureDisplayExtensionID :
            return "PictureDisplayExtension";
        case MPEG2Parser.MPEG2EPictureCodingExtensionID :
            return "PictureCodingExtension";
        case MPEG2Parser.MPEG2EPictureSpatialScalableExtensionID :
            return "PictureSpatialScalableExtension";
        case MPEG2Parser.MPEG2EPictureTemporalScalableExtensionID :
            return "PictureTemporalScalableExtension";
        }
        return "Reserved extension code!";
    }
}
