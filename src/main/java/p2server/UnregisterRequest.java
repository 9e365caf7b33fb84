/*
 * Carries the member id that an unregister request asks to remove.
 */
package p2server;

class UnregisterRequest extends Request {

  private String id;

  public UnregisterRequest(String id) {
    this.id = id;
  }

  public String getId() {
    return this.id;
  }
}
