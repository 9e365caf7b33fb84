/*
 * Request with no fields, asking for the list of group names.
 */
package p2server;

class GroupsRequest extends Request {
	public GroupsRequest() {
	}
}
