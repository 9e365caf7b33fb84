/*
 * Runs the image side of the chat. The constructor opens an upload and a download server socket,
 * starts one accept thread for each, and has them put accepted connections into two buffers. It
 * also starts 1 to 5 upload workers, 1 to 10 download workers and a cleaner. putUpload registers a
 * pending Upload under an image id. An upload connection then sends that id and the image bytes,
 * getUpload consumes the entry, and a valid image is stored for five minutes while a JSON
 * imagechat notice is queued to the uploader's group. A download connection sends an image id and
 * gets back the bytes, or an empty array.
 */
package p2server;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.json.Json;

public class ImageManager {
	private GroupManager groupManager;
	/**
	 * Pending uploads by image id; each entry is removed by the first getUpload for its id.
	 */
	private HashMap<String, Upload> uploads;
	/**
	 * Stored images by id, kept until the cleaner finds them past their expiry time.
	 */
	private HashMap<String, Image> imageMap;
	private Buffer<DownloadSocket> downloadBuffer;
	private Buffer<UploadSocket> uploadBuffer;
	private int uploadPort;
	private int downloadPort;
	
	public ImageManager(GroupManager groupManager, int uploadPort, int downloadPort, int uploadThreads, int downloadThreads) throws IOException {
		this.uploads = new HashMap<String, Upload>();
		this.imageMap = new HashMap<String, Image>();
		this.downloadBuffer = new Buffer<DownloadSocket>();
		this.uploadBuffer = new Buffer<UploadSocket>();
		this.groupManager = groupManager;
		this.uploadPort = uploadPort;
		this.downloadPort = downloadPort;
		
		(new UploadConnection(uploadPort)).start();
		(new DownloadConnection(downloadPort)).start();
		
		// Thread counts are clamped: a request for 0 upload threads gives 1 and a request for 8
		// gives 5. Download threads are capped at 10 in the same way.
		uploadThreads = Math.max(1, Math.min(uploadThreads, 5));
		for (int i = 0; i < uploadThreads; i++) {
			(new UploadThread()).start();
		}
		downloadThreads = Math.max(1, Math.min(downloadThreads, 10));
		for (int i = 0; i < downloadThreads; i++) {
			(new DownloadThread()).start();
		}
		(new ImageMapCleaner()).start();
	}
	
	public int getUploadPort() {
		return this.uploadPort;
	}

	/**
	 * Deserialization filter for uploads. Any array of 65536 or more elements is rejected, and
	 * byte[] is the only class allowed. Calls that report no class, only depth, reference or size
	 * counts, return UNDECIDED and are not rejected here.
	 */
	private static ObjectInputFilter.Status imageDataFilter(ObjectInputFilter.FilterInfo info) {
		if (info.arrayLength() >= 65536) {
			return ObjectInputFilter.Status.REJECTED;
		}
		Class<?> type = info.serialClass();
		if (type == null) {
			return ObjectInputFilter.Status.UNDECIDED;
		}
		return type == byte[].class ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
	}
	public int getDownloadPort() {
		return this.downloadPort;
	}
	
	public synchronized void putUpload(Upload upload) {
		this.uploads.put(upload.getImageId(), upload);
	}
	public synchronized Upload getUpload(String imageId) {
		// Removes the entry as it reads it, so a second upload with the same image id finds
		// nothing and is ignored.
		return this.uploads.remove(imageId);
	}
	public synchronized void putToImageMap(Image image) {
		this.imageMap.put(image.getImageId(), image);
	}
	public synchronized Image getFromImageMap(String imageId) {
		return this.imageMap.get(imageId);
	}
	public synchronized void removeFromImageMap(String imageId) {
		this.imageMap.remove(imageId);
	}
	public synchronized ArrayList<String> getImageIdsToRemove() {
		// Only collects the expired ids under the lock. The removal happens afterwards through
		// removeFromImageMap, so the map is never changed while this iterator walks it.
		ArrayList<String> result = new ArrayList<String>();
		Iterator<String> keys = this.imageMap.keySet().iterator();
		long currentTime = System.currentTimeMillis();
		while (keys.hasNext()) {
			String imageId = keys.next();
			Image image = this.imageMap.get(imageId);
			// The comparison is strict, so an image is still kept during its exact expiry
			// millisecond.
			if (currentTime > image.getExpiryTime()) {
				result.add(imageId);
			}
		}
		return result;
	}
	
	private class UploadConnection extends Thread {
		private ServerSocket uploadSocket;
		
		public UploadConnection(int uploadPort) throws IOException {
			this.uploadSocket = new ServerSocket(uploadPort);
		}
		public void run() {
			while (true) {
				Socket client = null;
				try {
					client = this.uploadSocket.accept();
			    // The ObjectInputStream constructor reads the stream header, so with this 10 s
			    // timeout a silent client fails here and its socket is closed.
			    client.setSoTimeout(10000);
			    ObjectInputStream ois = new ObjectInputStream(client.getInputStream());
			    // The filter is set before the worker makes its first readObject call on this
			    // stream, so it applies to that read.
			    ois.setObjectInputFilter(ImageManager::imageDataFilter);
			    ImageManager.this.uploadBuffer.put(new UploadSocket(client, ois));
			  }
			  catch (Exception e) {
			    System.out.println(new Date().toString() + ", UploadConnection: " + e.toString());
			    try {
			      if (client != null)
			        client.close();
			    } catch (IOException ex) { }
			  }
			}
		}
	}
	private class DownloadConnection extends Thread {
		private ServerSocket downloadSocket;
		
		public DownloadConnection(int downloadPort) throws IOException {
			this.downloadSocket = new ServerSocket(downloadPort);
		}
		public void run() {
			while (true) {
				Socket client = null;
				try {
					client = this.downloadSocket.accept();
			    client.setSoTimeout(10000);
			    // The output stream is created first, which writes its header, and only then does
			    // the input stream wait for the client's header. If both sides opened their input
			    // first, each would wait for the other until the timeout.
			    ObjectOutputStream oos = new ObjectOutputStream(client.getOutputStream());
			    ObjectInputStream ois = new ObjectInputStream(client.getInputStream());
			    ImageManager.this.downloadBuffer.put(new DownloadSocket(client, ois, oos));
			  }
			  catch (Exception e) {
			    System.out.println(new Date().toString() + ", DownLoadConnection: " + e.toString());
			    try {
			      if (client != null)
			        client.close();
			    } catch (IOException ex) { }
			  }
			}
		}
	}
	
	private class UploadThread extends Thread {
		private boolean running;
		public void run() {
			this.running = true;
			try {
				while (this.running) {
					// Each worker takes one connection at a time from the shared buffer. An
					// InterruptedException from get ends the loop and the thread.
					UploadSocket socket = ImageManager.this.uploadBuffer.get();
					try {
						ObjectInputStream input = socket.getObjectInputStream();
						// The protocol is the image id first, via readUTF, then the byte array as
						// one serialized object. Without a pending Upload the bytes are never
						// read, and the socket is simply closed.
						String imageId = input.readUTF();
						Upload upload;
						if ((upload = ImageManager.this.getUpload(imageId)) != null) {
							byte[] image = (byte[])input.readObject();
							// accept only JPEG data (SOI and EOI markers) below 64 KiB
							if (image.length >= 4 && image.length < 65536 && 
							    image[0] == (byte)0xFF && image[1] == (byte)0xD8 && 
							    image[image.length - 2] == (byte)0xFF && image[image.length - 1] == (byte)0xD9) {
								System.out.print(image.length + ", imageId=" + imageId + ", ");
								System.out.println(image[0] + "," + image[1] + "," + image[image.length - 2] + "," + image[image.length - 1]);
								// The expiry is now plus 300000 ms, which is five minutes. Because
								// the cleaner wakes every 60 s, an image can stay up to about a
								// minute past that.
								ImageManager.this.putToImageMap(new Image(imageId, image, System.currentTimeMillis() + 300000));
								this.messageToGroup(imageId, upload);
							}
						}
					}
					catch(Exception e) {
						System.out.println(e.getMessage());
					}
					finally {
					  // Each connection carries exactly one upload; its socket is closed here
					  // whether the upload succeeded, was ignored or failed.
					  try {
							if (socket.getSocket() != null)
								socket.getSocket().close();
						}
						catch(IOException e) { }
					}
				}
			}
			catch(InterruptedException e) { }
			System.out.println("Uploader down");
		}
		private void messageToGroup(String imageId, Upload upload) {
			// The Upload id has the member-id form "group,member,millis"; parts 0 and 1 fill the
			// group and member fields of the notice.
			String[] splitId = upload.getId().split(",");
			String message = Json.createObjectBuilder()
				.add("type", "imagechat")
				.add("group", splitId[0])
				.add("member", splitId[1])
				.add("text", upload.getText())
				.add("longitude", upload.getLongitude())
				.add("latitude", upload.getLatitude())
			  .add("imageid", imageId)
			  .add("port", String.valueOf(ImageManager.this.downloadPort))
			  .build().toString();
			// Queued to every current member of the group, including the sender if still
			// registered. The port field tells clients where to fetch the image.
			ImageManager.this.groupManager.addServiceToGroup(splitId[0], new Response(message));
		}
	}
	private class DownloadThread extends Thread {
		private boolean running;
		public void run() {
			this.running = true;
			try {
				while (this.running) {
				  DownloadSocket socket = ImageManager.this.downloadBuffer.get();
					try {
						String imageId = socket.getObjectInputStream().readUTF();
						Image image;
						// An id not in the map is answered with an empty byte array rather than
						// nothing. An expired image the cleaner has not yet removed is still
						// served.
						if ((image = ImageManager.this.getFromImageMap(imageId)) != null) {
							socket.getObjectOutputStream().writeObject(image.getImage()); 
							socket.getObjectOutputStream().flush();
						}
						else {
							socket.getObjectOutputStream().writeObject(new byte[0]);
							socket.getObjectOutputStream().flush();
						}
					}
					catch(Exception e) { }
					finally {
						try {
							if (socket.getSocket() != null)
								socket.getSocket().close();
						}
						catch(IOException e) { }
					}
				}
			}
			catch(InterruptedException e) { }
			System.out.println("Downloader down");
		}
	}
	
	private class ImageMapCleaner extends Thread {
		public void run() {
			while (true) {
				try {
					// The cleaner scans once a minute. An interrupt is printed, and the scan then
					// runs early.
					Thread.sleep(60000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ArrayList<String> imageIds = ImageManager.this.getImageIdsToRemove();
				for (String imageId : imageIds) {
					ImageManager.this.removeFromImageMap(imageId);
					System.out.println("Removed image: " + imageId + ", images in map: " + ImageManager.this.imageMap.size());
				}
			}
		}
	}
}
