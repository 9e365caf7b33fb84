/*
 * Runs the server. One thread accepts TCP clients on two ports and allows at most 20 open
 * connections per IP. A pool of 1 to 10 worker threads shares a Buffer of clients. On each turn a
 * worker takes a client, sends one queued push or reads and answers one UTF request, then puts the
 * client back, so clients are served in turn. Every 20 seconds a background thread drops stale
 * members, deletes empty groups and queues each group's member locations to its members. The
 * acceptor and the workers share clientCounter under its own lock.
 */
package p2server;

import java.io.IOException;
import java.io.UTFDataFormatException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.json.Json;
import javax.json.JsonArrayBuilder;

public class Server {

  private RequestManager   requestManager;
  private ResponseManager  responseManager;
  private GroupManager     groupManager;
  private ImageManager     imageManager;
  /**
   * Queue of connected clients waiting for their next turn; the acceptor adds clients and the
   * workers take and re-add them.
   */
  private Buffer<Client>   clientBuffer  = new Buffer<Client>();
  private ServerSocket     serverSocket1;
  private ServerSocket     serverSocket2;
  private int              requestPort1  = 7117;
  private int              requestPort2  = 8443;
  private ClientConnection clientConnection;
  private LocationAndCleanUp locationThread;
  /**
   * Open connection count per remote IP. It goes up on accept and down on disconnect, always while
   * holding this map's lock.
   */
  private HashMap<String, Integer> clientCounter = new HashMap<>();

  public Server(int requestThreads) throws IOException {
    this.serverSocket1 = new ServerSocket(this.requestPort1);
    this.serverSocket2 = new ServerSocket(this.requestPort2);
    this.groupManager = new GroupManager();
    this.requestManager = new RequestManager();
    this.imageManager = new ImageManager(this.groupManager, 7788, 7789, 2, 5);
    this.responseManager = new ResponseManager(this.groupManager, this.imageManager);

    // Clamps the pool size to the range 1 to 10, so 0 gives 1, 15 gives 10 and 5 stays 5.
    requestThreads = Math.max(1, Math.min(requestThreads, 10));
    for (int i = 0; i < requestThreads; i++) {
      RequestThread thread = new RequestThread(this.clientBuffer);
      thread.start();
    }

    this.clientConnection = new ClientConnection(this.serverSocket1, this.serverSocket2);
    this.clientConnection.start();
    this.locationThread = new LocationAndCleanUp();
    this.locationThread.start();
  }

  private class ClientConnection extends Thread {
    private ServerSocket[] serverSockets;

    public ClientConnection(ServerSocket... serverSockets) {
      this.serverSockets = serverSockets;
    }

    @Override
    public void run() {
      TextWindow.println("Starting server");

      Socket socket = null;
      int i = -1;
      
      for (ServerSocket serverSocket : serverSockets) {
        try {
          // With a 100 ms timeout, accept cannot block on one socket forever. A timeout lands in
          // the outer handler, and the loop then moves on to the next socket.
          serverSocket.setSoTimeout(100);
        } catch(SocketException ex) {
          System.out.println("serverSocket.setSoTimeout: " + ex.toString());
        }
      }

      while (true) {
        try {

          while (true) {
            // i starts at -1, so with two sockets the accepts go 0, 1, 0, 1 and so on.
            i = (i + 1) % this.serverSockets.length;
            socket = this.serverSockets[i].accept();
            String ip = socket.getInetAddress().getHostAddress();
            synchronized (clientCounter) {
              Integer connections = clientCounter.get(ip);
              TextWindow.println(new Date().toString() + ", ip=" + ip + ": " + (connections == null ? 0 : connections));
              
              // Once an IP has 20 open connections, each further one is closed at once without
              // being queued.
              if (connections != null && connections >= 20) {
                socket.close();
              } else {              
                Client client = new Client(socket); 
                clientBuffer.put(client);
                clientCounter.put(ip, connections == null ? 1 : connections + 1);
                // Cleared so the error handler below does not close a socket that now belongs to a
                // queued client.
                socket = null;
              }
            }

          }

        } catch (SocketException se) {
        } catch (Exception e) {
          if (socket != null)
            try {
              socket.close();
            } catch (Exception ex) {
            }
        }

      }
    }
  }

  private class RequestThread extends Thread {

    private boolean       running = false;
    private Buffer<Client> buffer;

    public RequestThread(Buffer<Client> buffer) {
      this.buffer = buffer;
    }

    /**
     * Interrupts before clearing the flag. An IOException seen while interrupted is turned into
     * InterruptedException, which ends run.
     */
    public void stopRunning() {
      this.interrupt();
      this.running = false;
    }

    public void run() {
      Client client = null;
      Request request = null;
      Response response = null;
      this.running = true;

      try {

        while (this.running) {
          try {
            client = buffer.get();

            // A client with no answered request for over 120000 ms goes down the same path as a
            // broken connection.
            if (System.currentTimeMillis() - client.getTimestamp() > 120000) // 120
                                                                             // sek
              throw new IOException("Inaktiv mer än 120 sek");

            // Queued pushes such as chat or locations are sent before any reading, one per turn.
            response = client.getService();

            if (response == null) { // inga tjänster fanns
              String json;
              try {
                json = client.getInputStream().readUTF(); // läs nästa request
                request = requestManager.getRequest(json);
                response = responseManager.getResponse(request, client);
                // The idle clock is reset only after a request is read and answered; sending
                // pushes does not count as activity.
                client.updateTimestamp();
              } catch (UTFDataFormatException e) {
                System.out.println(e.toString());
                response = responseManager.getMessageResponse("exception", "Request must be UTF-string");
              }              
            }
            client.getOutputStream().writeUTF(response.getJson());
            client.getOutputStream().flush();
            buffer.put(client);
          } catch (SocketTimeoutException e) {
            // The read timed out with nothing to read, so the client goes back in the queue for
            // another worker's turn.
            buffer.put(client);
          } catch (IOException e) { // kopplas ner
            if (this.isInterrupted())
              throw new InterruptedException();
            
            TextWindow.println(new Date().toString() + ", Klient kopplas ner");
            client.disconnected();
            // Gives back this client's slot in the per-IP count. The entry is removed when it
            // reaches 1, so the map never holds zero counts.
            String ip = client.getSocket().getInetAddress().getHostAddress();
            synchronized (clientCounter) {
              Integer connections = clientCounter.get(ip);
              if (connections != null) {
                if (connections == 1) {
                  clientCounter.remove(ip);
                } else {
                  clientCounter.put(ip, connections - 1);
                }
              }
            }
            try { client.getSocket().close();
            } catch(IOException ex) {}
            
          }
        }

      } catch (InterruptedException e) {
      }
    }
  }

  private class LocationAndCleanUp extends Thread {
    
    private boolean running;
    
    public void stopRunning() {
      this.running = false;
    }
    
    public void run() {
      ArrayList<String> groups;
      this.running = true;
      
      while (this.running) {
        
        try {
          try {
            // Sets the 20 second period. An interrupt only shortens the wait and does not stop the
            // loop.
            Thread.sleep(20000);
          } catch (InterruptedException ex) {
          }

          // Holds the group manager's monitor for the whole cleanup and broadcast pass.
          synchronized (groupManager) {
            // Rensa bort gamla medlemar
            groups = groupManager.getGroupNames();
            long time = System.currentTimeMillis();

            for (String groupName : groups) {
              ArrayList<String> memberIds = groupManager.getMemberIds(groupName);
              for (int i = 0; i < memberIds.size(); i++) {
                Member member = groupManager.getMember(memberIds.get(i));
                // A member is removed if its timestamp is over 120000 ms old or its client reports
                // disconnected, which matches the workers' idle limit.
                if (time - member.getTimeStamp() > 120000 || !member.getClient().isConnected()) { // 120sek
                  groupManager.removeMember(memberIds.get(i));
                }
              }
            }

            // Skicka positioner till medlemmar i samma grupp
            for (String groupName : groups) {

              // Om gruppen saknar medlemmar tas den bort
              if (groupManager.nbrOfMembers(groupName) == 0) {
                // A group whose last members were removed just above is deleted in this same pass.
                groupManager.removeGroup(groupName);

              // Skicka positioner
              } else {
                ArrayList<String> memberIds = groupManager.getMemberIds(groupName);
                JsonArrayBuilder locationArray = Json.createArrayBuilder();

                for (String id : memberIds) {
                  Member member = groupManager.getMember(id);
                  // Sends only the member part of the id, so "g1,m1" is listed as "m1".
                  locationArray.add(Json.createObjectBuilder().add("member", id.split(",")[1]).add("longitude", member.getLongitude()).add("latitude", member.getLatitude()));
                }
                String message = Json.createObjectBuilder().add("type", "locations").add("group", groupName).add("location", locationArray).build().toString();
                Response response = new Response(message);

                // The same Response is queued on each member's client and is sent on that client's
                // next worker turn.
                for (String id : memberIds) {
                  Member member = groupManager.getMember(id);
                  member.getClient().addService(response);
                }
              }
            }
          }
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Starts the server with five worker threads; the constructor starts every thread itself.
   */
  public static void main(String[] args) throws IOException {
    new Server(5);
  }

}
