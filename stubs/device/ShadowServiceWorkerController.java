/*
 * Stand-in for the device WebView's ServiceWorkerController, which Robolectric cannot give (no
 * WebView provider): getInstance() hands out one controller that keeps the client Capacitor sets.
 * Registered for every Robolectric run in src/test/resources/robolectric.properties.
 */
package device;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    private static final Controller CONTROLLER = new Controller();

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }

    static final class Controller extends ServiceWorkerController {
        ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            this.client = client;
        }
    }
}
