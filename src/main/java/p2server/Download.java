/*
 * Holds one image id, set once at construction.
 */
package p2server;

class Download {
	private String imageId;
	
	public Download(String imageId) {
		this.imageId = imageId;
	}
	public String getImageId() {
		return this.imageId;
	}
}
