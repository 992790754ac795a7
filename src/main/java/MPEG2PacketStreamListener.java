/**
 * Callback given a packet, its file position and the MPEG2Addable to collect into, returning a
 * boolean.
 */
public interface MPEG2PacketStreamListener {
	public boolean onPacketReceive(MPEG2PacketInterface packet, long filePos, MPEG2Addable accumulatePacket);
//-----------------------------------------------------------------------------
}//interface
