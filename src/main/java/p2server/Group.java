/*
 * Holds up to 20 members of one named group, keyed by member name, each with the full id it was
 * registered under. A member is returned or removed only when the caller supplies both the name
 * and that exact id. memberCounter rises and falls with successful adds and removes. Group has no
 * locking of its own; GroupManager calls into it from synchronized methods.
 */
package p2server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

class Group {
  private HashMap<String, Member> group;
  private int memberCounter;
  private String groupName;
  
  
  public Group(String groupName) {
    this.group = new HashMap<String, Member>();
    this.memberCounter = 0;
    this.groupName = groupName;
  }
  
  public int getMemberCounter() {
  	return this.memberCounter;
  }
  
  public Member getMember(String memberName, String id) {
  	Member member = this.group.get(memberName);
  	// A known name with a different or older id gives null, the same as an unknown name.
  	if (member != null && member.getId().equals(id)) {
  		return member;
  	}
  	else {
  		return null;
  	}
  }
  
  public boolean isMember(String memberName, String id) {
  	return this.getMember(memberName, id) != null ? true : false;
  }
  
  public boolean addMember(String id, String memberName, Client client) {
    boolean result = false;
    // Duplicate names are refused, as is any add once 20 members exist; with 20 members, even a
    // new name returns false and nothing changes.
    if (this.group.get(memberName) == null && this.memberCounter < 20) {
      this.group.put(memberName, new Member(id, client));
      this.memberCounter++;
      result = true;
    }
    return result;
  }
  
  public boolean removeMember(String memberName, String id) {
  	boolean result = false;
  	Member member;
  	if ((member = this.getMember(memberName, id)) != null && member.getId().equals(id)) {
  		this.group.remove(memberName);
  		this.memberCounter--;
  		result = true;
  	}
  	return result;
	}
  
  /**
   * Appends to the caller's list instead of returning a new one; the order follows the HashMap,
   * not the order in which members joined.
   */
  public void getMemberNames(ArrayList<String> result) {
    Iterator<String> names = this.group.keySet().iterator();
    while (names.hasNext()) {
      result.add(names.next());
    }
  }
  
  public void getMemberIds(ArrayList<String> result) {
  	Iterator<String> names = this.group.keySet().iterator();
  	while (names.hasNext()) {
  		result.add(this.group.get(names.next()).getId());
  	}
  }
}
