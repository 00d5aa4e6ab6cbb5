package app.webview;

import android.webkit.GeolocationPermissions;

/** WebChromeClient geolocation permission callback: forwards the user's choice back to WebKit for {@code origin}. */
public final class GeolocationCallback implements L0.l_2 {

  public final GeolocationPermissions.Callback callback;
  public final String origin;

  public GeolocationCallback(String origin, GeolocationPermissions.Callback callback) {
    super();
    this.callback = callback;
    this.origin = origin;
  }

  @Override
  public final Object b(Object uncheckedPermissionGranted) {
    // Throws ClassCastException if the value is not a Boolean.
    boolean granted = (Boolean) uncheckedPermissionGranted;
    // retain is false, so WebKit asks again on the next request from this origin.
    callback.invoke(origin, granted, false);
    return E0.g_2.c;
  }
}
