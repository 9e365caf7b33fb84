/*
 * Wraps one JSON text that is queued in a Client's service list.
 */
package p2server;

public class Response {
	private String jsonStr;
	
	public Response(String jsonStr) {
		this.jsonStr = jsonStr;
	}
	public String getJson() {
		return this.jsonStr;
	}
}
