/*
 * Resolves a DNS-SD service instance by name on every Wi-Fi and Ethernet network at once, starting
 * a temporary JmDNS client for each chosen local address and merging what they answer.
 * findLanBindings picks at most one IPv4 and one IPv6 source address per network. resolve then
 * runs query for each binding on the cached thread pool and waits for them all under one shared
 * deadline. It merges the first server, port and TXT set found with the de-duplicated IPv6
 * endpoints and IPv4 strings. The futures are held in activeQueries, so cancelPending or shutdown
 * on another thread can interrupt a resolve in progress.
 */
package app.torlerio.remote.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

final class LegacyDnsSdResolver {
    private static final String SERVICE_TYPE = "_torlerio-remote._tcp.local.";
    /**
     * Bounds the polling loop inside each query; resolve waits this long plus 2,000 ms in total.
     */
    private static final long RESOLVE_TIMEOUT_MS = 5_000;
    /**
     * Pause between polls while no answer, or no IPv6 address, has arrived yet.
     */
    private static final long POLL_INTERVAL_MS = 150;

    private final ConnectivityManager connectivityManager;
    /**
     * A cached pool starts a thread for each submitted query, so all bindings are queried in
     * parallel rather than one after another.
     */
    private final ExecutorService queryExecutor =
            Executors.newCachedThreadPool();
    // Futures of in-flight per-interface queries, tracked so they can be cancelled.
    private final Set<Future<?>> activeQueries =
            ConcurrentHashMap.newKeySet();

    /**
     * A null ConnectivityManager is not rejected here; findLanBindings reports it as a
     * ResolveException on each resolve call.
     */
    LegacyDnsSdResolver(Context context) {
        connectivityManager = context.getApplicationContext().getSystemService(
                ConnectivityManager.class
        );
    }

    /**
     * Blocks the caller for up to about 7 s. It returns once every binding has answered, failed or
     * timed out, and throws ResolveException if no binding produced a Partial.
     */
    Result resolve(String serviceName) throws ResolveException, InterruptedException {
        // Resolve against every live LAN address in parallel; any interface that
        // answers contributes to the result.
        List<Binding> bindings = findLanBindings();
        if (bindings.isEmpty()) {
            throw new ResolveException(
                    "No active Wi-Fi or Ethernet address is available for mDNS."
            );
        }
        List<Callable<Partial>> tasks = new ArrayList<>();
        for (Binding binding : bindings) {
            // The lambda captures the loop variable, so each task queries its own binding.
            tasks.add(() -> query(binding, serviceName));
        }

        List<Future<Partial>> futures = new ArrayList<>();
        for (Callable<Partial> task : tasks) {
            Future<Partial> future = queryExecutor.submit(task);
            futures.add(future);
            // Futures are added in binding order, so futures.get(i) pairs with bindings.get(i) in
            // the wait loop below.
            activeQueries.add(future);
        }

        List<Partial> partials = new ArrayList<>();
        List<String> diagnostics = new ArrayList<>();
        // One deadline of 7,000 ms (5,000 + 2,000) is shared by all futures. The extra 2,000 ms
        // covers a query's last wait, sleep and close running past its own 5,000 ms loop. Once it
        // passes, the bindings still unfinished are recorded as timed out without waiting; those
        // already done keep their result.
        long deadline = System.nanoTime() +
                TimeUnit.MILLISECONDS.toNanos(RESOLVE_TIMEOUT_MS + 2_000);
        // Only the cause of the last failing binding becomes the ResolveException cause; earlier
        // causes survive only as diagnostic text.
        Throwable lastCause = null;

        try {
            for (int i = 0; i < futures.size(); i++) {
                Future<Partial> future = futures.get(i);
                Binding binding = bindings.get(i);
                try {
                    long remaining = deadline - System.nanoTime();
                    // A future that finished before the deadline is still collected: get with a
                    // zero or negative timeout returns at once when the future is done.
                    if (remaining <= 0 && !future.isDone()) {
                        diagnostics.add(bindingDescription(binding) + ": timed out");
                        continue;
                    }
                    Partial partial = future.get(remaining, TimeUnit.NANOSECONDS);
                    partials.add(partial);
                    // Successful per-binding summaries go into diagnostics too, so
                    // Result.diagnostics describes every binding, not only the failed ones.
                    diagnostics.add(partial.diagnostic());
                } catch (CancellationException error) {
                    // Surface as an interrupt when this thread itself was interrupted;
                    // otherwise record it as a cancelled query.
                    if (Thread.currentThread().isInterrupted()) {
                        // isInterrupted does not clear the flag, so the interrupt status stays set
                        // for the caller. An interrupt during future.get throws
                        // InterruptedException directly from this method.
                        throw new InterruptedException();
                    }
                    // Reached when cancelPending cancelled this future from another thread while
                    // resolve was waiting.
                    diagnostics.add(bindingDescription(binding) + ": cancelled");
                } catch (TimeoutException error) {
                    diagnostics.add(bindingDescription(binding) + ": timed out");
                } catch (ExecutionException error) {
                    lastCause = error.getCause();
                    // The task's own exception, such as the IOException from query, arrives
                    // wrapped; its message is recorded per binding.
                    diagnostics.add(bindingDescription(binding) + ": " + safeMessage(error.getCause()));
                }
            }
        } finally {
            // Runs on every exit, including an interrupt. Unfinished queries are cancelled with
            // interruption, which ends their polling loop, and each future leaves activeQueries.
            for (Future<?> future : futures) {
                activeQueries.remove(future);
                if (!future.isDone()) {
                    future.cancel(true);
                }
            }
        }

        // Every binding failed, so the message lists each binding's reason joined by "; ".
        if (partials.isEmpty()) {
            throw new ResolveException(
                    "DNS-SD SRV/TXT/AAAA query failed on every LAN interface: " +
                            String.join("; ", diagnostics),
                    lastCause
            );
        }

        Map<String, byte[]> attributes = new LinkedHashMap<>();
        Map<String, Endpoint> endpoints = new LinkedHashMap<>();
        Set<String> ipv4Addresses = new LinkedHashSet<>();
        // An empty server and a port of 0 mean unset, and the first partial in binding order that
        // supplies a value wins. Example: a partial with server "" and port 0, then one with a
        // server name and port 8080, gives that second partial's server and 8080.
        String server = "";
        int port = 0;
        for (Partial partial : partials) {
            if (server.isBlank() && !partial.serverName().isBlank()) {
                server = partial.serverName();
            }
            if (port == 0 && partial.port() > 0) {
                port = partial.port();
            }
            // Keep the first non-empty TXT set instead of merging duplicates.
            if (attributes.isEmpty() && !partial.attributes().isEmpty()) {
                // Copies the arrays so the Result does not share byte arrays with the Partial.
                attributes.putAll(copyAttributes(partial.attributes()));
            }
            for (Endpoint endpoint : partial.endpoints()) {
                // The key is network plus address, so the same IPv6 address returned by both the
                // IPv4 and IPv6 binding of one network is kept once, the first one seen.
                endpoints.putIfAbsent(
                        endpoint.network() + "|" + endpoint.address().getHostAddress(),
                        endpoint
                );
            }
            ipv4Addresses.addAll(partial.ipv4Addresses());
        }

        // The collections are unmodifiable wrappers over fresh copies, but the byte arrays inside
        // attributes can still be written.
        return new Result(
                serviceName,
                server,
                port,
                Collections.unmodifiableMap(attributes),
                Collections.unmodifiableList(new ArrayList<>(endpoints.values())),
                Collections.unmodifiableList(new ArrayList<>(ipv4Addresses)),
                Collections.unmodifiableList(new ArrayList<>(diagnostics))
        );
    }

    /**
     * After shutdownNow the executor accepts no more tasks, so a later resolve fails when it
     * submits a query.
     */
    void shutdown() {
        cancelPending();
        queryExecutor.shutdownNow();
    }

    // Cancel this resolver's outstanding per-interface queries.
    void cancelPending() {
        // The concurrent key set can be iterated while resolve adds or removes futures on another
        // thread. A cancelled future makes resolve record that binding as cancelled.
        for (Future<?> future : activeQueries) {
            future.cancel(true);
        }
        activeQueries.clear();
    }

    /**
     * Polls until an answer with at least one IPv6 address arrives, the thread is interrupted, or
     * 5,000 ms pass. An answer with only IPv4 addresses is still returned at the deadline with
     * empty endpoints, and only no answer at all throws.
     */
    private Partial query(Binding binding, String instanceName) throws Exception {
        long deadline = System.nanoTime() +
                TimeUnit.MILLISECONDS.toNanos(RESOLVE_TIMEOUT_MS);
        ServiceInfo info = null;
        JmDNS jmdns = null;
        try {
            // The client is bound to this binding's local address, so its traffic goes through
            // that interface and address.
            jmdns = JmDNS.create(
                    binding.localAddress(),
                    "TorleRioRemote-" + binding.networkInterface().getName()
            );
            // Poll with short bounded waits so an interrupt ends this thread
            // promptly instead of blocking in one long getServiceInfo call.
            while ((info == null || info.getInet6Addresses().length == 0) &&
                    !Thread.currentThread().isInterrupted() &&
                    System.nanoTime() < deadline) {
                // The wait per call is clamped to 1 to 1,000 ms. Example: 3,400 ms left gives
                // 1,000; 0.4 ms left truncates to 0 and is raised to 1.
                long remaining = Math.min(
                        1_000,
                        Math.max(1, TimeUnit.NANOSECONDS.toMillis(
                                deadline - System.nanoTime()))
                );
                ServiceInfo next = jmdns.getServiceInfo(
                        SERVICE_TYPE,
                        instanceName,
                        true,
                        remaining
                );
                // A null answer does not erase an earlier one, so an IPv4-only answer is kept
                // while waiting for IPv6.
                if (next != null) {
                    info = next;
                }
                if ((info == null || info.getInet6Addresses().length == 0) &&
                        System.nanoTime() < deadline) {
                    // An interrupt here throws InterruptedException out of query, which resolve
                    // receives as an ExecutionException.
                    Thread.sleep(POLL_INTERVAL_MS);
                }
            }
            // Also reached when an interrupt ended the loop before any answer arrived.
            if (info == null) {
                throw new IOException("service information did not resolve within " +
                        RESOLVE_TIMEOUT_MS + " ms");
            }

            List<Endpoint> endpoints = new ArrayList<>();
            // Each address is tagged with the binding's network. Link-local ones gain this
            // interface's scope when they have none.
            for (Inet6Address address : info.getInet6Addresses()) {
                endpoints.add(new Endpoint(
                        addScopeIfNeeded(address, binding.networkInterface()),
                        binding.network()
                ));
            }

            List<String> ipv4 = new ArrayList<>();
            for (Inet4Address address : info.getInet4Addresses()) {
                ipv4.add(address.getHostAddress());
            }

            Map<String, byte[]> attributes = new LinkedHashMap<>();
            Enumeration<String> names = info.getPropertyNames();
            while (names.hasMoreElements()) {
                String name = names.nextElement();
                byte[] value = info.getPropertyBytes(name);
                // Properties without a byte value are dropped, and kept values are cloned.
                if (value != null) {
                    attributes.put(name, value.clone());
                }
            }

            String diagnostic = bindingDescription(binding) +
                    ": server=" + info.getServer() +
                    " port=" + info.getPort() +
                    " txt=" + attributes.keySet() +
                    " ipv4=" + ipv4 +
                    " ipv6=" + endpointAddressStrings(endpoints);
            // A null server becomes "", which resolve treats as unset.
            return new Partial(
                    info.getServer() == null ? "" : info.getServer(),
                    info.getPort(),
                    attributes,
                    endpoints,
                    ipv4,
                    diagnostic
            );
        } finally {
            if (jmdns != null) {
                try {
                    // Always closed, on success or failure. A close error is swallowed so it
                    // cannot replace the result or the original exception.
                    jmdns.close();
                } catch (IOException ignored) {
                    // The per-interface mDNS client is temporary and best-effort.
                }
            }
        }
    }

    /**
     * Throws if the manager is missing or an interface cannot be inspected; otherwise returns a
     * possibly empty list in network order.
     */
    private List<Binding> findLanBindings() throws ResolveException {
        if (connectivityManager == null) {
            throw new ResolveException("Android ConnectivityManager is unavailable.");
        }
        Map<String, Binding> bindings = new LinkedHashMap<>();
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            // Bind only to Wi-Fi and Ethernet networks.
            if (capabilities == null ||
                    (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                            !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                continue;
            }
            LinkProperties properties = connectivityManager.getLinkProperties(network);
            // Networks without link properties or an interface name are skipped, as are names with
            // no matching NetworkInterface below.
            if (properties == null || properties.getInterfaceName() == null) {
                continue;
            }
            NetworkInterface networkInterface;
            try {
                networkInterface = NetworkInterface.getByName(properties.getInterfaceName());
            } catch (SocketException error) {
                throw new ResolveException(
                        "Unable to inspect LAN interface " + properties.getInterfaceName() + ".",
                        error
                );
            }
            if (networkInterface == null) {
                continue;
            }
            InetAddress preferredIpv6 = null;
            InetAddress preferredIpv4 = null;
            for (LinkAddress linkAddress : properties.getLinkAddresses()) {
                InetAddress address = linkAddress.getAddress();
                // Wildcard, loopback and multicast addresses cannot serve as an mDNS source and
                // are skipped.
                if (address.isAnyLocalAddress() || address.isLoopbackAddress() ||
                        address.isMulticastAddress()) {
                    continue;
                }
                // The first usable IPv4 in link-address order is kept.
                if (address instanceof Inet4Address && preferredIpv4 == null) {
                    preferredIpv4 = address;
                }
                // Prefer a non-link-local source; fall back to link-local if that is all there is.
                if (address instanceof Inet6Address &&
                        (preferredIpv6 == null ||
                                (preferredIpv6.isLinkLocalAddress() &&
                                        !address.isLinkLocalAddress()))) {
                    preferredIpv6 = address;
                }
            }
            if (preferredIpv4 != null) {
                addBinding(bindings, network, networkInterface, preferredIpv4);
            }
            if (preferredIpv6 != null) {
                addBinding(bindings, network, networkInterface, preferredIpv6);
            }
        }
        return new ArrayList<>(bindings.values());
    }

    private static void addBinding(
            Map<String, Binding> bindings,
            Network network,
            NetworkInterface networkInterface,
            InetAddress address
    ) {
        // The key is interface name, address family and address, so a repeated address on the same
        // interface keeps the first network's binding.
        String key = networkInterface.getName() + "|" +
                (address instanceof Inet6Address ? "6" : "4") + "|" +
                address.getHostAddress();
        bindings.putIfAbsent(key, new Binding(network, networkInterface, address));
    }

    static Inet6Address addScopeIfNeeded(
            Inet6Address address,
            NetworkInterface networkInterface
    ) throws UnknownHostException {
        // Only a link-local address without a scope ID is rebuilt with this interface as its
        // scope; every other address is returned unchanged.
        if (address.isLinkLocalAddress() && address.getScopeId() == 0) {
            return Inet6Address.getByAddress(
                    null,
                    address.getAddress(),
                    networkInterface
            );
        }
        return address;
    }

    private static Map<String, byte[]> copyAttributes(Map<String, byte[]> source) {
        Map<String, byte[]> copy = new LinkedHashMap<>();
        // Null values stay null; non-null arrays are cloned.
        source.forEach((key, value) -> copy.put(key, value == null ? null : value.clone()));
        return copy;
    }

    private static List<String> endpointAddressStrings(List<Endpoint> endpoints) {
        List<String> result = new ArrayList<>();
        for (Endpoint endpoint : endpoints) {
            result.add(endpoint.address().getHostAddress());
        }
        return result;
    }

    private static String bindingDescription(Binding binding) {
        return binding.networkInterface().getName() + "/" +
                binding.localAddress().getHostAddress();
    }

    /**
     * Example: an exception with a null or blank message yields its simple class name, such as
     * "IOException"; a null error yields "unknown error".
     */
    private static String safeMessage(Throwable error) {
        if (error == null) {
            return "unknown error";
        }
        String message = error.getLocalizedMessage();
        return message == null || message.isBlank() ? error.getClass().getSimpleName() : message;
    }

    /**
     * One binding's answer. serverName is never null, and the diagnostic line summarises this
     * binding.
     */
    private record Partial(
            String serverName,
            int port,
            Map<String, byte[]> attributes,
            List<Endpoint> endpoints,
            List<String> ipv4Addresses,
            String diagnostic
    ) {
    }

    /**
     * An IPv6 address of the service, paired with the network it was learned on.
     */
    record Endpoint(Inet6Address address, Network network) {
    }

    /**
     * The merged answer. All collections are unmodifiable, and diagnostics holds one line per
     * binding, whether it succeeded or failed.
     */
    record Result(
            String serviceName,
            String serverName,
            int port,
            Map<String, byte[]> attributes,
            List<Endpoint> endpoints,
            List<String> ipv4Addresses,
            List<String> diagnostics
    ) {
    }

    /**
     * One local source address on one network and interface; each binding gets its own query.
     */
    private record Binding(
            Network network,
            NetworkInterface networkInterface,
            InetAddress localAddress
    ) {
    }

    static final class ResolveException extends Exception {
        ResolveException(String message) {
            super(message);
        }

        ResolveException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
