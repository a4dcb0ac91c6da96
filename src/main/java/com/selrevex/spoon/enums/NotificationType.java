/*
 * Maps the messageType strings of call push payloads to constants. parse matches the known strings
 * case-insensitively and returns null for a null type, and toString gives back the payload string.
 */
package com.selrevex.spoon.enums;

public enum NotificationType {
  INCOMING_CALL("jitsi_call_started"),
  ANSWERED_CALL("jitsi_call_answered"),
  MISSED_CALL("jitsi_call_missed"),
  IGNORE("ignore");

  protected String typeName;

  NotificationType(String name) {
    this.typeName = name;
  }

  public String toString() {
    return this.typeName;
  }

  public static NotificationType parse(String type) {
    NotificationType nt = null;
    if(type != null) {
      switch(type.toLowerCase()) {
        case "jitsi_call_started":
          nt = INCOMING_CALL;
          break;
        case "jitsi_call_answered":
          nt = ANSWERED_CALL;
          break;
        case "jitsi_call_missed":
          nt = MISSED_CALL;
          break;
        case "ignore":
          nt = IGNORE;
          break;
      }
      // Text matching no known string goes to valueOf, which accepts only exact constant names
      // such as INCOMING_CALL and throws IllegalArgumentException for anything else.
      if(nt == null) {
        nt = NotificationType.valueOf(type);
      }
    }
    return nt;
  }
}
