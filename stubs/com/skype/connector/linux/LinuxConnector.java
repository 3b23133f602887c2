/*
 * Stand-in for the Skype client, which can no longer be had: it takes the place of the library's
 * Linux connector and answers its commands itself. Its friends are the comma-separated names in the
 * system property skype.friends; each call's statuses, one per query, are the comma-separated
 * Call.Status names in skype.call (default RINGING).
 */
package com.skype.connector.linux;

import com.skype.connector.Connector;

import java.util.ArrayList;
import java.util.List;

public final class LinuxConnector extends Connector {
  private static LinuxConnector instance;

  // Status queries of call n at n - 1; -1 once the call is finished.
  private final List<Integer> queries = new ArrayList<Integer>();

  public static synchronized Connector getInstance() {
    if (instance == null) {
      instance = new LinuxConnector();
    }
    return instance;
  }

  protected void initializeImpl() {
  }

  protected void disposeImpl() {
  }

  /**
   * This always reports ATTACHED without any Skype client, unlike the library's connector, which
   * must attach to one.
   */
  protected Status connect(int timeout) {
    setStatus(Status.ATTACHED);
    return Status.ATTACHED;
  }

  protected synchronized void sendCommand(String command) {
    String id = command.startsWith("#") ? command.substring(0, command.indexOf(' ') + 1) : "";
    String[] words = command.substring(id.length()).split(" ");
    String reply;
    if (words[0].equals("PROTOCOL")) {
      reply = "PROTOCOL 8";
    } else if (words[0].equals("SEARCH")) {
      reply = "USERS " + System.getProperty("skype.friends", "").replace(",", ", ");
    } else if (words[0].equals("CALL")) {
      queries.add(0);
      reply = "CALL " + queries.size() + " STATUS " + status(1);
    } else {
      int n = Integer.parseInt(words[2]);
      int k = queries.get(n - 1);
      String s = words[0].equals("SET") ? words[4] : k < 0 ? "FINISHED" : status(k + 1);
      queries.set(n - 1, words[0].equals("SET") || k < 0 ? -1 : k + 1);
      reply = "CALL " + n + " STATUS " + s;
    }
    fireMessageReceived(id + reply);
  }

  private static String status(int k) {
    String[] names = System.getProperty("skype.call", "RINGING").split(",");
    return names[Math.min(k, names.length) - 1];
  }
}
