/*
 * Carries one position report: the member id and both coordinates exactly as given, with no
 * parsing or checking here.
 */
package p2server;

/**
 * Reports a member's position; coordinates are kept as strings.
 */
class LocationRequest extends Request {
	private String id;
	private String longitude;
	private String latitude;
	
	public LocationRequest(String id, String longitude, String latitude) {
		this.id = id;
		this.longitude = longitude;
		this.latitude = latitude;
	}
	public String getId() {
		return this.id;
	}
	public String getLongitude() {
		return this.longitude;
	}
	public String getLatitude() {
		return this.latitude;
	}
}
