/*
 * Sets up a native WebRTC peer connection bound to the Android network that reaches a given peer,
 * and passes the video, audio, mouse and failure events it reports on to a Listener. create maps
 * the peer's network to a kernel interface and checks that the local IPv6 address is assigned
 * there. It then hands scoped address strings and the interface index to native code, and returns
 * null on any failure. The opaque native handle is the only shared state: the public methods read
 * it under the object lock, close zeroes it before releasing the native side, and the private
 * onNative methods forward only while it is nonzero.
 */
package app.torlerio.remote.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;

/** Owns one native libdatachannel connection and forwards its frames to a listener. */
final class WebRTCMediaReceiver implements AutoCloseable {
    /**
     * Set once by the static initializer; when false, create refuses to build receivers, so no
     * native method is reached.
     */
    private static final boolean LIBRARY_AVAILABLE;

    static {
        boolean loaded;
        try {
            System.loadLibrary("torlerio_webrtc");
            loaded = true;
        } catch (UnsatisfiedLinkError error) {
            // A missing library is logged rather than rethrown, so the class still initializes and
            // isAvailable can report false.
            AppLog.e("libdatachannel JNI library is unavailable", error);
            loaded = false;
        }
        LIBRARY_AVAILABLE = loaded;
    }

    interface Listener {
        void onVideoFrame(
                byte[] annexB,
                byte[] parameterSets,
                long presentationTimeUs,
                boolean keyFrame);

        void onAudioFrame(byte[] audioFrame, int sampleRate, long timestampMicroseconds);

        void onMouseFrame(byte[] mouseFrame);

        void onFailure(String message);
    }

    private final Listener listener;
    /**
     * Zero means not yet created or already closed; it is volatile so the unsynchronized onNative
     * methods see the reset done by close.
     */
    private volatile long nativeHandle;

    static boolean isAvailable() {
        return LIBRARY_AVAILABLE;
    }

    static WebRTCMediaReceiver create(
            Context context,
            RemotePeer remote,
            Inet6Address localAddress,
            Inet6Address remoteAddress,
            String iceServer,
            boolean relayOnly,
            Listener listener) {
        if (!LIBRARY_AVAILABLE || remote.network() == null || listener == null) {
            return null;
        }
        ConnectivityManager connectivityManager = context.getApplicationContext()
                .getSystemService(ConnectivityManager.class);
        LinkProperties linkProperties = connectivityManager == null
                ? null
                : connectivityManager.getLinkProperties(remote.network());
        // Without an interface name the network cannot be resolved to a NetworkInterface, so no
        // receiver is built.
        if (linkProperties == null || linkProperties.getInterfaceName() == null) {
            return null;
        }
        try {
            NetworkInterface linkInterface = NetworkInterface.getByName(
                    linkProperties.getInterfaceName());
            // Index 0 is rejected because this index is passed to nativeCreate as the interface to
            // use.
            if (linkInterface == null || linkInterface.getIndex() == 0) {
                return null;
            }
            // Matching compares raw address bytes, so a local address whose scope id differs from
            // the network's copy still counts as belonging to the route.
            if (!addressBelongsToRoute(linkProperties, localAddress)) {
                return null;
            }
            // The receiver exists with handle 0 before nativeCreate because that native is an
            // instance method. Any onNative call arriving before the handle is stored below is
            // dropped by the nonzero checks.
            WebRTCMediaReceiver receiver = new WebRTCMediaReceiver(0L, listener);
            long handle = receiver.nativeCreate(
                    iceServer,
                    relayOnly,
                    scopedAddress(localAddress, linkInterface),
                    scopedAddress(remoteAddress, linkInterface),
                    linkInterface.getIndex());
            // A zero handle means native setup failed. The half-built receiver is dropped without
            // close, since there is nothing native to release.
            if (handle == 0L) {
                return null;
            }
            receiver.nativeHandle = handle;
            return receiver;
        } catch (SocketException | RuntimeException exception) {
            AppLog.e("Unable to prepare the WebRTC route", exception);
            return null;
        }
    }

    private WebRTCMediaReceiver(long nativeHandle, Listener listener) {
        this.nativeHandle = nativeHandle;
        this.listener = listener;
    }

    synchronized String answerOffer(String offer) {
        // The handle is read once so the check and the native call see the same value, and holding
        // the lock keeps close from releasing it mid-call.
        long handle = nativeHandle;
        return handle == 0L ? null : nativeAnswerOffer(handle, offer);
    }

    synchronized boolean waitUntilReady() {
        long handle = nativeHandle;
        return handle != 0L && nativeWaitUntilReady(handle);
    }

    synchronized void activate() {
        long handle = nativeHandle;
        if (handle != 0L) {
            nativeActivate(handle);
        }
    }

    synchronized boolean sendMouse(byte[] frame, boolean unordered) {
        long handle = nativeHandle;
        return handle != 0L && nativeSendMouse(handle, frame, unordered);
    }

    synchronized void requestKeyFrame() {
        long handle = nativeHandle;
        if (handle != 0L) {
            nativeRequestKeyFrame(handle);
        }
    }

    @Override
    public synchronized void close() {
        long handle = nativeHandle;
        // Clearing the handle before nativeClose makes repeated close calls harmless and stops
        // onNative forwarding while native teardown runs.
        nativeHandle = 0L;
        if (handle != 0L) {
            nativeClose(handle);
        }
    }

    private void onNativeVideo(
            byte[] annexB,
            byte[] parameterSets,
            long presentationTimeUs,
            boolean keyFrame) {
        // Frames reach the listener only while a handle is set, so nothing is delivered after
        // close begins.
        if (nativeHandle != 0L) {
            listener.onVideoFrame(annexB, parameterSets, presentationTimeUs, keyFrame);
        }
    }

    private void onNativeAudio(byte[] audioFrame, int sampleRate, long timestampMicroseconds) {
        if (nativeHandle != 0L) {
            listener.onAudioFrame(audioFrame, sampleRate, timestampMicroseconds);
        }
    }

    private void onNativeMouse(byte[] mouseFrame) {
        if (nativeHandle != 0L) {
            listener.onMouseFrame(mouseFrame);
        }
    }

    private void onNativeFailure(String message) {
        if (nativeHandle != 0L) {
            listener.onFailure(message);
        }
    }

    private static boolean addressBelongsToRoute(LinkProperties properties, Inet6Address address) {
        // Only IPv6 link addresses can match; an empty address list returns false.
        for (LinkAddress linkAddress : properties.getLinkAddresses()) {
            InetAddress candidate = linkAddress.getAddress();
            if (candidate instanceof Inet6Address && Arrays.equals(
                    ((Inet6Address) candidate).getAddress(),
                    address.getAddress())) {
                return true;
            }
        }
        return false;
    }

    private static String scopedAddress(
            Inet6Address address,
            NetworkInterface linkInterface) {
        // A link-local fe80::1 printed as fe80::1%12 is cut to fe80::1 and, on an interface named
        // wlan0, becomes fe80::1%wlan0. A global address such as 2001:db8::5 is returned without a
        // scope.
        String text = address.getHostAddress();
        int scopeSeparator = text.indexOf('%');
        if (scopeSeparator >= 0) {
            text = text.substring(0, scopeSeparator);
        }
        return address.isLinkLocalAddress() ? text + "%" + linkInterface.getName() : text;
    }

    /**
     * This is the only native bound to an instance. It returns 0 on failure, and otherwise the
     * handle that each static native below takes.
     */
    private native long nativeCreate(
            String iceServer,
            boolean relayOnly,
            String localAddress,
            String remoteAddress,
            int interfaceIndex);

    private static native String nativeAnswerOffer(long handle, String offer);

    private static native boolean nativeWaitUntilReady(long handle);

    private static native void nativeActivate(long handle);

    private static native boolean nativeSendMouse(long handle, byte[] payload, boolean unordered);

    private static native void nativeRequestKeyFrame(long handle);

    private static native void nativeClose(long handle);
}
