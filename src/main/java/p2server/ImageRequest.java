/*
 * Carries the fields of an imagechat request: sender id, text and position, all as parsed strings,
 * each null when absent from the JSON.
 */
package p2server;

class ImageRequest extends Request {
	private String id;
	private String text;
	private String longitude;
	private String latitude;
	
	public ImageRequest(String id, String text, String longitude, String latitude) {
		this.id = id;
		this.text = text;
		this.longitude = longitude;
		this.latitude = latitude;
	}
	public String getId() {
		return this.id;
	}
	public String getText() {
		return this.text;
	}
	public String getLongitude() {
		return this.longitude;
	}
	public String getLatitude() {
		return this.latitude;
	}
}
