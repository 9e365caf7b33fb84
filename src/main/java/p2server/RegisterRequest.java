package p2server;

/**
 * Request to join a group under a member name; the group is made on its first register.
 */
class RegisterRequest extends Request {
	private String group;
	/**
	 * Commas are refused in both the group and the name, because the member id joins them with
	 * commas.
	 */
	private String name;
	
	public RegisterRequest(String group, String name) {
		this.group = group;
		this.name = name;
	}
	public String getGroup() {
		return this.group;
	}
	public String getName() {
		return this.name;
	}
}
