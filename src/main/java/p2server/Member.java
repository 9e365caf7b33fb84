package p2server;

/**
 * A group member: its id, its client connection and its last position. Both coordinates start as
 * "NaN", and the time stamp is renewed each time the position is set.
 */
class Member {
	private String id;
	private Client client;
	/**
	 * "NaN" marks a member who has not reported a position; the locations pass sends it as it is.
	 */
	private String longitude = "NaN";
	private String latitude = "NaN";
	private long timeStamp;
	
	public Member(String id, Client client) {
		this.id = id;
		this.client = client;
		// Set at creation, so a member with no position yet still has a time stamp.
		this.timeStamp = System.currentTimeMillis();
	}
	public String getId() {
		return this.id;
	}
	public Client getClient() {
		return this.client;
	}
	public String getLongitude() {
		return this.longitude;
	}
	public void setLongitude(String longitude) {
		this.longitude = longitude;
		this.timeStamp = System.currentTimeMillis();
	}
	public String getLatitude() {
		return this.latitude;
	}
	public void setLatitude(String latitude) {
		this.latitude = latitude;
		this.timeStamp = System.currentTimeMillis();
	}
	public long getTimeStamp() {
		return this.timeStamp;
	}
}
