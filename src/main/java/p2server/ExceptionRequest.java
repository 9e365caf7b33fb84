/*
 * Request that carries the error text for input that could not be parsed or had an unknown type.
 */
package p2server;

class ExceptionRequest extends Request {
	private String message;
	
	public ExceptionRequest(String message) {
		this.message = message;
	}
	public String getMessage() {
		return this.message;
	}
}
