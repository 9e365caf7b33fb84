/*
 * Asks for the member list of one group; the name is null when the request had none.
 */
package p2server;

class MembersRequest extends Request {
  private String group;
  
  public MembersRequest(String group) {
    this.group = group;
  }
  
  public String getGroup() {
    return this.group;
  }
}
