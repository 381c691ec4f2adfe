/*
 * Immutable description of a remote host: its IPv6 endpoint, its network, and busy and paired
 * flags.
 */
package app.torlerio.remote.android;

import android.net.Network;

import java.net.Inet6Address;

record RemotePeer(String id, String name, Inet6Address address, int port, Network network, boolean busy, boolean paired, String serviceName) {}
