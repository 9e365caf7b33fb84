/*
 * Turns one JSON text into a Request. It streams the parser's events, remembers the last key, and
 * stores string values for the known keys, ignoring case. Reading stops at the first END_OBJECT,
 * and the type value then chooses the Request subclass. Any exception, including a comma in a
 * group or member name, becomes an ExceptionRequest with its message.
 */
package p2server;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import javax.json.Json;
import javax.json.JsonException;
import javax.json.stream.JsonParser;

public class RequestManager {
  public RequestManager() {
  }
  
  public synchronized Request getRequest(String json) {
  	ByteArrayInputStream input;
  	try {
	  	input = new ByteArrayInputStream(json.getBytes("UTF-8"));
  	}
  	catch(UnsupportedEncodingException e) {
  		// The fallback uses the platform's default charset when UTF-8 encoding is reported
  		// unsupported.
  		input = new ByteArrayInputStream(json.getBytes());
  	}
    Request result = null;
    try {
    	JsonParser parser = Json.createParser(input);
      String key = "";
      String type = null;
      String group = null;
      String member = null;
      String id = null;
      String longitude = null;
      String latitude = null;
      String text = null;
      String imageid = null;
      // The loop stops at the first END_OBJECT, so a nested object ends reading early. Input that
      // runs out before a closing brace makes next throw, and that becomes an ExceptionRequest.
      for (JsonParser.Event event = parser.next(); event != JsonParser.Event.END_OBJECT; event = parser.next()) {
        switch(event) {
        case KEY_NAME:
          key = parser.getString();
          break;
        // Only string values are kept; a number or boolean, such as "id": 5, leaves its field
        // null.
        case VALUE_STRING:
          if ("type".equalsIgnoreCase(key)) {
            type = parser.getString();
          }
          else if ("group".equalsIgnoreCase(key)) {
          	group = parser.getString();
          	// Commas are refused because member ids join group and member with commas. A name like
          	// "a,b" would split an id into four parts and fail GroupManager's three-part checks.
          	if (group.indexOf(",") >= 0) {
          		throw new JsonException("bad group name");
          	}
          }
          else if ("member".equalsIgnoreCase(key)) {
          	member = parser.getString();
          	if (member.indexOf(",") >= 0) {
          		throw new JsonException("bad name");
          	}
					}
          else if ("id".equalsIgnoreCase(key)) {
          	id = parser.getString();
          }
          else if ("longitude".equalsIgnoreCase(key)) {
          	longitude = parser.getString();
					}
          else if ("latitude".equalsIgnoreCase(key)) {
          	latitude = parser.getString();
					}
          else if ("text".equalsIgnoreCase(key)) {
          	text = parser.getString();
					}
          else if ("imageid".equalsIgnoreCase(key)) {
          	imageid = parser.getString();
					}
          break;
        default:
          break;
        }
      }
      if ("register".equalsIgnoreCase(type)) {
        result = new RegisterRequest(group, member);
      }
      else if ("unregister".equalsIgnoreCase(type)) {
        result = new UnregisterRequest(id);
      }
      else if ("groups".equalsIgnoreCase(type)) {
        result = new GroupsRequest();
      }
      else if ("members".equalsIgnoreCase(type)) {
        result = new MembersRequest(group);
      }
      else if ("location".equalsIgnoreCase(type)) {
      	result = new LocationRequest(id, longitude, latitude);
      }
      else if ("textchat".equalsIgnoreCase(type)) {
      	// Besides the parsed id and text, the whole original JSON string is passed along.
      	result = new TextRequest(id, text, json);
      }
      else if ("imagechat".equalsIgnoreCase(type)) {
      	result = new ImageRequest(id, text, longitude, latitude);
      }
      else {
        // A missing type also lands here, giving "Unknown request: null".
        result = new ExceptionRequest("Unknown request: " + type);
      }
    }
    catch (Exception e) {
      // Falls back to toString when the exception has no message, so the error text is never null.
      result = new ExceptionRequest(e.getMessage() != null ? e.getMessage() : e.toString());
    }
    return result;
  }
}
