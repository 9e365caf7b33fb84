package p2server;

import java.io.ObjectInputStream;
import java.net.Socket;

class UploadSocket {

  private Socket socket;
  private ObjectInputStream objectInputStreaom;

  public UploadSocket(Socket socket, ObjectInputStream ois) {
    this.socket = socket;
    this.objectInputStreaom = ois;
  }

  public Socket getSocket() {
    return this.socket;
  }

  public ObjectInputStream getObjectInputStream() {
    return this.objectInputStreaom;
  }
}
