/*
 * Stand-in for the WebView package installed on the device, which Robolectric lacks:
 * WebView.getCurrentWebViewPackage() answers a current system WebView (Capacitor checks its major
 * version), and a page that Robolectric has loaded reports itself fully loaded (progress 100), as the
 * device's WebView does when it calls onPageFinished. Registered for every Robolectric run in
 * src/test/resources/robolectric.properties.
 */
package device;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowInstalledWebView extends ShadowWebView {

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo p = new PackageInfo();
        p.packageName = "com.google.android.webview";
        p.versionName = "120.0.6099.230";
        return p;
    }

    @Implementation
    protected int getProgress() {
        return 100;
    }
}
