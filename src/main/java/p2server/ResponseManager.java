/*
 * Builds the JSON reply for each parsed client request, and each reply carries a "type" field.
 * getResponse picks an overloaded private builder by the request's runtime class. Each builder
 * checks its arguments, reads or changes the shared GroupManager or ImageManager, and returns
 * either a typed success object or an "exception" object naming the bad values. All replies are
 * wrapped as Response objects for the caller to write back.
 */
package p2server;

import java.util.ArrayList;

import javax.json.Json;
import javax.json.JsonArrayBuilder;

public class ResponseManager {

  private GroupManager groupManager;
  private ImageManager imageManager;

  public ResponseManager(GroupManager groupManager, ImageManager imageManager) {
    this.groupManager = groupManager;
    this.imageManager = imageManager;
  }

  /**
   * Wraps any type and message pair as a reply and also logs it to stdout; Server uses it when a
   * request cannot be decoded as UTF.
   */
  public Response getMessageResponse(String type, String message) {
    System.out.println("type=" + type + ", message=" + message);

    String json = Json.createObjectBuilder().add("type", type).add("message", message).build().toString();
    return new Response(json);
  }

  /**
   * Any request class not tested here falls through to the "Unknown request" exception reply. Only
   * registration gets the client, because a new member is bound to that connection.
   */
  public Response getResponse(Request request, Client client) {
    if (request instanceof GroupsRequest)
      return getExpResponse((GroupsRequest) request);
    if (request instanceof MembersRequest)
      return getExpResponse((MembersRequest) request);
    if (request instanceof LocationRequest)
      return getExpResponse((LocationRequest) request);
    if (request instanceof UnregisterRequest)
      return getExpResponse((UnregisterRequest) request);
    if (request instanceof RegisterRequest)
      return getExpResponse((RegisterRequest) request, client);
    if (request instanceof TextRequest)
      return getExpResponse((TextRequest) request);
    if (request instanceof ImageRequest)
      return getExpResponse((ImageRequest) request);
    if (request instanceof ExceptionRequest)
      return getExpResponse((ExceptionRequest) request);
    
    String message = Json.createObjectBuilder().add("type", "exception").add("message", "Unknown request").build().toString();
    return new Response(message);
  }

  private Response getExpResponse(GroupsRequest request) {
    // Each name becomes its own object, so groups "g1" and "g2" give
    // {"type":"groups","groups":[{"group":"g1"},{"group":"g2"}]}.
    ArrayList<String> groups = groupManager.getGroupNames();
    JsonArrayBuilder array = Json.createArrayBuilder();
    for (String group : groups) {
      array.add(Json.createObjectBuilder().add("group", group));
    }
    String message = Json.createObjectBuilder().add("type", "groups").add("groups", array).build().toString();
    
    return new Response(message);
  }

  private Response getExpResponse(MembersRequest request) {
    String group = request.getGroup();
    ArrayList<String> members;
    String message;
    // The assignment inside the condition runs only when group is non-null, because of
    // short-circuiting. A null member list, returned for a group the manager does not know, gives
    // the same exception reply.
    if (group == null || (members = groupManager.getMemberNames(group)) == null) {
      message = Json.createObjectBuilder().add("type", "exception").add("message", "Bad argument: group=" + group).build().toString();
    } else {
      JsonArrayBuilder array = Json.createArrayBuilder();
      for (String name : members) {
        array.add(Json.createObjectBuilder().add("member", name));
      }
      message = Json.createObjectBuilder().add("type", "members").add("group", group).add("members", array).build().toString();
    }
    
    return new Response(message);
  }

  private Response getExpResponse(LocationRequest request) {
    boolean positionOk = false;
    String id = request.getId();
    String longitude = request.getLongitude();
    String latitude = request.getLatitude();

    // The parsed values are thrown away; parsing only checks the strings, and the original strings
    // are stored and echoed. A null or non-numeric coordinate throws, so positionOk stays false.
    try {
      Double.parseDouble(longitude);
      Double.parseDouble(latitude);
      positionOk = true;
    } catch (Exception e) {
    }

    String message;

    // setLocation is called only when both coordinates parse and the id is present, and if it
    // returns false the reply is also an exception.
    if (!positionOk || id == null || !groupManager.setLocation(id, longitude, latitude)) {
      message = Json.createObjectBuilder().add("type", "exception")
          .add("message", "Bad argument: id=" + id + ", longitude=" + longitude + ", latitude=" + latitude).build().toString();
    } else {
      message = Json.createObjectBuilder().add("type", "location").add("id", id).add("longitude", longitude).add("latitude", latitude).build().toString();
    }

    return new Response(message);
  }

  private Response getExpResponse(UnregisterRequest request) {
    String id = request.getId();
    String message;

    // A null id or a failed removal both give the "Bad id" reply.
    if (id != null && groupManager.removeMember(id)) {
      message = Json.createObjectBuilder().add("type", "unregister").add("id", id).build().toString();
    } else {
      message = Json.createObjectBuilder().add("type", "exception").add("message", "Bad id: " + id).build().toString();
    }

    return new Response(message);
  }

  private Response getExpResponse(RegisterRequest request, Client client) {
    String group = request.getGroup();
    String name = request.getName();
    String message;

    // An existing group is reused, and otherwise one is created. If adding the member then fails,
    // the new group stays, and Server's cleanup pass later removes it while it has no members.
    if (group != null && (groupManager.isGroup(group) || groupManager.addGroup(group))) {
      String newId;
      // addMember returns the new member id, or null when the member could not be added.
      if (name != null && (newId = groupManager.addMember(group, name, client)) != null) {
        message = Json.createObjectBuilder().add("type", "register").add("group", group).add("id", newId).build().toString();
      } else {
        message = Json.createObjectBuilder().add("type", "exception").add("message", "Unable to add " + name + " to " + group).build().toString();
      }
    } else {
      message = Json.createObjectBuilder().add("type", "exception").add("message", "Unable to create group: " + group).build().toString();
    }
    
    return new Response(message);
  }

  private Response getExpResponse(TextRequest request) {
    String id = request.getId();
    String text = request.getText();
    String message;

    if (id != null && text != null && groupManager.getMember(id) != null) {
      // Member ids are "group,member", so "g1,m1" splits into group "g1" and member "m1". The id
      // must already name a known member, so the split is expected to give both parts.
      String[] splitId = id.split(",");
      String json = Json.createObjectBuilder().add("type", "textchat").add("group", splitId[0]).add("member", splitId[1]).add("text", text).build().toString();
      // The chat message is handed to the group manager as a pending service for the sender's
      // group, and it is sent later on the recipients' own turns.
      groupManager.addServiceToGroup(splitId[0], new Response(json));
      // The sender's direct reply comes from the request itself, not from the chat JSON built
      // above.
      message = request.getResponse();
    } else {
      message = Json.createObjectBuilder().add("type", "exception").add("message", "bad arguments id=" + id + ", text=" + text).build().toString();
    }

    return new Response(message);
  }

  private Response getExpResponse(ImageRequest request) {
    String message = null;
    String id = request.getId();
    String text = request.getText();
    String longitude = request.getLongitude();
    String latitude = request.getLatitude();

    // Only a known member id with text may upload.
    if (id != null && text != null && groupManager.getMember(id) != null) {
      // Any throw here gives the coordinate error reply, including one from putUpload, not just
      // from parsing.
      try {
        Double.parseDouble(longitude);
        Double.parseDouble(latitude);
        // The image id is the member id plus the current milliseconds, for example "g1,m1,12345".
        // Two uploads by one member in the same millisecond would get the same id.
        String imageId = id + "," + System.currentTimeMillis();
        imageManager.putUpload(new Upload(imageId, id, text, longitude, latitude));
        // Tells the client which image id and upload port to use for the image data; the port is
        // sent as a string.
        message = Json.createObjectBuilder().add("type", "upload").add("imageid", imageId).add("port", String.valueOf(imageManager.getUploadPort())).build().toString();
      } catch (Exception e) {
        message = Json.createObjectBuilder().add("type", "exception").add("message", "Bad argument, x=" + longitude + ", y=" + latitude).build().toString();
      }
    } else {
      message = Json.createObjectBuilder().add("type", "exception").add("message", "Bad argument, id=" + id + ", text=" + text).build().toString();
    }

    return new Response(message);
  }

  private Response getExpResponse(ExceptionRequest request) {
    // Passes on whatever message the request carried, so the error text is chosen where the
    // request was built.
    String message = Json.createObjectBuilder().add("type", "exception").add("message", request.getMessage()).build().toString();
    
    return new Response(message);
  }

}
