/*
 * Holds one raw map and two raw sets, each created empty and final.
 */
package app.webview;

import java.util.HashMap;
import java.util.HashSet;

public final class SessionRegistry {
  public final HashMap jobs = new HashMap<>();
  public final HashSet done = new HashSet<>();
  public final HashSet canceled = new HashSet<>();
}
