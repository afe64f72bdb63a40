package com.dorrerio.tsdb.bufferresponse.dto.common;

/**
 * The 32-byte message header.
 */
public class MessageHeader {
  private int size;
  private short opcode;
  private byte version;
  private byte flags;
  private short flags2;
  private long requestId;
  private int txNameOffset;

  public int getSize() { return size; }
  public void setSize(int size) { this.size = size; }
  public short getOpcode() { return opcode; }
  public void setOpcode(short opcode) { this.opcode = opcode; }
  public byte getVersion() { return version; }
  public void setVersion(byte version) { this.version = version; }
  public byte getFlags() { return flags; }
  public void setFlags(byte flags) { this.flags = flags; }
  public short getFlags2() { return flags2; }
  public void setFlags2(short flags2) { this.flags2 = flags2; }
  public long getRequestId() { return requestId; }
  public void setRequestId(long requestId) { this.requestId = requestId; }
  public int getTxNameOffset() { return txNameOffset; }
  public void setTxNameOffset(int txNameOffset) { this.txNameOffset = txNameOffset; }
}
