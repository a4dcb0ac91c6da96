package chat.rocket.reactnative;

import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the host chat app's model of a payload's "ejson", read by Gson.
 */
public class Ejson {
  String host;
  Sender sender;

  /**
   * The sender's avatar on the host, or null when either is unknown.
   */
  public String getAvatarUri() {
    if (StringUtils.isBlank(host) || sender == null || StringUtils.isBlank(sender.username)) {
      return null;
    }
    return StringUtils.removeEnd(host, "/") + "/avatar/" + sender.username;
  }

  static class Sender {
    String username;
  }
}
