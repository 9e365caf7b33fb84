/*
 * Gives the tests a plain request connection. The first client made in the run starts a single
 * Server, and each client then exchanges writeUTF-framed JSON strings with it. Reads can skip the
 * periodic locations messages.
 */
package p2server;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.Socket;

import javax.json.Json;
import javax.json.JsonObject;

/**
 * A request connection to the one server that serves the whole test run.
 */
class TestClient implements Closeable {
	private static Server server;
	private Socket socket;
	private DataInputStream input;
	private DataOutputStream output;

	public TestClient(int port) throws IOException {
		// Locking on the class means that concurrent constructors, as in the connection-limit
		// test, start only one server.
		synchronized (TestClient.class) {
			if (server == null) {
				server = new Server(5);
			}
		}
		this.socket = new Socket("127.0.0.1", port);
		// Forty-five seconds lets a read wait through a location pass; a longer silence ends in a
		// SocketTimeoutException.
		this.socket.setSoTimeout(45000);
		this.input = new DataInputStream(this.socket.getInputStream());
		this.output = new DataOutputStream(this.socket.getOutputStream());
	}

	public void send(String json) throws IOException {
		this.output.writeUTF(json);
		this.output.flush();
	}

	/**
	 * Reads the next message; with skipLocations the 20-second pass's messages are passed over.
	 */
	public JsonObject read(boolean skipLocations) throws IOException {
		JsonObject message;
		do {
			// Each frame must hold one JSON object; a frame that is not a JSON object makes
			// readObject throw.
			message = Json.createReader(new StringReader(this.input.readUTF())).readObject();
		} while (skipLocations && message.getString("type").equals("locations"));
		return message;
	}

	public JsonObject ask(String json) throws IOException {
		this.send(json);
		// Skipping locations messages keeps a pass that arrives in between from being taken for
		// the answer.
		return this.read(true);
	}

	public String register(String group, String member) throws IOException {
		// Group and member are placed into the JSON unescaped, so they must be plain text with no
		// quotes or backslashes.
		return this.ask("{\"type\":\"register\",\"group\":\"" + group + "\",\"member\":\"" + member + "\"}").getString("id");
	}

	public void close() throws IOException {
		this.socket.close();
	}
}
