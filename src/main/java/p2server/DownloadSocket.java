/*
 * Holds one socket together with the object input and output streams already made for it, so code
 * that takes it from this holder reads and writes through those same streams rather than wrapping
 * the socket again.
 */
package p2server;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

class DownloadSocket {

  private Socket socket;
  private ObjectInputStream objectInputStream;
  private ObjectOutputStream objectOutputStream;

  public DownloadSocket(Socket socket, ObjectInputStream ois, ObjectOutputStream oos) {
    this.socket = socket;
    this.objectInputStream = ois;
    this.objectOutputStream = oos;
  }

  public Socket getSocket() {
    return this.socket;
  }

  public ObjectInputStream getObjectInputStream() {
    return this.objectInputStream;
  }

  public ObjectOutputStream getObjectOutputStream() {
    return this.objectOutputStream;
  }
}
