/*
 * Wraps one accepted socket with data streams, a read timeout, a queue of pending Response
 * objects, a connected flag and a last-activity time. Other objects hand it responses through
 * addService, and getService takes them off in arrival order. The two queue methods share the
 * object's lock, so adding and taking can run on different threads.
 */
package p2server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.LinkedList;

public class Client {
	private Socket socket;
	private DataInputStream inputStream;
	private DataOutputStream outputStream;
	private LinkedList<Response> services;
	private boolean connected;
	private long timestamp;

	public Client(Socket socket) throws IOException {
	  this.services = new LinkedList<Response>();
	  this.connected = true;
		this.socket = socket;
		// A 10 ms read timeout makes a read on inputStream throw SocketTimeoutException after 10
		// ms without data, instead of waiting for it.
		this.socket.setSoTimeout(10);
		this.inputStream = new DataInputStream(socket.getInputStream());
		this.outputStream = new DataOutputStream(socket.getOutputStream());
		this.updateTimestamp();
	}
	
	public Socket getSocket() {
		return this.socket;
	}
	
	public DataInputStream getInputStream() {
		return this.inputStream;
	}
	
	public DataOutputStream getOutputStream() {
		return this.outputStream;
	}
	
	public synchronized void addService(Response service) {
		this.services.addLast(service);
	}
	public synchronized Response getService() {
		// Returns null on an empty queue rather than throwing, as removeFirst alone would.
		return this.services.isEmpty() ? null : this.services.removeFirst();
	}
	
	public void disconnected() {
	  this.connected = false;
	}
	public boolean isConnected() {
	  return this.connected;
	}

	public void updateTimestamp() {
		this.timestamp = System.currentTimeMillis();
	}
	public long getTimestamp() {
		return this.timestamp;
	}
}
