/*
 * Tests the image chat flow end to end against the shared test server. A client asks for a ticket,
 * sends the bytes to port 7788 as the image id followed by a byte array, then reads them back from
 * port 7789. The second test checks that data other than the JPEG constant is neither kept nor
 * announced, and that a ticket can be used only once.
 */
package p2server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

import javax.json.JsonObject;

import org.junit.Test;

public class ImageChatTest {
	private static final byte[] JPEG = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };

	/**
	 * Sends an imagechat request with valid coordinates and checks that the answer is an upload
	 * ticket naming port 7788; both upload and download identify the image by the returned
	 * imageid.
	 */
	private static String ticket(TestClient client, String id) throws Exception {
		JsonObject answer = client.ask("{\"type\":\"imagechat\",\"id\":\"" + id + "\",\"text\":\"look\",\"longitude\":\"13.0\",\"latitude\":\"55.6\"}");
		assertEquals("upload", answer.getString("type"));
		assertEquals("7788", answer.getString("port"));
		return answer.getString("imageid");
	}

	private static void upload(String imageId, byte[] data) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", 7788)) {
			ObjectOutputStream output = new ObjectOutputStream(socket.getOutputStream());
			// The id goes first as a UTF string, then the bytes as one serialized array object,
			// both through the same object stream.
			output.writeUTF(imageId);
			output.writeObject(data);
			output.flush();
			// The server closes the socket once it has handled the upload.
			socket.getInputStream().read();
		}
	}

	private static byte[] download(String imageId) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", 7789)) {
			ObjectOutputStream output = new ObjectOutputStream(socket.getOutputStream());
			// The ObjectInputStream constructor reads the server's stream header, so this waits
			// until the server has opened its output stream on the connection.
			ObjectInputStream input = new ObjectInputStream(socket.getInputStream());
			output.writeUTF(imageId);
			output.flush();
			// An image that was never stored comes back as an empty array, which the second test
			// relies on.
			return (byte[]) input.readObject();
		}
	}

	@Test
	public void ticketUploadNoticeAndDownload() throws Exception {
		try (TestClient a = new TestClient(7117); TestClient b = new TestClient(8443)) {
			String id = a.register("pics", "ida");
			b.register("pics", "jon");
			// A non-numeric coordinate, and an id whose member is not registered, are each refused
			// with an exception answer.
			assertEquals("exception", a.ask("{\"type\":\"imagechat\",\"id\":\"" + id + "\",\"text\":\"look\",\"longitude\":\"x\",\"latitude\":\"55.6\"}").getString("type"));
			assertEquals("exception", a.ask("{\"type\":\"imagechat\",\"id\":\"pics,nobody,1\",\"text\":\"look\",\"longitude\":\"1\",\"latitude\":\"2\"}").getString("type"));
			String imageId = ticket(a, id);
			upload(imageId, JPEG);
			// The notice repeats the request's fields with group and member in place of the id,
			// and adds the image id and port 7789. Key order matters because the whole JSON text
			// is compared.
			String notice = "{\"type\":\"imagechat\",\"group\":\"pics\",\"member\":\"ida\",\"text\":\"look\",\"longitude\":\"13.0\",\"latitude\":\"55.6\",\"imageid\":\""
					+ imageId + "\",\"port\":\"7789\"}";
			assertEquals(notice, a.read(true).toString());
			assertEquals(notice, b.read(true).toString());
			assertArrayEquals(JPEG, download(imageId));
		}
	}

	@Test
	public void dataThatIsNotJpegIsNotStoredNorAnnounced() throws Exception {
		try (TestClient a = new TestClient(7117)) {
			String id = a.register("notjpeg", "kai");
			String imageId = ticket(a, id);
			// These five bytes are not the JPEG constant, so the download afterwards gives an
			// empty array.
			upload(imageId, new byte[] { 1, 2, 3, 4, 5 });
			assertArrayEquals(new byte[0], download(imageId));
			// The ticket is spent, so a JPEG sent with it now is dropped as well.
			upload(imageId, JPEG);
			assertArrayEquals(new byte[0], download(imageId));
			// The next message is the answer to this request, not an image notice.
			assertEquals("groups", a.ask("{\"type\":\"groups\"}").getString("type"));
		}
	}
}
