package app.webview;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Three untyped collections with no behavior; all start empty.
 */
public final class SessionRegistry {
  public final HashMap byKey = new HashMap<>();
  public final HashSet activeIds = new HashSet<>();
  public final HashSet pendingIds = new HashSet<>();
}
