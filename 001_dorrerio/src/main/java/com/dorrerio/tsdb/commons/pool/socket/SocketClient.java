package com.dorrerio.tsdb.commons.pool.socket;

import com.dorrerio.tsdb.exception.SocketClientException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One TCP connection to the TSDB server. It carries any number of request/reply exchanges, one
 * at a time; every message is an int32 little-endian length followed by that many bytes.
 */
public class SocketClient {

  private final Socket socket;
  private final DataInputStream in;
  private final OutputStream out;

  public SocketClient(String host, int port, int timeoutMs) throws IOException {
    socket = new Socket();
    socket.connect(new InetSocketAddress(host, port), timeoutMs);
    socket.setSoTimeout(timeoutMs);
    socket.setTcpNoDelay(true);
    in = new DataInputStream(socket.getInputStream());
    out = socket.getOutputStream();
  }

  /**
   * Sends a whole request frame and returns the whole reply frame, its length field included. A
   * broken connection throws code 111.
   */
  public byte[] execute(byte[] request) {
    try {
      out.write(request);
      out.flush();
      byte[] frame = new byte[4];
      in.readFully(frame);
      int size = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).getInt();
      byte[] reply = new byte[size + 4];
      System.arraycopy(frame, 0, reply, 0, 4);
      in.readFully(reply, 4, size);
      return reply;
    } catch (IOException e) {
      throw new SocketClientException(500, 111, "Connection with TSDB broken.", e.toString(), e);
    }
  }

  public boolean isOpen() {
    return !socket.isClosed();
  }

  public void close() {
    try {
      socket.close();
    } catch (IOException e) {
      // nothing left to release
    }
  }
}
