/*
 * Stand-in for the device's network service discovery: Robolectric's NsdManager only records
 * listeners, so this one browses and resolves DNS-SD services over mDNS for real with JmDNS, on the
 * interface address in $LAN_IP (JmDNS's own choice when unset), and calls the app's listeners as
 * Android does. Registered for every Robolectric run in src/test/resources/robolectric.properties.
 */
package device;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.impl.JmDNSImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNsdManager;

@Implements(NsdManager.class)
public class ShadowMdnsNsdManager extends ShadowNsdManager {

    /** The device's mDNS responder: started once, up for the life of the process. */
    private static JmDNS mdns;
    /** Each discovery's DNS-SD type and JmDNS listener. */
    private final Map<NsdManager.DiscoveryListener, Map.Entry<String, ServiceListener>> browsing =
            new ConcurrentHashMap<>();

    private static synchronized JmDNS mdns() throws IOException, InterruptedException {
        if (mdns == null) {
            String ip = System.getenv("LAN_IP");
            mdns = JmDNS.create(ip != null ? InetAddress.getByName(ip) : null);
            // On the device it is up before any app browses; a query sent while it still starts
            // can go unanswered, so its start is waited for (5 s at most).
            for (int i = 0; i < 50 && !((JmDNSImpl) mdns).isAnnounced(); i++) Thread.sleep(100);
        }
        return mdns;
    }

    /** "_phsprint._tcp" as Android names it, "_phsprint._tcp.local." as DNS-SD does. */
    private static String dnsType(String type) {
        return type.replaceAll("\\.$", "") + ".local.";
    }

    @Implementation
    @Override
    protected void discoverServices(String type, int protocol, NsdManager.DiscoveryListener l) {
        ServiceListener s = new ServiceListener() {
            @Override public void serviceAdded(ServiceEvent e) { l.onServiceFound(info(e.getName(), type)); }
            @Override public void serviceRemoved(ServiceEvent e) { l.onServiceLost(info(e.getName(), type)); }
            @Override public void serviceResolved(ServiceEvent e) { }
        };
        try {
            mdns().addServiceListener(dnsType(type), s);
            browsing.put(l, Map.entry(dnsType(type), s));
            l.onDiscoveryStarted(type);
        } catch (IOException | InterruptedException e) {
            l.onStartDiscoveryFailed(type, NsdManager.FAILURE_INTERNAL_ERROR);
        }
    }

    @Implementation
    @Override
    protected void stopServiceDiscovery(NsdManager.DiscoveryListener l) {
        Map.Entry<String, ServiceListener> b = browsing.remove(l);
        if (b == null) throw new IllegalArgumentException("listener not registered");
        mdns.removeServiceListener(b.getKey(), b.getValue());
        l.onDiscoveryStopped(b.getKey());
    }

    @Implementation
    @Override
    protected void resolveService(NsdServiceInfo service, NsdManager.ResolveListener l) {
        ServiceInfo s;
        try {
            s = mdns().getServiceInfo(dnsType(service.getServiceType()), service.getServiceName(), 3000);
        } catch (IOException | InterruptedException e) {
            s = null;
        }
        if (s == null || s.getPort() == 0) {
            l.onResolveFailed(service, NsdManager.FAILURE_INTERNAL_ERROR);
            return;
        }
        NsdServiceInfo r = info(s.getName(), service.getServiceType());
        r.setPort(s.getPort());
        List<InetAddress> hosts = new ArrayList<>(Arrays.asList(s.getInet4Addresses()));
        hosts.addAll(Arrays.asList(s.getInet6Addresses()));
        r.setHostAddresses(hosts);
        for (String key : Collections.list(s.getPropertyNames())) r.setAttribute(key, s.getPropertyString(key));
        l.onServiceResolved(r);
    }

    private static NsdServiceInfo info(String name, String type) {
        NsdServiceInfo i = new NsdServiceInfo();
        i.setServiceName(name);
        i.setServiceType(type);
        return i;
    }
}
