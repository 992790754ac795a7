/*
 * Contract shared by the packet classes. It covers accessors for type, size, data and file
 * position, classification and timestamp queries, readable name and info text, stream reading and
 * writing, and nested parsing of a packet's body.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface MPEG2PacketInterface {
//-----------------------------------------------------------------------------
	public int type();
	public void setType(int t);
	public boolean isMetaStreamPacket();
	public boolean isStructurePacket();
	public boolean isVideoPacket();
	public boolean isAudioPacket();
	public boolean hasPTS();
	public int size();
	public void setSize(int value);
	public int sizePacketHeader();
	public long getFilePos();
	public byte[] getData();
	public void setData(byte[] data);
	public long getPTS();
	public String name();
	public String info();
	public void setFilePos(long filePos);
	public boolean parseEncapsulatedData(MPEG2PacketStreamListener pl, MPEG2Addable packets);
	/**
	 * In the shown classes, readPacket either reads a two-byte length first or a fixed four bytes,
	 * and sets size to match.
	 */
	public void readPacket(InputStream in, MPEG2Parser parser) throws IOException;
	public void readPacketWithSize(InputStream in, int size) throws IOException;
	public void writePacket(OutputStream out) throws IOException;
//-----------------------------------------------------------------------------
}//interface
