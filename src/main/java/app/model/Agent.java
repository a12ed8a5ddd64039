/*
 * Builds a chat agent from a Hashtable of fields and reports whether it can take a chat.
 */
package app.model;

import app.dialcode.ChatUtils;

import java.util.Hashtable;

public class Agent {

  private String id;
  private String name;
  private boolean available;
  private boolean engaged;

  public Agent(Hashtable agent){
    id = ChatUtils.asString(agent.get("id"));
    name = ChatUtils.asString(agent.get("name"));
    // Either "available" or "true", in any letter case, counts as an available status.
    available = ChatUtils.asString(agent.get("status")).equalsIgnoreCase("available")||ChatUtils.asString(agent.get("status")).equalsIgnoreCase("true");
    engaged = ChatUtils.asBoolean(agent.get("is_engaged"));
  }

  private boolean isEngaged() {
    return engaged;
  }

  private boolean isAvailable() {
    return available;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }
  
  /**
   * Ready only when available and not engaged; an engaged agent is never ready.
   */
  public boolean isReady(){
	  return (!isEngaged() && isAvailable());
  }
}
