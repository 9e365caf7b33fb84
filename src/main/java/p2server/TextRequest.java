package p2server;

/**
 * A text chat message; the raw request JSON is kept and sent back to the sender as its answer.
 */
class TextRequest extends Request {
	private String id;
	private String text;
	private String json;
	
	public TextRequest(String id, String text, String json) {
		this.id = id;
		this.text = text;
		this.json = json;
	}
	public String getId() {
		return this.id;
	}
	public String getText() {
		return this.text;
	}
	/**
	 * Returns the request JSON as it was received, so the sender's answer is its own message.
	 */
	public String getResponse() {
		return this.json;
	}
}
