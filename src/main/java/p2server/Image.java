package p2server;

/**
 * Stored image bytes. Duration holds an absolute expiry time in epoch milliseconds, not a length
 * of time.
 */
class Image {
	private String imageId;
	private byte[] image;
	private long duration;
	
	public Image(String imageId, byte[] image, long duration) {
		this.imageId = imageId;
		this.image = image;
		this.duration = duration;
	}
	
	public String getImageId() {
		return this.imageId;
	}
	public byte[] getImage() {
		return this.image;
	}
	public long getDuration() {
		return this.duration;
	}
}
