/*
 * Adapts a one-argument function call into a single WebKit geolocation answer for a fixed origin.
 */
package app.webview;

import android.webkit.GeolocationPermissions;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** WebChromeClient geolocation permission callback: forwards the user's choice back to WebKit for {@code origin}. */
public final class GeolocationCallback implements Function1<Object, Object> {

  public final GeolocationPermissions.Callback callback;
  public final String origin;

  public GeolocationCallback(String origin, GeolocationPermissions.Callback callback) {
    super();
    this.callback = callback;
    this.origin = origin;
  }

  @Override
  public final Object invoke(Object uncheckedPermissionGranted) {
    // Unboxing throws NullPointerException on null and ClassCastException on a non-Boolean
    // argument.
    boolean granted = (Boolean) uncheckedPermissionGranted;
    // With false as the third argument, WebKit does not remember this decision for later requests.
    callback.invoke(origin, granted, false);
    return Unit.INSTANCE;
  }
}
