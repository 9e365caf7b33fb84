/*
 * Pairs a socket with the object input stream opened on it, so both are handed around together.
 */
package p2server;

import java.io.ObjectInputStream;
import java.net.Socket;

class UploadSocket {

  private Socket socket;
  private ObjectInputStream objectInputStream;

  public UploadSocket(Socket socket, ObjectInputStream ois) {
    this.socket = socket;
    this.objectInputStream = ois;
  }

  public Socket getSocket() {
    return this.socket;
  }

  public ObjectInputStream getObjectInputStream() {
    return this.objectInputStream;
  }
}
