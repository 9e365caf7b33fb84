/*
 * Holds an image upload's details: the generated image id, the uploading member's id, the text,
 * and the longitude and latitude strings. ResponseManager passes it to the image manager.
 */
package p2server;

class Upload {

  private String imageId;
  private String id;
  private String text;
  private String longitude;
  private String latitude;

  public Upload(String imageId, String id, String text, String longitude, String latitude) {
    this.imageId = imageId;
    this.id = id;
    this.text = text;
    this.longitude = longitude;
    this.latitude = latitude;
  }

  public String getImageId() {
    return this.imageId;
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
