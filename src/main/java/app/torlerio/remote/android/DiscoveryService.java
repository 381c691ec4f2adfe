/*
 * Finds hosts that advertise a DNS-SD service and turns each one into a list of reachable peers
 * for a listener. Each found service is resolved in one of two ways. Android 14 and later use
 * NsdManager, one resolution at a time through a queue; older versions use a separate blocking
 * resolver on a thread pool. Either way, the TXT attributes, the port and the IPv6 addresses are
 * checked, and the endpoints are then probed over TCP with a nonce exchange, with retries. Every
 * asynchronous step captures the generation and the running flag and rechecks them before acting,
 * so stop or refresh silently cancels older work. Successful probes are published to the listener
 * as a list sorted by name.
 */
package app.torlerio.remote.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Finds TorleRio Remote hosts over DNS-SD, resolves each one to IPv6 endpoints, and checks each
 * endpoint with a TCP probe. Only hosts whose probe succeeds are published. Any result from an
 * earlier generation is dropped.
 */
final class DiscoveryService {
    /**
     * onDiscoveryError always arrives through the main-thread handler. onPeersChanged and
     * onSearchStateChanged can also run on whatever thread calls start or stop, or on an
     * NsdManager callback thread.
     */
    interface Listener {
        void onPeersChanged(List<RemotePeer> peers);
        void onSearchStateChanged(boolean active, String error);
        void onDiscoveryError(String message);
    }

    /**
     * The service type has no trailing domain, which is the form NsdManager.discoverServices
     * accepts.
     */
    private static final String SERVICE_TYPE = "_torlerio-remote._tcp";
    private final NsdManager nsdManager;
    private final ConnectivityManager connectivityManager;
    private final IdentityStore identityStore;
    private final Listener listener;
    private final WifiManager.MulticastLock multicastLock;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Resolutions and probes block, for several seconds per connect and read plus sleeps between
     * rounds, so a cached pool gives each one its own thread. shutdownNow interrupts them.
     */
    private final ExecutorService probeExecutor = Executors.newCachedThreadPool();
    /**
     * Runs the delayed re-probe after a failed cycle. The re-probe itself blocks this single
     * thread, so retries for different services run one after another.
     */
    private final ScheduledExecutorService retryExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Used only on the Android 14+ path; holds found services waiting for resolveService, because
     * resolveNext issues just one resolution at a time.
     */
    private final ArrayDeque<NsdServiceInfo> resolveQueue = new ArrayDeque<>();
    /**
     * Keyed by the service name as found, which is also what onServiceLost removes. publishPeers
     * sorts, so insertion order never reaches the listener.
     */
    private final Map<String, RemotePeer> peersByService = new LinkedHashMap<>();
    /**
     * Holds errorKey values, so each service reports at most one error per generation until a
     * successful probe removes its entry.
     */
    private final Set<String> reportedResolutionErrors = ConcurrentHashMap.newKeySet();
    /**
     * Keeps a repeated onServiceFound for the same name in the same generation from starting a
     * second legacy resolution while the first is still running.
     */
    private final Set<String> legacyResolutionsInFlight = ConcurrentHashMap.newKeySet();
    private final LegacyDnsSdResolver legacyDnsSdResolver;

    /**
     * Volatile because probe, retry and NsdManager threads read it.
     */
    private volatile boolean running;
    // Bumped on every start/stop so callbacks from an earlier search are ignored.
    private volatile long generation;
    /**
     * True while a resolveService call is outstanding. The matching-generation callback clears it,
     * and so does stop.
     */
    private boolean resolving;

    DiscoveryService(Context context, IdentityStore identityStore, Listener listener) {
        // Holding only the application context keeps the long-lived service from retaining the
        // caller's context.
        Context appContext = context.getApplicationContext();
        nsdManager = appContext.getSystemService(NsdManager.class);
        connectivityManager = appContext.getSystemService(ConnectivityManager.class);
        this.identityStore = identityStore;
        this.listener = listener;
        legacyDnsSdResolver = new LegacyDnsSdResolver(appContext);
        WifiManager wifiManager = appContext.getSystemService(WifiManager.class);
        // Wi-Fi filters multicast unless a multicast lock is held, and mDNS depends on multicast.
        // Without a WifiManager the lock is null and all lock handling is skipped.
        multicastLock = wifiManager == null ? null : wifiManager.createMulticastLock("TorleRioRemoteDiscovery");
        // Not reference-counted, so a single release undoes any number of acquires.
        if (multicastLock != null) multicastLock.setReferenceCounted(false);
    }

    /**
     * Does nothing while already running. If discoverServices throws, for example a
     * SecurityException without the needed permission, the flag and the lock are rolled back and
     * the error is reported as an inactive search.
     */
    void start() {
        if (running) return;
        AppLog.i("Local network discovery starting");
        running = true;
        generation++;
        if (multicastLock != null && !multicastLock.isHeld()) multicastLock.acquire();
        discoveryListener = new DiscoveryCallbacks();
        try {
            nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        } catch (RuntimeException e) {
            running = false;
            releaseMulticastLock();
            AppLog.e("Unable to start local network discovery", e);
            listener.onSearchStateChanged(false, permissionMessage(e));
        }
    }

    /**
     * stop bumps the generation and empties the peers, then start bumps it again. The old
     * listener's late onDiscoveryStopped is then filtered out by its identity check.
     */
    void refresh() {
        stop();
        start();
    }

    /**
     * Also safe to call when not running: it always publishes an empty list and reports the search
     * as inactive.
     */
    void stop() {
        // The generation is bumped before any state is cleared, so worker threads that recheck it
        // drop their results instead of writing into the reset collections.
        generation++;
        boolean wasRunning = running;
        running = false;
        resolving = false;
        resolveQueue.clear();
        peersByService.clear();
        reportedResolutionErrors.clear();
        legacyResolutionsInFlight.clear();
        legacyDnsSdResolver.cancelPending();
        // stopServiceDiscovery is only called when a start succeeded and did not later fail, since
        // onStartDiscoveryFailed clears running.
        if (wasRunning) {
            try { nsdManager.stopServiceDiscovery(discoveryListener); } catch (RuntimeException ignored) {}
        }
        releaseMulticastLock();
        publishPeers();
        listener.onSearchStateChanged(false, null);
    }

    /**
     * Final teardown: shutdownNow interrupts probe threads, which makes a sleeping probeResolved
     * or a blocked legacy resolve return.
     */
    void shutdown() {
        stop();
        legacyDnsSdResolver.shutdown();
        probeExecutor.shutdownNow();
        retryExecutor.shutdownNow();
    }

    /**
     * Ethernet is checked before Wi-Fi, so a network with both transports reports "wired". A null
     * network or missing capabilities give "unknown".
     */
    String networkType(RemotePeer peer) {
        if (peer.network() == null) return "unknown";
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(peer.network());
        if (capabilities == null) return "unknown";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "wired";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
        return "unknown";
    }

    /**
     * A new listener for every start: NsdManager keeps a stopped listener registered until its
     * stop callback arrives, and refuses to start with one that is still registered.
     */
    private volatile NsdManager.DiscoveryListener discoveryListener;

    private final class DiscoveryCallbacks implements NsdManager.DiscoveryListener {
        @Override public void onDiscoveryStarted(String serviceType) {
            AppLog.i("Local network discovery started");
            listener.onSearchStateChanged(true, "Searching for compatible devices on the same network…");
        }
        /**
         * Android 14 added getHostAddresses, which returns every address of a resolved service;
         * older versions go through the legacy resolver on a pool thread instead.
         */
        @Override public void onServiceFound(NsdServiceInfo serviceInfo) {
            if (!running) return;
            AppLog.i("DNS-SD service found: name=" + serviceInfo.getServiceName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                resolveQueue.offer(serviceInfo);
                resolveNext();
            } else {
                long currentGeneration = generation;
                // The key includes the generation, so an entry left by an older search can never
                // block a resolution in the current one.
                String resolutionKey = errorKey(serviceInfo.getServiceName(), currentGeneration);
                if (!legacyResolutionsInFlight.add(resolutionKey)) return;
                probeExecutor.execute(() -> {
                    try {
                        probeLegacyResolved(serviceInfo, currentGeneration);
                    } finally {
                        // Removing the key in finally lets a later onServiceFound for the same
                        // name resolve again once this attempt ends, however it ends.
                        legacyResolutionsInFlight.remove(resolutionKey);
                    }
                });
            }
        }
        /**
         * Runs without a generation check; removing an absent key simply republishes the unchanged
         * list.
         */
        @Override public void onServiceLost(NsdServiceInfo serviceInfo) {
            // Like every change to peersByService, this runs on the main thread.
            mainHandler.post(() -> {
                peersByService.remove(serviceInfo.getServiceName());
                publishPeers();
            });
        }
        @Override public void onDiscoveryStopped(String serviceType) {
            AppLog.i("Local network discovery stopped");
            // A search stopped by refresh confirms late; it says nothing of the one now running.
            if (this != discoveryListener) return;
            listener.onSearchStateChanged(false, null);
        }
        /**
         * Rolls back the same way as the exception path in start.
         */
        @Override public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            running = false;
            releaseMulticastLock();
            AppLog.e("Local network discovery failed to start: code=" + errorCode);
            listener.onSearchStateChanged(false, "Unable to start searching for nearby devices (" + errorCode + ").");
        }
        /**
         * running is left unchanged here; only the listener is told.
         */
        @Override public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            listener.onSearchStateChanged(false, "An error occurred while stopping the search (" + errorCode + ").");
        }
    }

    /**
     * Serializes native resolutions: each callback clears resolving and calls resolveNext again to
     * drain the queue. For example, three services found at once give one active resolution and
     * two queued ones, and each completion pulls the next.
     */
    private void resolveNext() {
        if (!running || resolving) return;
        NsdServiceInfo info = resolveQueue.poll();
        if (info == null) return;
        resolving = true;
        long currentGeneration = generation;
        try {
            nsdManager.resolveService(info, new NsdManager.ResolveListener() {
                @Override public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                    // A stale callback returns without touching resolving, because stop has
                    // already reset it for the new search.
                    if (!running || currentGeneration != generation) return;
                    resolving = false;
                    reportResolutionError(serviceInfo.getServiceName(), currentGeneration,
                            "Unable to obtain an IPv6 address for " + serviceInfo.getServiceName()
                                    + " because Android DNS-SD resolution failed (" + errorCode + ").", null);
                    resolveNext();
                }
                @Override public void onServiceResolved(NsdServiceInfo serviceInfo) {
                    if (!running || currentGeneration != generation) return;
                    resolving = false;
                    // Probing leaves the NsdManager callback thread because it blocks for seconds.
                    probeExecutor.execute(() -> probeNativeResolved(serviceInfo, currentGeneration));
                    resolveNext();
                }
            });
        } catch (RuntimeException e) {
            if (running && currentGeneration == generation) {
                resolving = false;
                reportResolutionError(info.getServiceName(), currentGeneration,
                        "Unable to obtain an IPv6 address for " + info.getServiceName()
                                + " because Android DNS-SD resolution could not start.", e);
                resolveNext();
            }
        }
    }

    /**
     * The resolve call blocks, so the generation is checked again after it returns in case stop
     * ran meanwhile.
     */
    private void probeLegacyResolved(NsdServiceInfo serviceInfo, long currentGeneration) {
        if (!running || currentGeneration != generation) return;
        try {
            LegacyDnsSdResolver.Result legacy = legacyDnsSdResolver.resolve(serviceInfo.getServiceName());
            if (!running || currentGeneration != generation) return;
            for (String diagnostic : legacy.diagnostics()) {
                AppLog.i("JmDNS SRV/TXT/A/AAAA result: service=" + legacy.serviceName() + ' ' + diagnostic);
            }
            List<ResolvedEndpoint> endpoints = new ArrayList<>();
            for (LegacyDnsSdResolver.Endpoint endpoint : legacy.endpoints()) {
                endpoints.add(new ResolvedEndpoint(endpoint.address(), endpoint.network()));
            }
            // The found name stays the service key, matching the name onServiceLost later removes.
            probeResolved(new ResolvedService(serviceInfo.getServiceName(), legacy.serviceName(), legacy.serverName(),
                    legacy.port(), legacy.attributes(), endpoints, legacy.ipv4Addresses()), currentGeneration);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which shutdownNow sets, and ends without reporting an
            // error.
            Thread.currentThread().interrupt();
        } catch (LegacyDnsSdResolver.ResolveException | RuntimeException e) {
            reportResolutionError(serviceInfo.getServiceName(), currentGeneration,
                    "Unable to obtain an IPv6 address for " + serviceInfo.getServiceName() + " from DNS-SD.", e);
        }
    }

    /**
     * IPv6 addresses become endpoints on the service's network; every other address is kept only
     * for the error message.
     */
    private void probeNativeResolved(NsdServiceInfo serviceInfo, long currentGeneration) {
        if (!running || currentGeneration != generation) return;
        Network network = serviceInfo.getNetwork();
        List<ResolvedEndpoint> endpoints = new ArrayList<>();
        List<String> otherAddresses = new ArrayList<>();
        for (InetAddress address : serviceInfo.getHostAddresses()) {
            if (address instanceof Inet6Address ipv6) endpoints.add(new ResolvedEndpoint(ipv6, network));
            else otherAddresses.add(address.getHostAddress());
        }
        AppLog.i("Android DNS-SD SRV/TXT/address result: service=" + serviceInfo.getServiceName()
                + " port=" + serviceInfo.getPort()
                + " ipv6=" + endpointAddressStrings(endpoints) + " other=" + otherAddresses);
        probeResolved(new ResolvedService(serviceInfo.getServiceName(), serviceInfo.getServiceName(), "",
                serviceInfo.getPort(), serviceInfo.getAttributes(), endpoints, otherAddresses), currentGeneration);
    }

    /**
     * Checks run in order: TXT compatibility, then SRV port, then presence of IPv6 endpoints, each
     * reported once per generation. Then up to three rounds try every endpoint, 5 s apart, and the
     * first one that answers wins.
     */
    private void probeResolved(ResolvedService resolved, long currentGeneration) {
        // Built before the generation check; it only reads the attribute map.
        Candidate candidate = Candidate.from(resolved.attributes(), resolved.fallbackName());
        if (!running || currentGeneration != generation) return;
        if (candidate == null) {
            reportResolutionError(resolved.serviceKey(), currentGeneration,
                    "Found " + resolved.fallbackName() + ", but its DNS-SD TXT record is not compatible with TorleRio Remote.", null);
            return;
        }
        // Valid TCP ports are 1 to 65535; 0 or a negative value means no usable SRV port.
        if (resolved.port() <= 0 || resolved.port() > 65535) {
            reportResolutionError(resolved.serviceKey(), currentGeneration,
                    "Found " + candidate.name + ", but DNS-SD did not provide a valid SRV port.", null);
            return;
        }
        if (resolved.endpoints().isEmpty()) {
            String address = resolved.ipv4Addresses().isEmpty() ? "no address records"
                    : "IPv4 only: " + resolved.ipv4Addresses();
            reportResolutionError(resolved.serviceKey(), currentGeneration,
                    "Found " + candidate.name + ", but DNS-SD did not provide a usable IPv6 address (" + address + ").", null);
            return;
        }

        Exception lastFailure = null;
        for (int attempt = 0; attempt < 3; attempt++) {
            if (!running || currentGeneration != generation) return;
            if (attempt > 0) {
                // An interrupted sleep returns at once, without scheduling a retry.
                try { Thread.sleep(5000); } catch (InterruptedException e) { return; }
            }
            for (ResolvedEndpoint resolvedEndpoint : resolved.endpoints()) {
                try {
                    performProbe(resolvedEndpoint.network(), resolvedEndpoint.address(), resolved.port());
                    // The pinned flag reflects the identity store at probe time, looked up by the
                    // lowercased id.
                    RemotePeer peer = new RemotePeer(candidate.id, candidate.name, resolvedEndpoint.address(),
                            resolved.port(), resolvedEndpoint.network(), candidate.busy,
                            identityStore.pinnedHash(candidate.id) != null, resolved.serviceKey());
                    // The map update moves to the main thread, and the generation is rechecked
                    // there because stop may run between the probe and the post.
                    mainHandler.post(() -> {
                        if (!running || currentGeneration != generation) return;
                        AppLog.i("Device discovery probe succeeded: name=" + candidate.name
                                + " busy=" + candidate.busy);
                        // Forgetting the recorded error lets a later failure for this service be
                        // reported again.
                        reportedResolutionErrors.remove(errorKey(resolved.serviceKey(), currentGeneration));
                        peersByService.put(resolved.serviceKey(), peer);
                        publishPeers();
                    });
                    return;
                } catch (Exception e) {
                    lastFailure = e;
                }
            }
        }
        // After three failed rounds the whole cycle reruns 15 s later on the retry thread, and
        // keeps repeating until one succeeds or the generation changes. These failures are only
        // logged, never sent to onDiscoveryError.
        if (lastFailure != null && running && currentGeneration == generation) {
            AppLog.e("Device discovery probe cycle failed: name=" + candidate.name
                    + " endpoints=" + endpointAddressStrings(resolved.endpoints()), lastFailure);
            retryExecutor.schedule(() -> {
                if (running && currentGeneration == generation) probeResolved(resolved, currentGeneration);
            }, 15, TimeUnit.SECONDS);
        }
    }

    /**
     * Logs on the calling thread right away, then hands the message to the listener on the main
     * thread after a second generation check.
     */
    private void reportResolutionError(String serviceKey, long currentGeneration, String message, Exception exception) {
        if (!running || currentGeneration != generation) return;
        String key = errorKey(serviceKey, currentGeneration);
        if (!reportedResolutionErrors.add(key)) return;
        if (exception == null) AppLog.e(message);
        else AppLog.e(message, exception);
        mainHandler.post(() -> {
            if (running && currentGeneration == generation) listener.onDiscoveryError(message);
        });
    }

    /**
     * For example, generation 4 and service "Den" give "4|Den".
     */
    private static String errorKey(String serviceKey, long generation) { return generation + "|" + serviceKey; }

    private static List<String> endpointAddressStrings(List<ResolvedEndpoint> endpoints) {
        List<String> addresses = new ArrayList<>();
        for (ResolvedEndpoint endpoint : endpoints) addresses.add(endpoint.address().getHostAddress());
        return addresses;
    }

    /**
     * A network's socket factory binds the socket to that network, so a scoped IPv6 address routes
     * over the interface it was found on. A null network falls back to a plain socket.
     */
    private void performProbe(Network network, Inet6Address address, int port) throws Exception {
        try (Socket socket = network == null ? new Socket() : network.getSocketFactory().createSocket()) {
            socket.setTcpNoDelay(true);
            // Both the connect and each read wait at most 3 s.
            socket.connect(new InetSocketAddress(address, port), 3_000);
            socket.setSoTimeout(3_000);
            // A fresh random nonce per probe means an earlier reply cannot satisfy a new probe.
            byte[] nonce = new byte[16];
            new SecureRandom().nextBytes(nonce);
            DataOutputStream output = new DataOutputStream(socket.getOutputStream());
            output.write(RemoteProtocol.makeProbeRequest(nonce));
            output.flush();
            byte[] response = new byte[40];
            // readFully demands exactly 40 bytes; a shorter reply ends in an EOF or timeout
            // exception, which counts as a failed endpoint.
            new DataInputStream(socket.getInputStream()).readFully(response);
            if (!RemoteProtocol.isValidProbeReply(response, nonce)) {
                throw new RemoteProtocol.ProtocolException("The device discovery response does not match the protocol.");
            }
        }
    }

    private void publishPeers() {
        // Copies the values, so the listener gets a snapshot independent of later map changes.
        List<RemotePeer> peers = new ArrayList<>(peersByService.values());
        // Case-insensitive, so "alpha" sorts before "Bravo".
        peers.sort(Comparator.comparing(RemotePeer::name, String.CASE_INSENSITIVE_ORDER));
        listener.onPeersChanged(peers);
    }

    private void releaseMulticastLock() {
        // The isHeld guard lets start failures, the failed-start callback and stop all call this
        // in any order.
        if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
    }

    private static String permissionMessage(Exception e) {
        if (e instanceof SecurityException) return "Allow TorleRio Remote to access nearby devices and the local network.";
        return "Unable to search for nearby devices: " + e.getLocalizedMessage();
    }

    private record Candidate(String id, String name, boolean busy) {
        /**
         * Requires proto, tls, pair and dhello to be exactly "1", and an id that parses as a UUID;
         * a missing id throws inside the try and also yields null.
         */
        static Candidate from(Map<String, byte[]> attributes, String fallbackName) {
            if (!"1".equals(text(attributes, "proto")) || !"1".equals(text(attributes, "tls"))
                    || !"1".equals(text(attributes, "pair")) || !"1".equals(text(attributes, "dhello"))) return null;
            String id = text(attributes, "id");
            try { UUID.fromString(id); } catch (Exception e) { return null; }
            String name = text(attributes, "name");
            // A missing or blank name falls back to the service name.
            if (name == null || name.isBlank()) name = fallbackName;
            // The id is lowercased so the same host gives one identity-store key whatever case it
            // advertises. busy is true only for the value "1".
            return new Candidate(id.toLowerCase(Locale.ROOT), name, "1".equals(text(attributes, "busy")));
        }

        private static String text(Map<String, byte[]> attributes, String key) {
            // A missing key gives null, which none of the "1" comparisons match.
            byte[] value = attributes.get(key);
            return value == null ? null : new String(value, StandardCharsets.UTF_8);
        }
    }

    /**
     * serviceKey is the name as found and identifies the peer; ipv4Addresses serves only in the
     * IPv6-missing message.
     */
    private record ResolvedService(String serviceKey, String fallbackName, String serverName,
                                   int port, Map<String, byte[]> attributes,
                                   List<ResolvedEndpoint> endpoints, List<String> ipv4Addresses) {}

    /**
     * network can be null, in which case performProbe uses a plain unbound socket.
     */
    private record ResolvedEndpoint(Inet6Address address, Network network) {}
}
