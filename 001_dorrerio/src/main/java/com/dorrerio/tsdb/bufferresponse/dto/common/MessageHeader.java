/*
 * A mutable holder of four decoded header fields: an opcode, two flag fields of different widths
 * (a byte and a short) and an int offset for the transaction name. It has no logic.
 */
package com.dorrerio.tsdb.bufferresponse.dto.common;

/**
 * The 32-byte message header.
 */
public class MessageHeader {
  private short opcode;
  private byte flags;
  private short flags2;
  private int txNameOffset;

  public short getOpcode() { return opcode; }
  public void setOpcode(short opcode) { this.opcode = opcode; }
  public byte getFlags() { return flags; }
  public void setFlags(byte flags) { this.flags = flags; }
  public short getFlags2() { return flags2; }
  public void setFlags2(short flags2) { this.flags2 = flags2; }
  public int getTxNameOffset() { return txNameOffset; }
  public void setTxNameOffset(int txNameOffset) { this.txNameOffset = txNameOffset; }
}
