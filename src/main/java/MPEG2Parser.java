import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/* this is a library to parse mpeg2 streams either Packet or ProgramStreams */

/**
 * class to parse a mpeg2 stream
 */
public class MPEG2Parser implements MPEG2PacketStreamListener
{
  // all constants for all stream and packet types

  // ProgramStream Packet Types
  public final static int MPEG2ProgramStreamSystemHeader = 0xbb;
  public final static int MPEG2ProgramPack = 0xba;
  public final static int MPEG2ProgramEndCode = 0xb9; // == end of stream

  // GroupHeader are used to seek in datastream (random access)
  public final static int MPEG2GroupHeader = 0xb8;
  public final static int MPEG2SequenceEndCode = 0xb7;
  // SequenceHeader can be followed by extended information
  public final static int MPEG2ExtensionHeader = 0xb5;
  public final static int MPEG2SequenceHeader = 0xb3;
  public final static int MPEG2UserData = 0xb2;
  public final static int MPEG2PictureHeader = 0x00;


  // ProgramStream extended Packet Types
  // These are the ids following an extension start code
  public final static int MPEG2ESequenceExtensionID = 0x01;
  public final static int MPEG2ESequenceDisplayExtensionID = 0x02;
  public final static int MPEG2EQuantMatrixExtensionID = 0x03;
  public final static int MPEG2ECopyrightExtensionID = 0x04;
  public final static int MPEG2ESequenceScalableExtensionID = 0x05;
  public final static int MPEG2EPictureDisplayExtensionID = 0x07;
  public final static int MPEG2EPictureCodingExtensionID = 0x08;
  public final static int MPEG2EPictureSpatialScalableExtensionID = 0x09;
  public final static int MPEG2EPictureTemporalScalableExtensionID = 0x0a;

  /**
   * this is called for each packet that was read
   */
  public boolean onPacketReceive(MPEG2PacketInterface packet, long globalPos, MPEG2Addable addable)
  {
    // Prints the packet's start offset in hex; returning true tells the parser to keep going.
    System.out.println("Position: "+Long.toHexString(globalPos)+" "+packet.name());
    return true;
  }

  public static void main(String args[])
  {
    // The parser is its own listener here, so every packet read is printed by onPacketReceive.
    MPEG2Parser mp2parser = new MPEG2Parser();
    // check input params and read in file packets
    switch(args.length)
    {
      // Runs only with exactly one argument; any other count prints the usage line.
      case 1: mp2parser.parsePESFile(args[0],mp2parser,null);
              break;
      default: 
              System.out.println("Usage: MPEG2Parser file\n");
    }
  }


  /**
   * parse by simple scanning through the filecontent and doing the job ourselves
  */
  void parsePESFile(String filename, MPEG2PacketStreamListener theListener, MPEG2Addable theAddable)
  {
    File curFile = new File(filename);
    byte buffer[] = new byte[4096];
    // check if fie exists
    try
    {
      // A missing file is skipped without any message.
      if(curFile.exists())
      {
        FileInputStream readStream = new FileInputStream(curFile);
        // buffer.length is both the read buffer size and the limit each start-code scan may
        // consume before giving up.
        BufferedInputStream bufStream = new BufferedInputStream(readStream,buffer.length);

        parsePEStream(bufStream,buffer.length,theListener,theAddable,buffer);

        bufStream.close();
      }
    }
    catch(IOException e)
    {
      System.out.println("Exception:"+e);
    }
  }

  /** 
   * read byte by byte and scan for 00 00 01 to init parser with this packet
   * this should be improved to read into buffer and modify buffer until mpeg2magic is found
  */
  public long scanForMPEGHeader(InputStream pbuf, int theMinimumSize) throws IOException
  {
    // Returns the number of bytes skipped before a 00 00 01 marker, with the marker itself
    // consumed, or minus the bytes read if no marker was found.
    int v=-1;
    long parsedBytes =0;
    boolean markerFound=false;
    int markerPtr=0;
    byte marker[] = new byte[3];

    while( (parsedBytes<theMinimumSize) && ((v=pbuf.read())>=0) )
    {
      marker[markerPtr]=(byte)v;
      markerPtr++;
      parsedBytes++;
      if(markerPtr==3) // scanned a full marker
      {
        if( (marker[0]==0) && (marker[1]==0) && (marker[2]==1) )
        {
          markerFound=true;
          break;
        }
        else
        {
          // Keeping the last two bytes lets overlapping runs match: 00 00 00 01 checks 00 00 00,
          // then 00 00 01.
          marker[0]=marker[1];
          marker[1]=marker[2];
          markerPtr=2;
        }
      }
    }
    if(!markerFound)
    {
      // Equals -theMinimumSize when the limit ran out, which callers use to keep scanning. An
      // empty stream returns 0, the same as a marker at offset 0.
      return -parsedBytes;
    }
    
    // Example: AA 00 00 01 reads 4 bytes and returns 1, the one byte skipped before the marker.
    return parsedBytes-3;
  }
  
  /** 
   * read byte by byte into buffer until 00 00 01 is found
   * @return the number of bytes before the marker or the negative number of bytes read
  */
  public long readUptoMPEGHeader(InputStream pbuf, int theMaxSize, byte buffer[]) throws IOException
  {
    int v=-1;
    long parsedBytes =0;

    // The buffer.length bound keeps the index inside buffer even when theMaxSize is larger.
    while( (parsedBytes<theMaxSize) && (parsedBytes<buffer.length) && ((v=pbuf.read())>=0) )
    {
      buffer[(int)parsedBytes]=(byte)v;
      parsedBytes++;

      // A marker only counts after at least one payload byte. The marker is consumed, so the next
      // read returns the start code id.
      if( (parsedBytes>3) && (buffer[(int)parsedBytes-3]==0) && (buffer[(int)parsedBytes-2]==0) && (buffer[(int)parsedBytes-1]==1) )
      {
        // Example: 12 34 00 00 01 fills 5 bytes and returns 2, the payload length.
        return parsedBytes-3;
      }
    }

    // Negative means EOF, theMaxSize or the buffer end was reached without a marker. Bytes read so
    // far are in buffer.
    return -parsedBytes;
  }

  /**
   * scan stream until a startcode is found and return the id of this startcode
   * @param pbuf the stream to scan in
   * @param theMaxSize return when pbuf has already scanned this maximum amount of bytes
   * @return the id of the next startcode or the negative number of scanned bytes
   */
  public long scanForNextStartCode(InputStream pbuf, int theMaxSize) throws IOException
  {
    // Returns the id byte (0..255), -1 if the stream ends right after the marker, or the negative
    // count from the scan.
    long returnstate = scanForMPEGHeader(pbuf,theMaxSize);
    if(returnstate>=0)
    {
      return pbuf.read();
    }
    return returnstate;
  }
  
  /**
   * scan for the first 3 byte of the DWORD header 00 00 01
   * used as a mpg file reader
   * the 4th byte decides whether an audio or video PES packet is read
  */
  public boolean parsePEStream(InputStream pbuf, int theMinimumSize, MPEG2PacketStreamListener theListener, MPEG2Addable theAddable, byte buffer[]) throws IOException
  {
    // Sums only the sizes of delivered packets. Bytes skipped while scanning and the start codes
    // are not counted.
    long parsedBytes =0;
    long headerState=-1;
    boolean continueWithSequence=true;
    boolean retval = true;

    // Continues while an id was found or a full theMinimumSize window held no marker. It stops at
    // EOF.
    do
    {
      if(continueWithSequence)
      {
        headerState = scanForNextStartCode(pbuf, theMinimumSize);
        if(headerState>=0)
        {
          // The mask selects the 0xc0..0xdf and 0xe0..0xef ids. Example: 0xe1 & 0xe0 = 0xe0, a
          // video stream.
          switch((int)headerState & 0x000000e0)
          {
            case 0xe0: // some kind of Video stream
            case 0xc0: // some kind of Audio stream
                        MPEG2PacketInterface curPacket = new MPEG2PESPacket();
                        curPacket.setFilePos(parsedBytes);
                        curPacket.setType((int)headerState);
                        // The packet reads its own payload and receives this parser, not
                        // theListener.
                        curPacket.readPacket(pbuf,this);
                        continueWithSequence = true;

                        if(theListener!=null)
                        {
                          // globalPos is the running total before this packet is added.
                          retval = theListener.onPacketReceive(curPacket,parsedBytes,theAddable);
                        }
                        parsedBytes+=curPacket.size();
                        break;

            default: System.out.print("Undecoded packet:"+Integer.toHexString((int)headerState));
          }
        }
      } // if continueWithSequence
      // The listener returning false stops parsing right away.
      if(!retval)
      {
        return retval;
      }
    }while( (headerState>=0) || (headerState==-theMinimumSize) );
    
    return true;
  }
  
  /**
   * parse a (program)stream
   * first reads 3h Bytes of Sync and then reads the headerId
  */
  public boolean parsePStream(InputStream pbuf, int theMinimumSize, MPEG2PacketStreamListener theListener, MPEG2Addable theAddable, byte buffer[]) throws IOException
  {
    // Same offset rule as parsePEStream: only sizes of handed-out packets are summed.
    long parsedBytes =0;
    long headerState=-1;
    int curheaderState =-1;
    int nextheaderState =-1;
    boolean continueWithSequence=true;
    boolean retval = true;
    MPEG2PacketInterface curPacket = null;

    do
    {
      // When false, curheaderState already holds the id read right after a payload, so no new scan
      // is done.
      if(continueWithSequence)
      {
        headerState = scanForNextStartCode(pbuf, theMinimumSize);
        if(headerState>=0)
        {
          curheaderState = (int)headerState;
        }
        else
        {
          // A failed scan maps to -1, which the switch ignores. The loop condition then decides
          // whether to rescan.
          curheaderState = -1;
        }
      }
      // check type and parse packet with correct class
      // be aware that there are enough bytes in buffer
      switch(curheaderState)
      {
        // The picture header is read first, then any 0xb5 extensions that follow it.
        case MPEG2PictureHeader: // read in picture header and its extension
                    curPacket = new MPEG2PictureHeader();
                    curPacket.setFilePos(parsedBytes);
                    curPacket.readPacket(pbuf,this);
                    if(theListener!=null)
                    {
                      retval = theListener.onPacketReceive(curPacket,parsedBytes,theAddable);
                    }
                    parsedBytes+=curPacket.size();
                    // An extension can be appended to the Picture Header
                    // So scan here directly for another extension
                    headerState = scanForNextStartCode(pbuf,theMinimumSize);
                    // Assigning headerState here means the loop condition sees the result of this
                    // scan, not the earlier one.
                    if(headerState>=0)
                    {
                      nextheaderState = (int)headerState;
                    }
                    else
                    {
                      nextheaderState = -1;
                    }
                    while( (nextheaderState==MPEG2ExtensionHeader) && (retval) )
                    {
                      curPacket = new MPEG2Extension();
                      curPacket.setType((byte)nextheaderState);
                      curPacket.setFilePos(parsedBytes);
                      // The payload runs up to the next marker. It is copied out because buffer is
                      // reused by the next read.
                      int extsize = (int)readUptoMPEGHeader(pbuf,theMinimumSize,buffer);
                      if(extsize>=0)
                      {
                        byte extdata[]=new byte[extsize];
                        System.arraycopy(buffer,0,extdata,0,extsize);
                        curPacket.setData(extdata);
                        curPacket.setSize(extsize);
                        if(theListener!=null)
                        {
                          retval = retval && theListener.onPacketReceive(curPacket,parsedBytes,theAddable);
                        }
                        parsedBytes+=extsize;
                        // The marker was already consumed, so this byte is the following start
                        // code id.
                        nextheaderState = pbuf.read();
                      }
                      else
                      {
                        System.out.print("Picture Extension header with wrong size:"+Long.toHexString(parsedBytes));
                      }
                    }
                    // This is the rest of then extended picture header
                    continueWithSequence=false;
                    // The pending id goes to the next switch pass without scanning, because
                    // continueWithSequence is false.
                    curheaderState=nextheaderState;
                    break;
                    
        case MPEG2SequenceHeader: // read in sequence header and its extension
                    curPacket = new MPEG2SequenceHeader();
                    curPacket.setFilePos(parsedBytes);
                    curPacket.readPacket(pbuf,this);
                    if(theListener!=null)
                    {
                      retval = theListener.onPacketReceive(curPacket,parsedBytes,theAddable);
                    }
                    parsedBytes+=curPacket.size();
                    // An extension can be appended to the Sequence Header
                    // So scan here directly for another extension
                    headerState = scanForNextStartCode(pbuf,theMinimumSize);
                    if(headerState>=0)
                    {
                      nextheaderState = (int)headerState;
                    }
                    else
                    {
                      nextheaderState = -1;
                    }
                    while( (nextheaderState==MPEG2ExtensionHeader) && (retval) )
                    {
                      curPacket = new MPEG2Extension();
                      curPacket.setFilePos(parsedBytes);
                      curPacket.setType((byte)nextheaderState);
                      int extsize = (int)readUptoMPEGHeader(pbuf,theMinimumSize,buffer);
                      if(extsize>=0)
                      {
                        byte extdata[]=new byte[extsize];
                        System.arraycopy(buffer,0,extdata,0,extsize);
                        curPacket.setData(extdata);
                        curPacket.setSize(extsize);
                        if(theListener!=null)
                        {
                          retval = retval && theListener.onPacketReceive(curPacket,parsedBytes,theAddable);
                        }
                        parsedBytes+=extsize;
                        nextheaderState = pbuf.read();
                      }
                      else
                      {
                        
                        System.out.print("Sequence extension header with wrong size:"+Long.toHexString(parsedBytes));
                      }
                    }
                    // This is the rest of then extended sequence header
                    continueWithSequence=false;
                    curheaderState=nextheaderState;
                    break;

        // A standalone extension, with the payload up to the next marker.
        case MPEG2ExtensionHeader: // read in extension header
                    curPacket = new MPEG2Extension();
                    curPacket.setType((byte)curheaderState);
                    curPacket.setFilePos(parsedBytes);
                    // The shared buffer caps an extension at buffer.length bytes, or at
                    // theMinimumSize if that is smaller.
                    int extsize = (int)readUptoMPEGHeader(pbuf,theMinimumSize,buffer);
                    if(extsize>=0)
                    {
                      byte extdata[]=new byte[extsize];
                      System.arraycopy(buffer,0,extdata,0,extsize);
                      curPacket.setData(extdata);
                      curPacket.setSize(extsize);
                      if(theListener!=null)
                      {
                        retval = retval && theListener.onPacketReceive(curPacket,parsedBytes,theAddable);
                      }
                      parsedBytes+=extsize;
                      // The marker was already consumed, so this byte is the following start code
                      // id.
                      nextheaderState = pbuf.read();
                    }
                    else
                    {
                      System.out.print("Extension header with wrong size:"+Long.toHexString(parsedBytes));
                      nextheaderState = -1;
                    }
                    continueWithSequence=false;
                    curheaderState=nextheaderState;
                    break;
                        
        // These fixed headers read their own payload, and the next id is found by a fresh scan.
        case MPEG2GroupHeader:     curPacket = new MPEG2GroupHeader();
                    curPacket.setFilePos(parsedBytes);
                    curPacket.readPacket(pbuf,this);
                    continueWithSequence=true;
                    if(theListener!=null)
                    {
                      retval = theListener.onPacketReceive(curPacket,parsedBytes,theAddable);
                    }
                    parsedBytes+=curPacket.size();
                    break;
                    
        case MPEG2SequenceEndCode: curPacket = new MPEG2SequenceEndCode();
                    curPacket.setFilePos(parsedBytes);
                    curPacket.readPacket(pbuf,this);
                    continueWithSequence=true;
                    if(theListener!=null)
                    {
                      retval = theListener.onPacketReceive(curPacket,parsedBytes,theAddable);
                    }
                    parsedBytes+=curPacket.size();
                    break;
                    
        case MPEG2ProgramStreamSystemHeader:
                    curPacket = new MPEG2ProgramStreamSystemHeader();
                    curPacket.setFilePos(parsedBytes);
                    curPacket.readPacket(pbuf,this);
                    continueWithSequence=true;
                    if(theListener!=null)
                    {
                      retval = theListener.onPacketReceive(curPacket,parsedBytes,theAddable);
                    }
                    parsedBytes+=curPacket.size();
                    break;
                    
        case MPEG2ProgramPack:     curPacket = new MPEG2ProgramPack();
                    curPacket.setFilePos(parsedBytes);
                    curPacket.readPacket(pbuf,this);
                    continueWithSequence=true;
                    if(theListener!=null)
                    {
                      retval = theListener.onPacketReceive(curPacket,parsedBytes,theAddable);
                    }
                    parsedBytes+=curPacket.size();
                    break;
                    
        case MPEG2ProgramEndCode:  curPacket = new MPEG2ProgramEndCode();
                    curPacket.setFilePos(parsedBytes);
                    curPacket.readPacket(pbuf,this);
                    continueWithSequence=true;
                    if(theListener!=null)
                    {
                      retval = theListener.onPacketReceive(curPacket,parsedBytes,theAddable);
                    }
                    parsedBytes+=curPacket.size();
                    break;
                    
        // Reached after a failed scan or the end of the stream right after a marker: scan again.
        case -1:
                    continueWithSequence=true;
                    break;
                    
        default:
                    // scan on for the next start code unless a slice below already holds it
                    continueWithSequence=true;
                    // video/audio packets are encoded 111xxxxx (0xe0) / 110xxxxx (0xc0)
                    // Slices are 0 < Headerbyte < 0xb0
                    switch(curheaderState & 0x000000e0)
                    {
                      case 0xe0: // some kind of Video stream
                      case 0xc0: System.out.print("PES packet in program stream:"+Long.toHexString(parsedBytes));
                                 break;
                      default:
                         // handle macroblocks if they start with a slicecode
                         if( (curheaderState>0) && (curheaderState<0xb0) )
                         {
                           curPacket = new MPEG2PictureSlice();
                           curPacket.setFilePos(parsedBytes);
                           curPacket.setType((byte)curheaderState);

                           int mbsize = (int)readUptoMPEGHeader(pbuf,theMinimumSize,buffer);
                           if(mbsize>=0)
                           {
                             byte mbdata[]= new byte[mbsize];
                             System.arraycopy(buffer,0,mbdata,0,mbsize);

                             curPacket.setData(mbdata);
                             curPacket.setSize(mbsize);
                             if(theListener!=null)
                             {
                               retval = theListener.onPacketReceive(curPacket,parsedBytes,theAddable);
                             }
                             parsedBytes+=mbsize;
                           }
                           else
                           {
                             // No marker within the limit, so the next pass rescans for a start
                             // code.
                             continueWithSequence=true;
                             break;
                           }
                           // read new startcode
                           curheaderState = pbuf.read();
                           continueWithSequence=false;
                          }
                          else
                          {
                            System.out.print("Undecoded packet:"+Integer.toHexString(curheaderState));
                          }
                    }

      } // switch header
      // terminate if listener wants no more
      if(!retval)
      {
        return retval;
      }
    }while( (headerState>=0) || (headerState==-theMinimumSize) );
    
    return true;
  }
}
