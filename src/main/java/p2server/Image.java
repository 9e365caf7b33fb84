package p2server;

/**
 * Stored image bytes and the time they expire, in epoch milliseconds.
 */
class Image {
	private String imageId;
	private byte[] image;
	private long expiryTime;
	
	public Image(String imageId, byte[] image, long expiryTime) {
		this.imageId = imageId;
		this.image = image;
		this.expiryTime = expiryTime;
	}
	
	public String getImageId() {
		return this.imageId;
	}
	public byte[] getImage() {
		return this.image;
	}
	public long getExpiryTime() {
		return this.expiryTime;
	}
}
