/*
 * Keeps up to 20 named groups and the members inside them, all behind this object's lock.
 * addMember creates member ids of the form "group,member,millis", e.g. "team,scout,1234". Every
 * id-based method splits on commas, needs exactly three parts, finds the group by the first part
 * and the member by the second, and requires the whole id to match. addServiceToGroup places one
 * Response in the Client queue of each current member of a group; ImageManager uses it to announce
 * uploaded images.
 */
package p2server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class GroupManager {
  private HashMap<String, Group> groups;
  private int groupCounter;
	
  public GroupManager() {
    this.groups = new HashMap<String, Group>();
    this.groupCounter = 0;
  }
  
  private synchronized int nbrOfGroups() {
    return this.groupCounter;
  }
  
  public synchronized void addService(String id, Response response) {
  	// Only the text before the first comma is used, so a plain group name with no comma also works
  	// here.
  	this.addServiceToGroup(id.split(",")[0], response);
  }
  
  public synchronized void addServiceToGroup(String group, Response response) {
  	// The ids are resolved back to members through getMember, so delivery goes only to members
  	// whose full id still matches. A missing group yields an empty list, and nothing is delivered.
  	ArrayList<String> memberIds = this.getMemberIds(group);
  	for (String memberId : memberIds) {
  		Member member;
  		if ((member = this.getMember(memberId)) != null) {
  			member.getClient().addService(response);
  		}
  	}
  }
  
  public synchronized Group getGroup(String id){
  	// For an id such as "team,scout,1234", this is the group "team".
  	return id == null ? null : this.groups.get(id.split(",")[0]);
  }

  public synchronized ArrayList<String> getGroupNames() {
    ArrayList<String> result = new ArrayList<String>();
    Iterator<String> iterator = this.groups.keySet().iterator();
    while (iterator.hasNext()) {
      result.add(iterator.next());
    }
    return result;
  }
  
  public synchronized Member getMember(String id) {
  	Member member = null;
  	String[] splitId = id.split(",");
  	// Anything that does not split into exactly three parts, such as a bare group name, gives
  	// null.
  	if (splitId.length == 3) {
  		Group group;
  		if ((group = this.groups.get(splitId[0])) != null) {
  			member = group.getMember(splitId[1], id);
  		}
  	}
  	return member;
  }
  
  public synchronized boolean isGroup(String groupName) {
    return this.groups.get(groupName) != null ? true : false;
  }
  
  public synchronized boolean addGroup(String groupName) {
    int nbr = this.groupCounter;
    // A new name is added only while there are fewer than 20 groups. The result is found by
    // comparing the counter before and after.
    if (this.groupCounter < 20 && this.groups.get(groupName) == null) {
      this.groups.put(groupName, new Group(groupName));
      this.groupCounter++;
    }
    return nbr != this.groupCounter ? true : false;
  }
  
  public synchronized String addMember(String groupName, String memberName, Client client) {
  	String result = null;
  	// The millisecond suffix gives a name registered again later a different id, so ids from the
  	// earlier registration stop matching. The id is built even if the add fails, and in that case
  	// null is returned.
  	String id = groupName + "," + memberName + "," + System.currentTimeMillis();
    Group group = this.groups.get(groupName);
    if (group != null && group.addMember(id, memberName, client)) {
      result = id;
    }
    return result;
  }
  
  public synchronized boolean removeGroup(String groupName) {
    int nbr = this.groupCounter;
    // Removing a group discards all of its members with it.
    if (this.groups.remove(groupName) != null) {
      this.groupCounter--;
    }
    
    return nbr != this.groupCounter ? true : false;
  }
  
  public synchronized boolean removeMember(String id) {
    boolean result = false;
    String[] splitId = id.split(",");
    if (splitId.length == 3) {
    	Group group;
    	if ((group = this.groups.get(splitId[0])) != null) {
    		// The id is passed whole so that Group can check it against the stored id as well as
    		// the name.
    		result = group.removeMember(splitId[1], id);
    	}
    }
    return result;
  }
  
  public synchronized ArrayList<String> getMemberNames(String groupName) {
  	ArrayList<String> result = new ArrayList<String>();
  	Group group;
  	if ((group = this.groups.get(groupName)) != null) {
  		group.getMemberNames(result);
  	}
  	return result;
  }
  
  public synchronized ArrayList<String> getMemberIds(String groupName) {
  	ArrayList<String> result = new ArrayList<String>();
  	Group group;
  	if ((group = this.groups.get(groupName)) != null) {
  		group.getMemberIds(result);
  	}
  	return result;
  }
  
  public synchronized boolean setLocation(String id, String x, String y) {
  	boolean result = false;
  	String[] splitId = id.split(",");
  	if (splitId.length == 3) {
  		Group group;
  		Member member;
  		// x is stored as the longitude and y as the latitude, both as the strings given.
  		if ((group = this.groups.get(splitId[0])) != null && (member = group.getMember(splitId[1], id)) != null) {
  			member.setLongitude(x);
  			member.setLatitude(y);
  			result = true;
  		}
  	}
  	return result;
  }
  
  public synchronized int nbrOfMembers(String groupName) {
    Group group = this.groups.get(groupName);
    // -1 tells a missing group apart from an empty one, which gives 0.
    return group != null ? group.getMemberCounter() : -1;
  }
}
