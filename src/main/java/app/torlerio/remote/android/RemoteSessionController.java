/*
 * Runs one remote-desktop session at a time from an Android client. connect opens a TLS control
 * channel and exchanges hello messages, then asks the user to confirm a pairing code and requests
 * consent. It then sets up video, and optionally audio, over either a WebRTC receiver or plain
 * TCP/TLS side channels before entering STREAMING. A volatile generation counter, incremented
 * under lifecycleLock by connect and finish, is captured by every background task, so work from an
 * ended session sees itself as stale and stops. While streaming, control, video and audio loops
 * read their channels on a cached pool, a scheduled executor sends pings and debounced frame-size
 * updates, and a single-thread executor keeps input events in order. finish tears everything down
 * and returns to IDLE, and every listener callback is posted to the main looper.
 */
package app.torlerio.remote.android;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Surface;

import java.io.IOException;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the desktop view's listener. Surface and viewport callbacks go to the decoder and
 * to frame-size updates, and input callbacks are queued on inputExecutor, where sendInput drops an
 * event unless a control channel, an input epoch, the STREAMING state and a control grant are all
 * present.
 */
final class RemoteSessionController implements RemoteDesktopView.Listener {
    /**
     * Normal order is IDLE, CONNECTING, PAIRING, AUTHORIZING, STREAMING. disconnect sets
     * DISCONNECTING, and finish returns to IDLE from any state.
     */
    enum State { IDLE, CONNECTING, PAIRING, AUTHORIZING, STREAMING, DISCONNECTING }

    /**
     * Every call into this listener goes through mainHandler, so it runs on the main thread.
     */
    interface Listener {
        void onStateChanged(State state, String detail, boolean controlEnabled, boolean audioEnabled);
        /**
         * The decision must be completed with true to trust the peer. The connection thread waits
         * up to 120 seconds for it, and disconnect or finish completes it with false.
         */
        void onPairingRequested(String peerName, String pairingCode, boolean pinChanged, PairingDecision decision);
        void onVideoSizeChanged(int width, int height);
        void onCursorChanged(RemoteProtocol.CursorPacket cursor);
        void onSessionLimitReached(int trialLimitMinutes);
        void onError(String message);
    }

    interface PairingDecision { void complete(boolean trusted); }

    /**
     * Types the streaming control loop accepts from receive. FRAME_SIZE, INPUT_TEXT and the
     * media-only types are not in the set.
     */
    private static final EnumSet<RemoteProtocol.MessageType> CONTROL_TYPES = EnumSet.of(
            RemoteProtocol.MessageType.CLIENT_HELLO, RemoteProtocol.MessageType.SERVER_HELLO,
            RemoteProtocol.MessageType.PAIRING_PROOF, RemoteProtocol.MessageType.CONSENT_REQUEST,
            RemoteProtocol.MessageType.CONSENT_RESULT, RemoteProtocol.MessageType.CHANNEL_OPEN,
            RemoteProtocol.MessageType.CHANNEL_READY, RemoteProtocol.MessageType.WEBRTC_SIGNAL,
            RemoteProtocol.MessageType.DISPLAY_CONFIGURATION, RemoteProtocol.MessageType.CURSOR_SHAPE,
            RemoteProtocol.MessageType.CURSOR_POSITION, RemoteProtocol.MessageType.INPUT_EVENT,
            RemoteProtocol.MessageType.INPUT_RESET, RemoteProtocol.MessageType.VIDEO_CAPABILITIES,
            RemoteProtocol.MessageType.VIDEO_OFFER, RemoteProtocol.MessageType.VIDEO_ACCEPT,
            RemoteProtocol.MessageType.VIDEO_REJECT, RemoteProtocol.MessageType.VIDEO_PROBE_READY,
            RemoteProtocol.MessageType.VIDEO_READY, RemoteProtocol.MessageType.VIDEO_COMMIT,
            RemoteProtocol.MessageType.VIDEO_COMMIT_ACK, RemoteProtocol.MessageType.VIDEO_ABORT,
            RemoteProtocol.MessageType.PING, RemoteProtocol.MessageType.PONG,
            RemoteProtocol.MessageType.DISCONNECT, RemoteProtocol.MessageType.ERROR);
    /**
     * Reads the epoch digits straight from the raw consent text, so a number beyond the signed
     * long range keeps every digit. For example {"epoch": 18446744073709551615} yields that exact
     * string.
     */
    private static final Pattern EPOCH_PATTERN = Pattern.compile("\"epoch\"\\s*:\\s*([0-9]+)");
    /**
     * 2^64 − 1, the largest epoch extractEpoch accepts.
     */
    private static final BigInteger MAX_UINT64 = new BigInteger("18446744073709551615");

    private final Context context;
    private final IdentityStore identityStore;
    private final DiscoveryService discovery;
    private final Listener listener;
    /**
     * Posts listener callbacks and the click onSent callback to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs runConnection, so connection handshakes run one after another.
     */
    private final ExecutorService connectionExecutor = Executors.newSingleThreadExecutor();
    /**
     * Runs the control, video and audio loops and the disconnect send. Cached, so each loop gets
     * its own thread for as long as it blocks.
     */
    private final ExecutorService loopExecutor = Executors.newCachedThreadPool();
    /**
     * A single thread keeps moves, buttons, scrolls, keys and text in submission order.
     */
    private final ExecutorService inputExecutor = Executors.newSingleThreadExecutor();
    /**
     * Also schedules the debounced frame-size sends, not only pings.
     */
    private final ScheduledExecutorService heartbeatExecutor = Executors.newSingleThreadScheduledExecutor();
    private final RemoteVideoDecoder decoder;
    private final RemoteAudioPlayer audioPlayer = new RemoteAudioPlayer();
    /**
     * Latest pointer position not yet sent. Each new move replaces the old one, so a burst of
     * moves collapses into the most recent position.
     */
    private final AtomicReference<Pointer> pendingMove = new AtomicReference<>();
    /**
     * True while a move-drain task is queued or running, which keeps at most one drain on
     * inputExecutor.
     */
    private final AtomicBoolean moveScheduled = new AtomicBoolean();
    /**
     * Local sequence numbers for WebRTC video and audio packets. Both are reset when a WebRTC
     * transport is selected and in finish.
     */
    private final AtomicLong webRTCVideoSequence = new AtomicLong();
    private final AtomicLong webRTCAudioSequence = new AtomicLong();
    /**
     * Set only while negotiation waits for decoded frames. The decoder listener reports every
     * decoded frame and every decoder error to it.
     */
    private final AtomicReference<DecodeWaiter> decodeWaiter = new AtomicReference<>();
    private final FrameRateCounter receiveRate = new FrameRateCounter();
    private final FrameRateCounter decodeRate = new FrameRateCounter();
    private final FrameRateCounter renderRate = new FrameRateCounter();
    /**
     * Guards the state, closing and generation changes made together in connect and finish.
     */
    private final Object lifecycleLock = new Object();

    private volatile State state = State.IDLE;
    /**
     * Incremented once per connect and once per finish. A task whose captured value differs
     * belongs to an ended session.
     */
    private volatile long generation;
    private volatile NetworkChannel controlChannel;
    private volatile NetworkChannel videoChannel;
    private volatile NetworkChannel audioChannel;
    private volatile WebRTCMediaReceiver webRTCMedia;
    /**
     * True from the moment a v1 commit decodes its first frame until finish. It lets decode
     * callbacks count rates and lets WebRTC frames reach the decoder before state becomes
     * STREAMING.
     */
    private volatile boolean videoPreStreamingCommitted;
    /**
     * True only while finish tears down the current session, which makes isCurrent false for every
     * task.
     */
    private volatile boolean closing;
    private volatile boolean controlGranted;
    private volatile boolean audioActive;
    /**
     * Decimal epoch from the consent result, appended to every input event. Null means input must
     * not be sent.
     */
    private volatile String inputEpoch;
    private volatile CompletableFuture<Boolean> pendingPairingDecision;
    private volatile ScheduledFuture<?> heartbeatFuture;
    private volatile RemotePeer currentPeer;
    /**
     * Refreshed by each control message and at the start of streaming. heartbeat ends the session
     * after 15 seconds without an update.
     */
    private volatile long lastPeerActivityNanos;
    private volatile int activeVideoWidth;
    private volatile int activeVideoHeight;
    /**
     * Last pointer position as fractions of the remote frame, clamped to 0..1.
     */
    private volatile double pointerX = 0.5;
    private volatile double pointerY = 0.5;
    /**
     * Sentinel meaning no v1 negotiation has committed. videoStatusSuffix hides it from the status
     * text.
     */
    private volatile String negotiatedVideoDescription = "legacy-or-none";
    private volatile String activeVideoCodec = "unknown";
    private volatile String activeVideoProfile = "unknown";
    private volatile String activeVideoLevel = "unknown";
    private volatile String activeVideoTransport = "unknown";
    private volatile String activeVideoChroma = "unknown";
    private volatile String activeDecoderBackend = "unknown";
    private volatile int activeVideoBitDepth;
    private volatile int activeTargetFps;

    /**
     * Laid-out view size in physical pixels. It stays 0 until the view reports a size between 2
     * and 16384 on each side.
     */
    private volatile int viewportWidth;
    private volatile int viewportHeight;
    /**
     * Last size sent in FRAME_SIZE. finish resets it to 0, so the next session always sends its
     * first size.
     */
    private volatile int sentFrameWidth;
    private volatile int sentFrameHeight;
    private volatile boolean frameSizeSupported;
    private volatile boolean textInputSupported;
    private volatile ScheduledFuture<?> frameSizeFuture;

    RemoteSessionController(
            Context context, IdentityStore identityStore, DiscoveryService discovery, Listener listener) {
        // Keeps the application context, which outlives any single activity.
        this.context = context.getApplicationContext();
        this.identityStore = identityStore;
        this.discovery = discovery;
        this.listener = listener;
        // The decoder listener feeds both the negotiation waiter and the rate counters and format
        // fields behind videoSessionInfo.
        decoder = new RemoteVideoDecoder(new RemoteVideoDecoder.Listener() {
            @Override
            public void onVideoSizeChanged(int width, int height) {
                // Stored for videoSessionInfo before the UI is told, so a status read after the
                // callback sees the new size.
                activeVideoWidth = width;
                activeVideoHeight = height;
                mainHandler.post(() -> listener.onVideoSizeChanged(width, height));
            }

            @Override
            public void onFrameDecoded(boolean keyFrame, long presentationTimeUs, boolean rendered) {
                DecodeWaiter waiter = decodeWaiter.get();
                // The waiter sees every decoded frame, even before streaming. This is how a
                // negotiation probe learns that its frames decoded.
                if (waiter != null) waiter.frameDecoded(keyFrame, decoder.decoderBackend());
                // Probe frames decoded before commit are kept out of the decode and render rates
                // and the reported format.
                if (state != State.STREAMING && !videoPreStreamingCommitted) return;
                decodeRate.mark();
                if (rendered) renderRate.mark();
                updateActiveDecoderFormat(decoder.formatSnapshot());
            }

            @Override
            public void onDecoderError(String message) {
                DecodeWaiter waiter = decodeWaiter.get();
                // During negotiation a decoder error fails only the current candidate, so the next
                // offer can be tried. Outside negotiation it is shown to the user.
                if (waiter != null) {
                    waiter.fail(new IOException(message));
                    AppLog.i("[negotiation] Decoder candidate error: " + message);
                } else {
                    mainHandler.post(() -> listener.onError(message));
                }
            }
        });
    }

    /**
     * Ignored unless the controller is IDLE and the peer is not busy. Otherwise it resets
     * per-session state and starts runConnection on connectionExecutor.
     */
    void connect(RemotePeer peer, boolean enableAudio) {
        synchronized (lifecycleLock) {
            if (state != State.IDLE || peer.busy()) return;
            closing = false;
            state = State.CONNECTING;
            currentPeer = peer;
            negotiatedVideoDescription = "legacy-or-none";
            videoPreStreamingCommitted = false;
            resetVideoSessionInfo();
            // Incrementing here makes every task still holding an earlier generation fail
            // isCurrent.
            generation++;
        }
        // The generation captured here is passed to every task this attempt starts, and to finish.
        long sessionGeneration = generation;
        publish(State.CONNECTING, "Connecting to " + peer.name() + "…");
        connectionExecutor.execute(() -> {
            try {
                runConnection(peer, enableAudio, sessionGeneration);
            } catch (Exception error) {
                // Any failure during the handshake ends the session through finish. If the session
                // already ended, the stale generation makes that call do nothing.
                finish(error, sessionGeneration);
            }
        });
    }

    void disconnect() {
        long sessionGeneration = generation;
        // Repeated or idle calls return at once. A second disconnect during DISCONNECTING does not
        // queue another teardown.
        if (state == State.IDLE || state == State.DISCONNECTING) return;
        boolean wasStreaming = state == State.STREAMING;
        state = State.DISCONNECTING;
        publish(State.DISCONNECTING, "Disconnecting…");
        // Releases a pairing prompt the connection thread may be waiting on, so runConnection
        // continues and sends a declined proof.
        CompletableFuture<Boolean> decision = pendingPairingDecision;
        if (decision != null) decision.complete(false);
        // Before streaming there is no established session to notify, so teardown happens at once.
        if (!wasStreaming) {
            finish(null, sessionGeneration);
            return;
        }
        // While streaming, an input reset and a DISCONNECT are sent from a loop thread so the
        // caller is not blocked. finish runs even if sending fails.
        loopExecutor.execute(() -> {
            try {
                NetworkChannel channel = controlChannel;
                if (channel != null) {
                    sendInputReset();
                    channel.send(RemoteProtocol.MessageType.DISCONNECT, new byte[0]);
                }
            } catch (IOException ignored) {
            } finally {
                finish(null, sessionGeneration);
            }
        });
    }

    /**
     * Ends the current session and then interrupts every executor. Tasks submitted afterward are
     * rejected, so the controller cannot connect again.
     */
    void shutdown() {
        finish(null, generation);
        connectionExecutor.shutdownNow();
        loopExecutor.shutdownNow();
        inputExecutor.shutdownNow();
        heartbeatExecutor.shutdownNow();
    }

    State state() { return state; }

    /**
     * Compact single-line status for diagnostics logging.
     */
    String diagnosticStatus() {
        return "state=" + state.name()
                + ", peerConnected=" + (currentPeer != null)
                + ", controlGranted=" + controlGranted
                + ", audioActive=" + audioActive
                + ", video=" + negotiatedVideoDescription;
    }

    VideoSessionInfo videoSessionInfo() {
        // Returns null unless streaming. Text fields fall back to "unknown" through displayValue.
        if (state != State.STREAMING) return null;
        return new VideoSessionInfo(
                displayValue(activeVideoCodec),
                displayValue(activeVideoProfile),
                displayValue(activeVideoLevel),
                activeVideoWidth,
                activeVideoHeight,
                displayValue(activeVideoTransport),
                activeTargetFps,
                displayValue(activeVideoChroma),
                activeVideoBitDepth,
                displayValue(activeDecoderBackend),
                receiveRate.current(),
                decodeRate.current(),
                renderRate.current());
    }

    /**
     * Runs the whole handshake on connectionExecutor: hello exchange, pairing proof, consent, then
     * video setup through negotiateVideoV1 or the legacy path, and finally streaming. Every
     * blocking step throws on failure, and connect routes the exception to finish.
     */
    private void runConnection(RemotePeer peer, boolean enableAudio, long sessionGeneration) throws Exception {
        List<String> codecs = RemoteVideoDecoder.supportedCodecs();
        // H.264 is the one codec every peer can rely on, so a device without it stops before any
        // network traffic.
        if (!codecs.contains("h264")) {
            throw new IOException("This Android device does not have an H.264 decoder.");
        }
        IdentityStore.LocalIdentity identity = identityStore.localIdentity();
        NetworkChannel channel = NetworkChannel.openTls(peer, peer.port(), identity, 10_000);
        // Published before the generation check so that a finish racing with this attempt can also
        // close it.
        controlChannel = channel;
        // A disconnect while the connection opened has already ended this session, so the new
        // channel is closed here and the attempt stops.
        if (!isCurrent(sessionGeneration)) {
            close(channel);
            throw new IOException("The connection was canceled.");
        }
        // The peer key hash must be exactly 32 bytes. It is later compared with the pin, used in
        // the pairing code, and required on the audio channel.
        byte[] peerPublicKeyHash = channel.peerPublicKeyHash();
        if (peerPublicKeyHash == null || peerPublicKeyHash.length != 32) {
            throw new IOException("The remote device's TLS identity could not be verified.");
        }

        JSONObject clientHello = new JSONObject();
        clientHello.put("deviceId", identityStore.deviceId());
        clientHello.put("name", androidDeviceName());
        clientHello.put("platform", "android");
        // The same mask as the consent request. In the consent result, bit 1 means screen viewing
        // and bit 2 means control.
        clientHello.put("capabilities", 3L);
        clientHello.put("videoCodecs", new JSONArray(codecs));
        clientHello.put("videoNegotiationVersions", new JSONArray(List.of(1)));
        clientHello.put("audioRequested", enableAudio);
        // The transport versions offered depend on whether the WebRTC receiver is available on
        // this device.
        List<Integer> mediaVersions =
                VideoNegotiation.transportVersionsForSession(WebRTCMediaReceiver.isAvailable());
        clientHello.put("mediaTransportVersions", new JSONArray(mediaVersions));
        AppLog.i("Media capabilities advertised: videoTransportVersions="
                + mediaVersions + " audioRequested=" + enableAudio);
        clientHello.put("networkType", discovery.networkType(peer));
        clientHello.put("display", displayDescription());
        channel.send(RemoteProtocol.MessageType.CLIENT_HELLO, json(clientHello));

        RemoteProtocol.Frame serverFrame =
                channel.receive(EnumSet.of(RemoteProtocol.MessageType.SERVER_HELLO));
        Negotiation negotiation = validateServerHello(
                new JSONObject(text(serverFrame.payload())), peer.id(), codecs, mediaVersions);
        frameSizeSupported = negotiation.frameSizeSupported;
        AppLog.i("Dynamic FrameSize negotiation: supported="
                + frameSizeSupported + " units=physical-pixels");
        textInputSupported = negotiation.textInputSupported;
        AppLog.i("InputText negotiation: supported=" + textInputSupported);

        state = State.PAIRING;
        publish(State.PAIRING, "Confirm the matching pairing code on both devices");
        // Three cases: no pin shows the prompt, a matching pin skips it, and a different pin shows
        // it with pinChanged set.
        byte[] pinned = identityStore.pinnedHash(peer.id());
        boolean pinChanged = pinned != null && !Arrays.equals(pinned, peerPublicKeyHash);
        boolean trustedByPreviousPairing = pinned != null && Arrays.equals(pinned, peerPublicKeyHash);
        boolean userAccepted = trustedByPreviousPairing;
        if (!trustedByPreviousPairing) {
            // Derived from both public key hashes, so both devices can show the same code for the
            // user to compare.
            String pairingCode = IdentityStore.pairingCode(identity.publicKeyHash(), peerPublicKeyHash);
            CompletableFuture<Boolean> decision = new CompletableFuture<>();
            pendingPairingDecision = decision;
            mainHandler.post(() -> listener.onPairingRequested(
                    negotiation.name, pairingCode, pinChanged, decision::complete));
            try {
                // A timeout counts as a decline. disconnect or finish can also complete the future
                // early with false.
                userAccepted = decision.get(120, TimeUnit.SECONDS);
            } catch (TimeoutException ignored) {
                userAccepted = false;
            } finally {
                pendingPairingDecision = null;
            }
        }
        // The proof is sent even when declined, so the peer learns the outcome before the
        // connection ends.
        channel.send(RemoteProtocol.MessageType.PAIRING_PROOF,
                json(new JSONObject().put("accepted", userAccepted)));
        RemoteProtocol.Frame peerProofFrame =
                channel.receive(EnumSet.of(RemoteProtocol.MessageType.PAIRING_PROOF));
        JSONObject peerProof = new JSONObject(text(peerProofFrame.payload()));
        // Both sides must accept. A missing "accepted" field on the peer side counts as declined.
        if (!userAccepted || !peerProof.optBoolean("accepted", false)) {
            throw new IOException("Pairing was declined or timed out.");
        }
        // Stored only after mutual acceptance, so the next connection to this peer with the same
        // key skips the prompt.
        identityStore.storePin(peer.id(), peerPublicKeyHash);

        state = State.AUTHORIZING;
        publish(State.AUTHORIZING, "Requesting screen and control access from " + negotiation.name + "…");
        channel.send(RemoteProtocol.MessageType.CONSENT_REQUEST,
                json(new JSONObject().put("capabilities", 3L)));
        byte[] resultPayload = channel.receive(EnumSet.of(RemoteProtocol.MessageType.CONSENT_RESULT)).payload();
        JSONObject consent = new JSONObject(text(resultPayload));
        // A missing capabilities field counts as 0, which fails the viewing check below.
        long granted = consent.optLong("capabilities", 0);
        // The epoch is required even for view-only grants, because extractEpoch throws when it is
        // absent.
        String epoch = extractEpoch(resultPayload);
        // For example, capabilities 3 with epoch 42 grants viewing and control. Capabilities 1
        // gives view only, and capabilities 2 fails here because bit 1 is clear.
        if ((granted & 1L) == 0) throw new IOException("The remote device did not grant screen viewing permission.");
        boolean grantControl = (granted & 2L) != 0;
        // With control granted, epoch "0" is refused as authorization.
        if (grantControl && "0".equals(epoch)) {
            throw new IOException("The remote device returned invalid control authorization.");
        }
        inputEpoch = epoch;
        controlGranted = grantControl;

        Negotiation activeNegotiation;
        // Version 1 negotiates video per candidate with probes. Version 0 uses the codec and TCP
        // credentials from the server hello.
        if (negotiation.videoNegotiationVersion == 1) {
            publish(State.AUTHORIZING, "Negotiating verified video decoding with "
                    + negotiation.name + "…");
            activeNegotiation = negotiateVideoV1(
                    peer, negotiation, identity, peerPublicKeyHash, channel, mediaVersions,
                    sessionGeneration);
        } else {
            // Transport version 2 tries WebRTC first. If either side reports not ready, the TCP
            // channels are opened instead.
            boolean webRTC = negotiation.mediaTransportVersion == 2
                    && negotiateWebRTC(peer, negotiation, channel, sessionGeneration, null);
            if (!webRTC) connectLegacyMedia(peer, negotiation, identity, peerPublicKeyHash);
            activeNegotiation = negotiation;
            activeVideoCodec = negotiation.codec;
            activeVideoTransport = webRTC ? "RTP (SRTP)" : "TCP (Plain Video)";
        }
        // Checked again because negotiation may have taken long enough for a disconnect to end
        // this session.
        if (!isCurrent(sessionGeneration)) throw new IOException("The connection was canceled.");
        state = State.STREAMING;
        lastPeerActivityNanos = System.nanoTime();
        publish(State.STREAMING, controlGranted
                ? "Connected to " + negotiation.name + " • Control enabled" + videoStatusSuffix()
                : "Connected to " + negotiation.name + " • View only" + videoStatusSuffix());
        // The receiver is activated and asked for a key frame so the decoder gets a decodable
        // starting frame.
        WebRTCMediaReceiver media = webRTCMedia;
        if (media != null) {
            media.activate();
            media.requestKeyFrame();
        }
        // scheduleFrameSize runs after state becomes STREAMING, since it returns early otherwise.
        startLoops(activeNegotiation.codec, sessionGeneration);
        scheduleFrameSize(sessionGeneration);
    }

    /**
     * Tries up to MAX_ATTEMPTS host offers within one overall deadline. Each offer is validated
     * and accepted, its media is set up, and frames are decoded with rendering off. The decoder
     * must be hardware and must report the offered format. The client then sends VIDEO_READY,
     * validates the host's commit, acknowledges it, and waits for one more decoded frame. The
     * first candidate that passes becomes the session's negotiation, and a failed candidate's
     * media is torn down before the next offer.
     */
    private Negotiation negotiateVideoV1(
            RemotePeer peer,
            Negotiation hostNegotiation,
            IdentityStore.LocalIdentity identity,
            byte[] expectedHash,
            NetworkChannel channel,
            List<Integer> mediaVersions,
            long sessionGeneration) throws Exception {
        long deadlineNanos = System.nanoTime()
                + TimeUnit.MILLISECONDS.toNanos(VideoNegotiation.TOTAL_TIMEOUT_MS);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Uses the laid-out viewport when known, otherwise the full display metrics, with at least
        // 2 pixels per side.
        int decodeWidth = viewportWidth >= 2 ? viewportWidth : Math.max(2, metrics.widthPixels);
        int decodeHeight = viewportHeight >= 2 ? viewportHeight : Math.max(2, metrics.heightPixels);
        AppLog.i("[negotiation] Android content viewport=" + decodeWidth + "x"
                + decodeHeight + " (UI bars excluded when layout is available)");
        VideoNegotiation.Snapshot localDecode = VideoNegotiation.queryDecodeCapabilities(
                decodeWidth, decodeHeight, mediaVersions);
        for (VideoNegotiation.Format format : localDecode.formats()) {
            AppLog.i("[negotiation] Decode capability: id=" + format.capabilityId()
                    + " codec=" + format.codec()
                    + " profile=" + format.profile()
                    + " chroma=" + format.chroma()
                    + " bitDepth=" + format.bitDepth()
                    + " maximumLevel=" + format.maximumLevel()
                    + " modes=" + format.modes().size()
                    + " backend=hardware verification="
                    + ("420".equals(format.chroma())
                    ? "reported" : "session-tested"));
        }
        // The host sends its capabilities first and the client replies with its own, with 5
        // seconds allowed for the host message.
        channel.setReadTimeout(5_000);
        JSONObject capabilities = new JSONObject(text(channel.receive(EnumSet.of(
                RemoteProtocol.MessageType.VIDEO_CAPABILITIES)).payload()));
        VideoNegotiation.HostCapabilities hostCapabilities =
                VideoNegotiation.parseHostCapabilities(capabilities);
        channel.send(RemoteProtocol.MessageType.VIDEO_CAPABILITIES, json(localDecode.json()));
        AppLog.i("[negotiation] Capabilities exchanged: version=1"
                + " decodeFormats=" + localDecode.formats().size()
                + " hostCodecs=" + hostCapabilities.codecs());

        Exception lastFailure = null;
        // Each iteration consumes exactly one host message, either an offer or an abort.
        for (int attempt = 1; attempt <= VideoNegotiation.MAX_ATTEMPTS; attempt++) {
            long remaining = remainingMillis(deadlineNanos);
            if (remaining <= 0) break;
            // Each read waits at most 3 seconds, or less when the overall deadline is closer.
            channel.setReadTimeout((int) Math.min(3000L, remaining));
            RemoteProtocol.Frame frame = channel.receive(EnumSet.of(
                    RemoteProtocol.MessageType.VIDEO_OFFER,
                    RemoteProtocol.MessageType.VIDEO_ABORT));
            JSONObject object = new JSONObject(text(frame.payload()));
            if (frame.type() == RemoteProtocol.MessageType.VIDEO_ABORT) {
                // An abort must be a well-formed version-1 VideoAbort, or the whole negotiation
                // fails.
                if (!"VideoAbort".equals(object.optString("type"))
                        || object.optInt("negotiationVersion", 0) != 1) {
                    throw new IOException("The host sent an invalid VideoAbort message.");
                }
                String hostReason = object.optString("reason", "unknown");
                AppLog.i("[negotiation] Host aborted candidate: reason="
                        + hostReason);
                lastFailure = new IOException(
                        "The host aborted video negotiation: " + hostReason);
                // no_common_format means no later offer can succeed, so it ends negotiation. Other
                // abort reasons wait for the next offer.
                if ("no_common_format".equals(hostReason)) throw lastFailure;
                continue;
            }
            VideoNegotiation.Offer offer;
            try {
                offer = VideoNegotiation.validateOffer(object, localDecode,
                        hostCapabilities, mediaVersions);
            } catch (VideoNegotiation.NegotiationException rejection) {
                lastFailure = rejection;
                // A rejection can only be addressed to an offer with a positive streamEpoch and a
                // UUID negotiationId. Without those, the whole negotiation fails.
                if (!hasCandidateIdentity(object)) throw rejection;
                sendOfferRejection(channel, object, rejection.reason, rejection.getMessage());
                AppLog.i("[negotiation] Rejected offer: attempt=" + attempt
                        + " reason=" + rejection.reason + " detail=" + rejection.getMessage());
                continue;
            }
            AppLog.i("[negotiation] Offer: id=" + offer.negotiationId()
                    + " epoch=" + offer.streamEpoch()
                    + " attempt=" + attempt
                    + " codec=" + offer.codec()
                    + " profile=" + offer.profile()
                    + " chroma=" + offer.chroma()
                    + " bitDepth=" + offer.bitDepth()
                    + " size=" + offer.width() + "x" + offer.height()
                    + " targetFPS=" + offer.fps()
                    + " transport=" + offer.transport()
                    + " encoder=hardware");
            // The accept goes out before media setup. Any later failure in this candidate is
            // answered with VIDEO_ABORT from the catch block.
            channel.send(RemoteProtocol.MessageType.VIDEO_ACCEPT, json(offer.accept()));
            Negotiation candidateNegotiation = negotiationForOffer(hostNegotiation, offer);
            DecodeWaiter waiter = null;
            JSONObject commit = null;
            VideoNegotiation.ProbeResult probeResult = null;
            try {
                // Pins the decoder to the exact local capability the offer selected.
                decoder.setPreferredDecoder(localDecode.find(offer.decodeCapabilityId())
                        .decoderName());
                // Probe frames are decoded but not shown.
                decoder.setRenderingEnabled(false);
                // For example, with minimumDecodedFrames 5 the waiter completes on the fifth frame
                // if it has seen at least one key frame and three inter frames.
                waiter = new DecodeWaiter(offer.minimumDecodedFrames(), 3);
                decodeWaiter.set(waiter);
                boolean webRTC = candidateNegotiation.mediaTransportVersion == 2;
                if (webRTC) {
                    if (!negotiateWebRTC(peer, candidateNegotiation, channel,
                            sessionGeneration, offer)) {
                        throw new VideoNegotiation.NegotiationException(
                                "media_timeout", "The RTP media channel could not be established.");
                    }
                    // Activation starts frame delivery into the WebRTC video callback, which feeds
                    // the decoder.
                    webRTCMedia.activate();
                } else connectLegacyMedia(peer, candidateNegotiation, identity, expectedHash);
                channel.send(RemoteProtocol.MessageType.VIDEO_PROBE_READY,
                        json(offer.probeReady()));
                // TCP frames are pulled on this thread. WebRTC frames arrive through callbacks, so
                // the WebRTC branch only polls the waiter.
                if (!webRTC) {
                    readVideoUntil(candidateNegotiation.codec, waiter, offer.decodeTimeoutMs());
                    // readVideoUntil returns only after the waiter completes, so the 1 ms wait
                    // just collects the result or rethrows its failure.
                    probeResult = waiter.await(1);
                } else {
                    probeResult = awaitDecodedFrames(
                            waiter, Math.min(offer.decodeTimeoutMs(),
                                    (int) remainingMillis(deadlineNanos)));
                }
                // A software decoder fails the candidate even when frames decoded.
                if (!"hardware".equals(probeResult.decoderBackend())) {
                    throw new VideoNegotiation.NegotiationException(
                            "unexpected_software_backend",
                            "Android created a " + probeResult.decoderBackend() + " decoder.");
                }
                // The decoder's observed profile, level, tier, chroma, bit depth and size must all
                // equal the accepted offer.
                if (!decoder.matchesObservedFormat(
                        offer.profile(), offer.level(), offer.tier(), offer.chroma(),
                        offer.bitDepth(), offer.width(), offer.height())) {
                    throw new VideoNegotiation.NegotiationException(
                            "unexpected_format",
                            "The decoded parameter set or output size differs from the accepted offer.");
                }
                channel.send(RemoteProtocol.MessageType.VIDEO_READY,
                        json(probeResult.ready(offer)));
                AppLog.i("[negotiation] Probe passed: epoch=" + offer.streamEpoch()
                        + " decodedFrames=" + probeResult.decodedFrames()
                        + " keyFrames=" + probeResult.decodedKeyFrames()
                        + " interFrames=" + probeResult.decodedInterFrames()
                        + " decoder=" + probeResult.decoderBackend()
                        + " elapsedMs=" + probeResult.elapsedMs());

                // At least 1 ms, since 0 would mean no timeout once the deadline has passed.
                channel.setReadTimeout(
                        (int) Math.max(1L, Math.min(3000L, remainingMillis(deadlineNanos))));
                RemoteProtocol.Frame commitFrame = channel.receive(EnumSet.of(
                        RemoteProtocol.MessageType.VIDEO_COMMIT,
                        RemoteProtocol.MessageType.VIDEO_ABORT));
                // An abort after a passed probe fails this candidate. The loop then waits for
                // another offer.
                if (commitFrame.type() == RemoteProtocol.MessageType.VIDEO_ABORT) {
                    throw new VideoNegotiation.NegotiationException(
                            "invalid_message", "The host aborted after a successful video probe.");
                }
                commit = new JSONObject(text(commitFrame.payload()));
                // The commit is checked against the offer and the probe result before anything is
                // acknowledged.
                VideoNegotiation.validateCommit(commit, offer, probeResult, localDecode,
                        hostCapabilities, mediaVersions);
                // After commit, one decoded frame of any kind is enough.
                DecodeWaiter committedWaiter = new DecodeWaiter(1, 0);
                decodeWaiter.set(committedWaiter);
                // Rendering is enabled before the acknowledgement, so the first post-commit frame
                // is shown.
                decoder.setRenderingEnabled(true);
                channel.send(RemoteProtocol.MessageType.VIDEO_COMMIT_ACK,
                        json(offer.identity("VideoCommitAck")));
                if (webRTC) {
                    // A fresh key frame is requested so the newly rendered stream starts from a
                    // decodable frame.
                    webRTCMedia.requestKeyFrame();
                    awaitDecodedFrames(committedWaiter, (int) Math.min(
                            3000L, remainingMillis(deadlineNanos)));
                } else {
                    readVideoUntil(candidateNegotiation.codec, committedWaiter,
                            (int) Math.min(3000L, remainingMillis(deadlineNanos)));
                    committedWaiter.await(1);
                }
                // Set before leaving this method so frames decoded before state becomes STREAMING
                // still count toward rates.
                videoPreStreamingCommitted = true;
                // compareAndSet leaves the field alone if it no longer holds this waiter.
                decodeWaiter.compareAndSet(committedWaiter, null);
                // Streaming control reads wait without a timeout. Liveness is handled by heartbeat
                // instead.
                channel.setReadTimeout(0);
                AppLog.i("[negotiation] Committed: epoch=" + offer.streamEpoch()
                        + " codec=" + offer.codec()
                        + " size=" + offer.width() + "x" + offer.height()
                        + " targetFPS=" + offer.fps()
                        + " bitrateBps=" + offer.initialBitrate());
                negotiatedVideoDescription = offer.codec() + "/"
                        + offer.profile() + "/"
                        + offer.chroma() + "/" + offer.bitDepth() + "bit "
                        + offer.width() + "x" + offer.height() + "@"
                        + offer.fps() + " "
                        + offer.transport() + " decoder=hardware";
                activeVideoCodec = offer.codec();
                activeVideoProfile = offer.profile();
                activeVideoLevel = offer.level();
                activeVideoChroma = offer.chroma();
                activeVideoBitDepth = offer.bitDepth();
                activeVideoWidth = offer.width();
                activeVideoHeight = offer.height();
                activeTargetFps = offer.fps();
                // Only the exact string webrtc-rtp-v2 is labeled RTP; any other transport is
                // labeled TCP.
                activeVideoTransport =
                        "webrtc-rtp-v2".equals(offer.transport())
                                ? "RTP (SRTP)" : "TCP (Plain Video)";
                activeDecoderBackend = probeResult.decoderBackend();
                return candidateNegotiation;
            } catch (Exception error) {
                // Every candidate-scoped resource is released, so the next offer starts with no
                // channels, no receiver and no waiter.
                lastFailure = error;
                decodeWaiter.set(null);
                decoder.stop();
                close(videoChannel);
                close(audioChannel);
                close(webRTCMedia);
                videoChannel = null;
                audioChannel = null;
                webRTCMedia = null;
                audioActive = false;
                // The abort reason is the negotiation exception's own reason, media_timeout for
                // socket or wait timeouts, and probe_decode_failed for anything else.
                String reason = error instanceof VideoNegotiation.NegotiationException
                        ? ((VideoNegotiation.NegotiationException) error).reason
                        : error instanceof SocketTimeoutException || error instanceof TimeoutException
                        ? "media_timeout" : "probe_decode_failed";
                try {
                    channel.send(RemoteProtocol.MessageType.VIDEO_ABORT,
                            json(offer.abort(reason, error.getMessage())));
                } catch (Exception abortError) {
                    // A failed abort send is attached to the candidate error rather than replacing
                    // it.
                    error.addSuppressed(abortError);
                }
                AppLog.i("[negotiation] Candidate failed: epoch=" + offer.streamEpoch()
                        + " reason=" + reason + " detail=" + error.getMessage());
            }
        }
        // Reached when every attempt failed or the deadline ran out. The last candidate error
        // becomes the cause.
        channel.setReadTimeout(0);
        throw new IOException("Video negotiation failed after 3 candidates."
                + (lastFailure == null ? "" : " " + lastFailure.getMessage()), lastFailure);
    }

    /**
     * Reads TCP video frames on the calling thread and feeds the decoder until the waiter
     * completes. Each read's timeout shrinks to the time left; for example, with timeoutMs 2000
     * and 1500 ms spent, the next read gets 500 ms.
     */
    private void readVideoUntil(
            String codec, DecodeWaiter waiter, int timeoutMs) throws Exception {
        NetworkChannel channel = videoChannel;
        if (channel == null) throw new IOException("The TCP video channel is not connected.");
        // A zero or negative timeout becomes 1 ms, so the loop times out almost at once instead of
        // waiting indefinitely.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(1, timeoutMs));
        try {
            while (!waiter.isDone()) {
                int remaining = (int) remainingMillis(deadline);
                if (remaining <= 0) {
                    throw new TimeoutException(
                            "Timed out waiting for decoded video frames.");
                }
                channel.setReadTimeout(remaining);
                RemoteProtocol.Frame frame = channel.receive(EnumSet.of(
                        RemoteProtocol.MessageType.VIDEO_CONFIGURATION,
                        RemoteProtocol.MessageType.VIDEO_FRAME));
                if (frame.type() == RemoteProtocol.MessageType.VIDEO_CONFIGURATION) {
                    decoder.configure(frame.payload(), codec);
                } else {
                    decoder.decode(RemoteProtocol.decodeVideo(frame.payload()));
                }
            }
        } finally {
            // Restored on every exit, so later reads on this channel do not inherit a short
            // timeout.
            channel.setReadTimeout(0);
        }
    }

    /**
     * Used for WebRTC, whose frames arrive through callbacks. Each pass drains pending decoder
     * output, then waits up to 10 ms on the waiter. For example, 4.5 ms left gives a 4 ms wait,
     * and 0.3 ms left rounds to 0 and is raised to 1 ms.
     */
    private VideoNegotiation.ProbeResult awaitDecodedFrames(
            DecodeWaiter waiter, int timeoutMs) throws Exception {
        if (timeoutMs <= 0) throw new TimeoutException("Video negotiation deadline expired.");
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        while (true) {
            decoder.drainPendingOutput();
            if (waiter.isDone()) return waiter.await(1);
            long remainingNanos = deadline - System.nanoTime();
            if (remainingNanos <= 0) {
                throw new TimeoutException("Timed out waiting for decoded video frames.");
            }
            int waitMs = (int) Math.min(10L, Math.max(
                    1L, TimeUnit.NANOSECONDS.toMillis(remainingNanos)));
            VideoNegotiation.ProbeResult result = waiter.poll(waitMs);
            if (result != null) return result;
        }
    }

    /**
     * WebRTC offers keep the port and token from the server hello. TCP offers must carry their own
     * port and a 32-byte base64 token in mediaBinding.
     */
    private Negotiation negotiationForOffer(
            Negotiation hostNegotiation, VideoNegotiation.Offer offer) throws IOException {
        int transport = "webrtc-rtp-v2".equals(offer.transport()) ? 2 : 1;
        int videoPort = hostNegotiation.videoPort;
        byte[] videoToken = hostNegotiation.videoToken;
        if (transport == 1) {
            videoPort = validPort(offer.mediaBinding().optInt("port", 0));
            videoToken = decodeToken(offer.mediaBinding().optString("token", ""));
            if (videoPort == 0 || videoToken == null) {
                throw new IOException("The TCP offer has invalid channel credentials.");
            }
        }
        return new Negotiation(
                hostNegotiation.name, offer.codec(), transport, videoPort, videoToken,
                hostNegotiation.audio, hostNegotiation.frameSizeSupported,
                hostNegotiation.textInputSupported, 1);
    }

    /**
     * Echoes the offer's negotiationId and streamEpoch so the host can match the rejection to its
     * candidate.
     */
    private static void sendOfferRejection(
            NetworkChannel channel, JSONObject offer, String reason, String detail) throws Exception {
        String id = offer.optString("negotiationId", "");
        long epoch = offer.optLong("streamEpoch", 0L);
        JSONObject rejection = VideoNegotiation.base("VideoReject")
                .put("negotiationId", id)
                .put("streamEpoch", epoch)
                .put("reason", reason);
        if (detail != null) rejection.put("detail", detail);
        channel.send(RemoteProtocol.MessageType.VIDEO_REJECT, json(rejection));
    }

    /**
     * True only for a positive streamEpoch and a negotiationId that parses as a UUID.
     */
    private static boolean hasCandidateIdentity(JSONObject object) {
        if (object.optLong("streamEpoch", 0L) <= 0L) return false;
        try {
            UUID.fromString(object.optString("negotiationId", ""));
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Returns 0 once the deadline passes, otherwise at least 1. For example, 0.4 ms left gives 1,
     * so a caller using the result as a timeout never gets 0 before expiry.
     */
    private static long remainingMillis(long deadlineNanos) {
        long remaining = deadlineNanos - System.nanoTime();
        if (remaining <= 0) return 0;
        return Math.max(1, TimeUnit.NANOSECONDS.toMillis(remaining));
    }

    private String videoStatusSuffix() {
        // Empty until a v1 negotiation has set a real description.
        return "legacy-or-none".equals(negotiatedVideoDescription)
                ? "" : " • " + negotiatedVideoDescription;
    }

    /**
     * Signals in a fixed order: receive the host offer, send an answer, send this side's ready
     * flag, then read the host's ready flag. Returns false when either side is not ready, and
     * throws on malformed signals. expectedOffer is null on the version-0 path, where no candidate
     * identity is added or checked.
     */
    private boolean negotiateWebRTC(
            RemotePeer peer, Negotiation negotiation, NetworkChannel channel, long sessionGeneration,
            VideoNegotiation.Offer expectedOffer) throws Exception {
        // Each signal read may wait 15 seconds. The finally block restores no timeout.
        channel.setReadTimeout(15_000);
        WebRTCMediaReceiver receiver = null;
        try {
            RemoteProtocol.Frame frame =
                    channel.receive(EnumSet.of(RemoteProtocol.MessageType.WEBRTC_SIGNAL));
            JSONObject offer = new JSONObject(text(frame.payload()));
            // The offer must have stage "offer", a string SDP, and the candidate identity when one
            // is expected.
            if (!"offer".equals(offer.optString("stage"))
                    || !(offer.opt("sdp") instanceof String)
                    || !matchesCandidate(offer, expectedOffer)) {
                throw new IOException("The remote device sent an invalid WebRTC offer.");
            }
            String offerSdp = offer.getString("sdp");
            // For v1 candidates, the SDP must describe the video binding the client accepted.
            if (expectedOffer != null && !sdpMatchesVideoBinding(offerSdp, expectedOffer)) {
                throw new IOException("The WebRTC SDP does not match the accepted video media binding.");
            }
            // Filled in after create returns. Each callback compares it with webRTCMedia, so
            // frames from a receiver that is no longer the session's receiver are dropped.
            final AtomicReference<WebRTCMediaReceiver> ownerReference = new AtomicReference<>();
            // An empty SDP creates no receiver. The answer is then empty and this side reports not
            // ready.
            if (!offerSdp.isEmpty()) {
                receiver = WebRTCMediaReceiver.create(context, peer,
                        channel.localAddress(), channel.remoteAddress(),
                        negotiation.codec, negotiation.audio != null,
                        new WebRTCMediaReceiver.Listener() {
                    @Override public void onVideoFrame(
                            byte[] codecConfiguration, byte[] payload, long timestampUs, boolean keyFrame) {
                        WebRTCMediaReceiver owner = ownerReference.get();
                        // Video is dropped for a stale generation or a replaced receiver.
                        // Otherwise it is kept only while streaming, while a probe waiter exists,
                        // or after a pre-streaming commit.
                        if ((!isStreaming(sessionGeneration)
                                && decodeWaiter.get() == null
                                && !videoPreStreamingCommitted) || !isCurrent(sessionGeneration)
                                || webRTCMedia != owner) return;
                        // Probe frames are decoded but not counted in the receive rate.
                        if (isStreaming(sessionGeneration) || videoPreStreamingCommitted) {
                            receiveRate.mark();
                        }
                        // Codec configuration, when present, reaches the decoder before the frame
                        // it precedes.
                        if (codecConfiguration != null && codecConfiguration.length != 0) {
                            decoder.configure(codecConfiguration, negotiation.codec);
                        }
                        decoder.decode(new RemoteProtocol.VideoPacket(
                                webRTCVideoSequence.incrementAndGet(),
                                timestampUs, keyFrame, payload));
                    }

                    @Override public void onAudioFrame(
                            byte[] pcm16Le, int frames, long timestampUs) {
                        WebRTCMediaReceiver owner = ownerReference.get();
                        // Audio must be interleaved 16-bit stereo, so 4 bytes per frame. For
                        // example, 960 frames require exactly 3840 bytes. Anything else, and audio
                        // outside streaming, is dropped.
                        if (!isStreaming(sessionGeneration) || !audioActive
                                || webRTCMedia != owner || frames <= 0
                                || frames > 5760 || pcm16Le == null
                                || pcm16Le.length != frames * 4) return;
                        audioPlayer.enqueue(new RemoteProtocol.AudioPacket(
                                webRTCAudioSequence.incrementAndGet(), timestampUs,
                                48_000, frames, 2, pcm16Le));
                    }

                    @Override public void onMouseFrame(byte[] frameBytes) {
                        WebRTCMediaReceiver owner = ownerReference.get();
                        if (!isStreaming(sessionGeneration) || webRTCMedia != owner) return;
                        try {
                            // The mouse channel carries a fully encoded frame, and only
                            // CURSOR_SHAPE is accepted. A bad message is logged and the session
                            // continues.
                            RemoteProtocol.Frame decoded = RemoteProtocol.decodeFrame(
                                    frameBytes, EnumSet.of(RemoteProtocol.MessageType.CURSOR_SHAPE));
                            RemoteProtocol.CursorPacket cursor =
                                    RemoteProtocol.decodeCursor(decoded.payload());
                            mainHandler.post(() -> listener.onCursorChanged(cursor));
                        } catch (IOException error) {
                            AppLog.e("Rejected WebRTC mouse-channel message", error);
                        }
                    }

                    @Override public void onFailure(String message) {
                        // Receiver failures end the session only while streaming. During
                        // negotiation they surface as a not-ready signal or a timeout.
                        if (isStreaming(sessionGeneration) && webRTCMedia == ownerReference.get()) {
                            finish(new IOException(message), sessionGeneration);
                        }
                    }
                });
                ownerReference.set(receiver);
            }
            String answerSdp = "";
            if (receiver != null) {
                answerSdp = receiver.answerOffer(offerSdp);
            }
            // A null answer is treated like an empty one, which reports not ready.
            if (answerSdp == null) answerSdp = "";
            JSONObject answer = new JSONObject().put("stage", "answer").put("sdp", answerSdp);
            addCandidateIdentity(answer, expectedOffer);
            channel.send(RemoteProtocol.MessageType.WEBRTC_SIGNAL, json(answer));

            // Ready needs a non-empty answer and the receiver confirming readiness.
            boolean success = !answerSdp.isEmpty()
                    && receiver != null && receiver.waitUntilReady();
            JSONObject readyMessage = new JSONObject()
                    .put("stage", "ready")
                    .put("ready", success);
            addCandidateIdentity(readyMessage, expectedOffer);
            channel.send(RemoteProtocol.MessageType.WEBRTC_SIGNAL, json(readyMessage));
            RemoteProtocol.Frame hostReadyFrame =
                    channel.receive(EnumSet.of(RemoteProtocol.MessageType.WEBRTC_SIGNAL));
            JSONObject hostReady = new JSONObject(text(hostReadyFrame.payload()));
            // The host ready signal must carry a real boolean and the same candidate identity.
            if (!"ready".equals(hostReady.optString("stage"))
                    || !(hostReady.opt("ready") instanceof Boolean)
                    || !matchesCandidate(hostReady, expectedOffer)) {
                throw new IOException("The remote device sent an invalid WebRTC ready signal.");
            }
            // The caller then falls back to TCP, or fails this v1 candidate.
            if (!success || !hostReady.getBoolean("ready") || receiver == null) {
                close(receiver);
                AppLog.i("RTP candidate unavailable; continuing with the next video candidate");
                return false;
            }
            // The receiver becomes the session's media only after both sides reported ready. Input
            // and cursor callbacks check against this field.
            webRTCMedia = receiver;
            webRTCVideoSequence.set(0);
            webRTCAudioSequence.set(0);
            if (negotiation.audio != null) {
                try {
                    // If audio playback cannot start, only audio is disabled; the video session
                    // continues.
                    audioPlayer.configure(48_000, 2);
                    audioActive = true;
                } catch (RuntimeException error) {
                    audioActive = false;
                    AppLog.e("Unable to start WebRTC audio playback", error);
                }
            }
            AppLog.i("Media transport selected: version=2 video=SRTP audio="
                    + (negotiation.audio == null ? "off" : "Opus/SRTP")
                    + " mouse=SCTP/DTLS");
            return true;
        } catch (Exception error) {
            // Whatever fails, a receiver created here is closed before the error propagates.
            close(receiver);
            throw error;
        } finally {
            channel.setReadTimeout(0);
        }
    }

    /**
     * Only v1 candidates carry an identity. With no offer, the message is left unchanged.
     */
    private static void addCandidateIdentity(JSONObject object, VideoNegotiation.Offer offer)
            throws JSONException {
        if (offer == null) return;
        object.put("negotiationId", offer.negotiationId()).put("streamEpoch", offer.streamEpoch());
    }

    /**
     * A null offer matches any message. Otherwise both negotiationId and streamEpoch must equal
     * the offer's.
     */
    private static boolean matchesCandidate(JSONObject object, VideoNegotiation.Offer offer) {
        return offer == null || offer.negotiationId().equals(object.optString("negotiationId"))
                && offer.streamEpoch() == object.optLong("streamEpoch", 0L);
    }

    /**
     * Requires four things in the SDP: an m=video line with a token equal to the payload type, the
     * offer's a=mid line, an a=rtpmap line for that payload type with the codec at 90000 Hz, and
     * an a=ssrc line for the SSRC. The SSRC is printed unsigned, so values above 2^31 still match.
     */
    private static boolean sdpMatchesVideoBinding(
            String sdp, VideoNegotiation.Offer offer) {
        if (sdp == null || sdp.isBlank()) return false;
        long ssrc = offer.mediaBinding().optLong("ssrc", 0L);
        int payloadType = offer.mediaBinding().optInt("payloadType", -1);
        // Any codec other than h265 is matched as H264.
        String codecName = "h265".equals(offer.codec()) ? "H265" : "H264";
        boolean videoSection = false;
        boolean mid = false;
        boolean rtpMap = false;
        boolean ssrcLine = false;
        for (String line : sdp.split("\\r?\\n")) {
            String value = line.trim();
            if (value.startsWith("m=video ")) {
                for (String part : value.split("\\s+")) {
                    if (part.equals(Integer.toString(payloadType))) videoSection = true;
                }
            } else if (value.equals("a=mid:" + offer.mediaBinding().optString("mid"))) {
                mid = true;
            } else if (value.equalsIgnoreCase("a=rtpmap:" + payloadType + " " + codecName + "/90000")) {
                rtpMap = true;
            } else if (value.startsWith("a=ssrc:" + Long.toUnsignedString(ssrc) + " ")
                    || value.equals("a=ssrc:" + Long.toUnsignedString(ssrc))) {
                ssrcLine = true;
            }
        }
        return videoSection && mid && rtpMap && ssrcLine;
    }

    /**
     * Opens the plain TCP video channel and, when the host enabled audio, a TLS audio channel.
     * Each starts with an 8-byte ASCII header plus the 32-byte token and expects an exact 8-byte
     * reply. Video failure throws, and audio failure only leaves the session without audio.
     */
    private void connectLegacyMedia(
            RemotePeer peer,
            Negotiation negotiation,
            IdentityStore.LocalIdentity identity,
            byte[] expectedHash) throws Exception {
        NetworkChannel video = NetworkChannel.openPlain(peer, negotiation.videoPort, 10_000);
        video.writeBytes(concat("DJVIDEO1".getBytes(StandardCharsets.US_ASCII), negotiation.videoToken));
        if (!Arrays.equals(video.readExactly(8), "DJVACK1!".getBytes(StandardCharsets.US_ASCII))) {
            video.close();
            throw new IOException("The remote device rejected video channel authentication.");
        }
        // The handshake is done, so streaming reads wait without a timeout.
        video.setReadTimeout(0);
        videoChannel = video;

        if (negotiation.audio == null) return;
        try {
            NetworkChannel audio = NetworkChannel.openTls(peer, negotiation.audio.port,
                    identity, 10_000);
            // The audio channel must present the same key hash as the control channel.
            if (!Arrays.equals(audio.peerPublicKeyHash(), expectedHash)) {
                audio.close();
                throw new IOException(
                        "The remote device certificate on the audio channel does not match the control channel.");
            }
            audio.writeBytes(concat("DJAUDIO1".getBytes(StandardCharsets.US_ASCII),
                    negotiation.audio.token));
            if (!Arrays.equals(audio.readExactly(8),
                    "DJACK1!!".getBytes(StandardCharsets.US_ASCII))) {
                audio.close();
                throw new IOException("The remote device rejected audio channel authentication.");
            }
            audio.setReadTimeout(0);
            audioChannel = audio;
            audioActive = true;
        } catch (Exception ignored) {
            audioActive = false;
            close(audioChannel);
            audioChannel = null;
        }
    }

    /**
     * The control loop always starts. Video and audio loops start only when TCP channels exist,
     * since WebRTC media arrives through callbacks. The heartbeat first runs 5 seconds after start
     * and then every 5 seconds.
     */
    private void startLoops(String codec, long sessionGeneration) {
        loopExecutor.execute(() -> controlLoop(sessionGeneration));
        if (videoChannel != null) loopExecutor.execute(() -> videoLoop(codec, sessionGeneration));
        if (audioChannel != null) loopExecutor.execute(() -> audioLoop(sessionGeneration));
        ScheduledFuture<?> previousHeartbeat = heartbeatFuture;
        // Cancels a heartbeat left from an earlier session before scheduling the new one.
        if (previousHeartbeat != null) previousHeartbeat.cancel(false);
        heartbeatFuture = heartbeatExecutor.scheduleWithFixedDelay(
                () -> heartbeat(sessionGeneration), 5, 5, TimeUnit.SECONDS);
    }

    /**
     * Runs until the session stops streaming or a read fails. Every received message refreshes
     * lastPeerActivityNanos, and any exception ends the session.
     */
    private void controlLoop(long sessionGeneration) {
        try {
            while (isStreaming(sessionGeneration)) {
                RemoteProtocol.Frame frame = controlChannel.receive(CONTROL_TYPES);
                lastPeerActivityNanos = System.nanoTime();
                switch (frame.type()) {
                    case PING -> {
                        // A ping must carry exactly 8 bytes, and the same bytes are echoed back in
                        // the pong.
                        if (frame.payload().length != 8) {
                            throw new RemoteProtocol.ProtocolException("Invalid ping payload length.");
                        }
                        controlChannel.send(RemoteProtocol.MessageType.PONG, frame.payload());
                    }
                    case PONG -> {
                        if (frame.payload().length != 8) {
                            throw new RemoteProtocol.ProtocolException("Invalid pong payload length.");
                        }
                    }
                    case CURSOR_SHAPE -> {
                        RemoteProtocol.CursorPacket cursor = RemoteProtocol.decodeCursor(frame.payload());
                        mainHandler.post(() -> listener.onCursorChanged(cursor));
                    }
                    case DISCONNECT -> {
                        // The limit is read before finish clears state. Because both posts go to
                        // the main handler in order, the UI sees the idle state first, then the
                        // limit notice.
                        Integer limitMinutes = RemoteProtocol.trialLimitMinutes(frame.payload());
                        finish(null, sessionGeneration);
                        if (limitMinutes != null) {
                            mainHandler.post(() -> listener.onSessionLimitReached(limitMinutes));
                        }
                        return;
                    }
                    default -> {
                        // Other control messages are ignored here.
                    }
                }
            }
        } catch (Exception error) {
            finish(error, sessionGeneration);
        }
    }

    /**
     * Reads TCP video for the streaming session. Configuration payloads reconfigure the decoder,
     * and only frames count toward the receive rate.
     */
    private void videoLoop(String codec, long sessionGeneration) {
        try {
            while (isStreaming(sessionGeneration)) {
                RemoteProtocol.Frame frame = videoChannel.receive(EnumSet.of(
                        RemoteProtocol.MessageType.VIDEO_CONFIGURATION,
                        RemoteProtocol.MessageType.VIDEO_FRAME));
                if (frame.type() == RemoteProtocol.MessageType.VIDEO_CONFIGURATION) {
                    decoder.configure(frame.payload(), codec);
                } else {
                    receiveRate.mark();
                    decoder.decode(RemoteProtocol.decodeVideo(frame.payload()));
                }
            }
        } catch (Exception error) {
            finish(error, sessionGeneration);
        }
    }

    /**
     * An audio failure stops only audio. Channel and player are released and the status is
     * republished, while video continues.
     */
    private void audioLoop(long sessionGeneration) {
        try {
            while (isStreaming(sessionGeneration) && audioChannel != null) {
                RemoteProtocol.Frame frame = audioChannel.receive(EnumSet.of(
                        RemoteProtocol.MessageType.AUDIO_CONFIGURATION,
                        RemoteProtocol.MessageType.AUDIO_FRAME));
                if (frame.type() == RemoteProtocol.MessageType.AUDIO_CONFIGURATION) {
                    JSONObject configuration = new JSONObject(text(frame.payload()));
                    // Only 48 kHz stereo pcm-s16le is accepted. Any other format stops audio.
                    if (!"pcm-s16le".equals(configuration.optString("codec"))
                            || configuration.optInt("sampleRate") != 48_000
                            || configuration.optInt("channels") != 2) {
                        throw new IOException("The remote device sent an unsupported audio format.");
                    }
                    audioPlayer.configure(48_000, 2);
                } else {
                    audioPlayer.enqueue(RemoteProtocol.decodeAudio(frame.payload()));
                }
            }
        } catch (Exception ignored) {
            if (isCurrent(sessionGeneration)) {
                close(audioChannel);
                audioChannel = null;
                audioActive = false;
                audioPlayer.stop();
                publish(state, currentPeer == null ? "Connected (audio stopped)"
                        : "Connected to " + currentPeer.name() + " • Audio stopped");
            }
        }
    }

    /**
     * Ends the session after more than 15 seconds without a control message. Otherwise it sends an
     * 8-byte nonce, which matches the length the pong check requires.
     */
    private void heartbeat(long sessionGeneration) {
        if (!isStreaming(sessionGeneration)) return;
        try {
            long silentDuration = System.nanoTime() - lastPeerActivityNanos;
            if (silentDuration > TimeUnit.SECONDS.toNanos(15)) {
                throw new IOException(
                        "No control channel message was received from the remote device for over 15 seconds.");
            }
            byte[] nonce = ByteBuffer.allocate(8).putLong(System.nanoTime()).array();
            controlChannel.send(RemoteProtocol.MessageType.PING, nonce);
        } catch (Exception error) {
            finish(error, sessionGeneration);
        }
    }

    /**
     * Accepts the server hello only if the device id matches, the media transport was advertised,
     * the transport names fit that version, and, for version 0, the codec, port and token are
     * usable. The result carries the peer name, codec, transport, TCP credentials, optional audio
     * credentials and feature flags.
     */
    private Negotiation validateServerHello(
            JSONObject hello, String expectedDeviceId, List<String> supportedCodecs,
            List<Integer> supportedTransports) throws Exception {
        // The received id is lowercased before comparison. The expected id is compared as given.
        String deviceId = hello.optString("deviceId", "").toLowerCase(Locale.ROOT);
        String name = hello.optString("name", "Remote Device");
        String codec = hello.optString("videoCodecPreference", "");
        // A missing field means version 0. Any value other than 0 or 1 is refused.
        int negotiationVersion = hello.has("videoNegotiationVersion")
                ? hello.optInt("videoNegotiationVersion", 0) : 0;
        if (negotiationVersion != 0 && negotiationVersion != 1) {
            throw new IOException(
                    "The remote device selected an unadvertised video negotiation version.");
        }
        int videoPort = validPort(hello.optInt("plainVideoPort", 0));
        byte[] videoToken = decodeToken(hello.optString("plainVideoToken", ""));
        // A missing mediaTransportVersion means version 1.
        int mediaTransport = hello.has("mediaTransportVersion")
                ? hello.optInt("mediaTransportVersion", 0) : 1;
        // Version 2 requires the RTP video and data-channel mouse transport names, and version 1
        // requires tcp-plain-v1.
        boolean transportValid = mediaTransport == 2
                ? "webrtc-rtp-v2".equals(hello.optString("videoTransport"))
                && "webrtc-datachannel-v2".equals(hello.optString("mouseTransport"))
                : mediaTransport == 1
                && "tcp-plain-v1".equals(hello.optString("videoTransport"));
        // Version 1 takes codec and TCP credentials from each offer. Version 0 needs them in the
        // hello itself.
        boolean tcpReferenceIsValid = negotiationVersion == 1
                || supportedCodecs.contains(codec) && videoPort != 0 && videoToken != null;
        if (!expectedDeviceId.equals(deviceId)
                || !supportedTransports.contains(mediaTransport)
                || !transportValid || !tcpReferenceIsValid) {
            throw new IOException("The connection parameters returned by the remote device are incompatible with TorleRio Remote.");
        }

        AudioNegotiation audio = null;
        // Audio credentials are read only when the host enabled audio. Their transport name must
        // fit the chosen media version.
        if (hello.optBoolean("audioEnabled", false)) {
            int audioPort = validPort(hello.optInt("audioPort", 0));
            byte[] audioToken = decodeToken(hello.optString("audioToken", ""));
            String expectedAudioTransport = mediaTransport == 2
                    ? "rtp-opus-v2"
                    : "tcp-tls-pcm-s16le-v1";
            if (!expectedAudioTransport.equals(hello.optString("audioTransport"))
                    || audioPort == 0 || audioToken == null) {
                throw new IOException("The remote device returned invalid audio channel parameters.");
            }
            audio = new AudioNegotiation(audioPort, audioToken);
        }
        return new Negotiation(name, codec, mediaTransport, videoPort, videoToken, audio,
                hello.optBoolean("frameSizeSupported", false),
                hello.opt("textInputSupported") instanceof Boolean
                        && hello.optBoolean("textInputSupported", false),
                negotiationVersion);
    }

    /**
     * Converts pixels to points by dividing by density and rounding, with at least 2 per side. For
     * example, 1080 pixels at density 2.625 gives 411 points.
     */
    private JSONObject displayDescription() throws JSONException {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int pixelWidth = Math.max(2, metrics.widthPixels);
        int pixelHeight = Math.max(2, metrics.heightPixels);
        int pointWidth = Math.max(2, Math.round(pixelWidth / metrics.density));
        int pointHeight = Math.max(2, Math.round(pixelHeight / metrics.density));
        return new JSONObject()
                .put("pointWidth", pointWidth)
                .put("pointHeight", pointHeight)
                .put("pixelWidth", pixelWidth)
                .put("pixelHeight", pixelHeight);
    }

    /**
     * Avoids repeating the manufacturer. Manufacturer "Maker" with model "Maker One" gives "Maker
     * One", while model "One" gives "Maker One" too.
     */
    private static String androidDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "Android" : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null ? "Device" : Build.MODEL.trim();
        if (model.toLowerCase(Locale.ROOT).startsWith(manufacturer.toLowerCase(Locale.ROOT))) {
            return model;
        }
        return manufacturer + " " + model;
    }

    /**
     * Returns the decoded token only when it is exactly 32 bytes. Invalid base64 or an empty
     * string gives null.
     */
    private static byte[] decodeToken(String encodedToken) {
        try {
            byte[] token = Base64.decode(encodedToken, Base64.DEFAULT);
            return token.length == 32 ? token : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Takes the first "epoch" key anywhere in the text, nested objects included. It returns the
     * canonical decimal, so "007" becomes "7", and refuses values above 2^64 − 1.
     */
    private static String extractEpoch(byte[] payload) throws IOException {
        Matcher matcher = EPOCH_PATTERN.matcher(text(payload));
        if (!matcher.find()) throw new IOException("The remote device did not provide an input epoch.");
        BigInteger epoch = new BigInteger(matcher.group(1));
        if (epoch.signum() < 0 || epoch.compareTo(MAX_UINT64) > 0) {
            throw new IOException("The input epoch is invalid.");
        }
        return epoch.toString();
    }

    private boolean isCurrent(long sessionGeneration) {
        // False once finish starts or once another session has incremented the generation.
        return generation == sessionGeneration && !closing;
    }

    private boolean isStreaming(long sessionGeneration) {
        return isCurrent(sessionGeneration) && state == State.STREAMING;
    }

    /**
     * Only the first call for the current generation proceeds. It increments the generation so
     * every task of the session sees itself as stale, then closes channels, fails any negotiation
     * waiter, stops media, cancels scheduled work and resets session state. Finally it posts the
     * idle state and, for an error, a readable message.
     */
    private void finish(Exception error, long sessionGeneration) {
        synchronized (lifecycleLock) {
            if (generation != sessionGeneration || closing) return;
            closing = true;
            // Incremented inside the lock, so a concurrent finish for the same generation returns
            // early.
            generation++;
        }
        close(controlChannel);
        close(videoChannel);
        close(audioChannel);
        close(webRTCMedia);
        controlChannel = null;
        videoChannel = null;
        audioChannel = null;
        webRTCMedia = null;
        videoPreStreamingCommitted = false;
        DecodeWaiter waiter = decodeWaiter.getAndSet(null);
        // Failing the waiter wakes a negotiation thread blocked on it.
        if (waiter != null) waiter.fail(new IOException("The video session was canceled."));
        decoder.stop();
        audioPlayer.stop();
        ScheduledFuture<?> heartbeat = heartbeatFuture;
        heartbeatFuture = null;
        if (heartbeat != null) heartbeat.cancel(false);
        ScheduledFuture<?> resize = frameSizeFuture;
        frameSizeFuture = null;
        if (resize != null) resize.cancel(false);
        pendingMove.set(null);
        moveScheduled.set(false);
        inputEpoch = null;

        CompletableFuture<Boolean> decision = pendingPairingDecision;
        pendingPairingDecision = null;
        // Completing with false releases a connection thread still waiting on the pairing prompt.
        if (decision != null) decision.complete(false);
        controlGranted = false;
        audioActive = false;
        frameSizeSupported = false;
        textInputSupported = false;
        sentFrameWidth = 0;
        sentFrameHeight = 0;
        webRTCVideoSequence.set(0);
        webRTCAudioSequence.set(0);
        currentPeer = null;
        state = State.IDLE;
        // Cleared only after state is IDLE, so a new connect can start. The generation already
        // differs from the ended session's.
        closing = false;
        if (error != null) AppLog.e("Remote session failed", error);
        mainHandler.post(() -> {
            // Clears the cursor before announcing the idle state.
            listener.onCursorChanged(null);
            listener.onStateChanged(State.IDLE,
                    error == null ? "Select an available device to start controlling" : "Connection ended",
                    false, false);
            if (error != null) listener.onError(friendlyError(error));
        });
    }

    /**
     * Snapshots the control and audio flags at call time, so the posted callback reports the
     * values of that moment.
     */
    private void publish(State newState, String detail) {
        boolean control = controlGranted;
        boolean audio = audioActive;
        AppLog.i("Session state=" + newState.name() + " control=" + control
                + " audio=" + audio + " status=" + detail);
        mainHandler.post(() -> listener.onStateChanged(newState, detail, control, audio));
    }

    private static String friendlyError(Exception error) {
        // Falls back to a generic message when the exception has no text.
        String message = error.getLocalizedMessage();
        return message == null || message.isBlank() ? "An unknown connection error occurred." : message;
    }

    private static byte[] json(JSONObject object) {
        return object.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String text(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Null-tolerant close for channels that may never have opened.
     */
    private static void close(NetworkChannel channel) {
        if (channel != null) channel.close();
    }

    private static void close(WebRTCMediaReceiver media) {
        if (media != null) media.close();
    }

    @Override
    public void onSurfaceAvailable(Surface surface) {
        decoder.setSurface(surface);
    }

    @Override
    public void onSurfaceDestroyed() {
        decoder.setSurface(null);
    }

    /**
     * Sizes below 2 or above 16384 pixels on either side are ignored.
     */
    @Override
    public void onViewportSizeChanged(int widthPixels, int heightPixels) {
        if (widthPixels < 2 || heightPixels < 2
                || widthPixels > 16_384 || heightPixels > 16_384) {
            return;
        }
        viewportWidth = widthPixels;
        viewportHeight = heightPixels;
        scheduleFrameSize(generation);
    }

    /**
     * Debounces resizes. Each call cancels the pending send and schedules another 150 ms later, so
     * a burst of viewport changes sends only the last size.
     */
    private void scheduleFrameSize(long sessionGeneration) {
        if (!frameSizeSupported || !isStreaming(sessionGeneration)
                || viewportWidth < 2 || viewportHeight < 2) return;
        ScheduledFuture<?> previous = frameSizeFuture;
        if (previous != null) previous.cancel(false);
        try {
            frameSizeFuture = heartbeatExecutor.schedule(
                    () -> sendFrameSize(sessionGeneration), 150, TimeUnit.MILLISECONDS);
        } catch (RuntimeException ignored) {
            // The executor may already be shut down.
        }
    }

    private void sendFrameSize(long sessionGeneration) {
        if (!frameSizeSupported || !isStreaming(sessionGeneration)) return;
        int width = viewportWidth;
        int height = viewportHeight;
        // Skips a send when the size equals the last one sent.
        if (width == sentFrameWidth && height == sentFrameHeight) return;
        try {
            NetworkChannel channel = controlChannel;
            if (channel == null) return;
            channel.send(RemoteProtocol.MessageType.FRAME_SIZE,
                    RemoteProtocol.encodeFrameSize(width, height));
            sentFrameWidth = width;
            sentFrameHeight = height;
            AppLog.i("FrameSize sent: viewport=" + width + "x" + height
                    + " units=physical-pixels");
        } catch (Exception error) {
            // A failed frame-size send ends the session.
            finish(error, sessionGeneration);
        }
    }

    /**
     * Coalesces moves. Only the newest position is kept and one drain task sends it.
     */
    @Override
    public void movePointer(double x, double y) {
        if (!controlGranted || inputEpoch == null || state != State.STREAMING) return;
        pointerX = clamp(x);
        pointerY = clamp(y);
        pendingMove.set(new Pointer(pointerX, pointerY));
        scheduleMoveDrain();
    }

    private void scheduleMoveDrain() {
        // Starts a drain only if none is already queued or running.
        if (!moveScheduled.compareAndSet(false, true)) return;
        inputExecutor.execute(() -> {
            try {
                Pointer pointer;
                while ((pointer = pendingMove.getAndSet(null)) != null) {
                    sendInput(new JSONObject().put("type", "move")
                            .put("x", pointer.x).put("y", pointer.y));
                }
            } catch (Exception ignored) {
                // Stop draining if sending fails.
            } finally {
                moveScheduled.set(false);
                // Moves that arrived after the loop ended but before the flag was cleared would
                // otherwise wait for the next move.
                if (pendingMove.get() != null) scheduleMoveDrain();
            }
        });
    }

    /**
     * Sends any pending move first so the click lands at the latest pointer position, then button
     * down and button up. onSent runs on the main thread only if both were sent and the same
     * session is still streaming when it runs.
     */
    @Override
    public void click(
            int button, int clickCount, double x, double y, Runnable onSent) {
        if (!controlGranted || inputEpoch == null || state != State.STREAMING) return;
        double eventX = clamp(x);
        double eventY = clamp(y);
        pointerX = eventX;
        pointerY = eventY;
        long sessionGeneration = generation;
        inputExecutor.execute(() -> {
            try {
                // Checked again on the input thread, since the session may have changed while the
                // task was queued.
                if (!isStreaming(sessionGeneration) || !controlGranted || inputEpoch == null) return;
                Pointer pending = pendingMove.getAndSet(null);
                if (pending != null
                        && !sendInput(new JSONObject().put("type", "move")
                        .put("x", pending.x).put("y", pending.y))) return;
                if (sendInput(new JSONObject().put("type", "button")
                        .put("button", button).put("down", true)
                        .put("clickCount", Math.max(1, clickCount)).put("x", eventX).put("y", eventY))
                        && sendInput(new JSONObject().put("type", "button")
                        .put("button", button).put("down", false)
                        .put("clickCount", Math.max(1, clickCount)).put("x", eventX).put("y", eventY))
                        && onSent != null && isStreaming(sessionGeneration)) {
                    mainHandler.post(() -> {
                        if (isStreaming(sessionGeneration)) onSent.run();
                    });
                }
            } catch (Exception ignored) {
                // Input is dropped if it cannot be sent.
            }
        });
    }

    /**
     * Flushes any pending move before the button event so ordering on the remote side matches the
     * user's gestures.
     */
    @Override
    public void mouseButton(int button, boolean down, int clickCount, double x, double y) {
        if (!controlGranted || inputEpoch == null || state != State.STREAMING) return;
        double eventX = clamp(x);
        double eventY = clamp(y);
        pointerX = eventX;
        pointerY = eventY;
        inputExecutor.execute(() -> {
            try {
                Pointer pending = pendingMove.getAndSet(null);
                if (pending != null) sendInput(new JSONObject()
                        .put("type", "move")
                        .put("x", pending.x)
                        .put("y", pending.y));
                sendInput(new JSONObject()
                        .put("type", "button")
                        .put("button", button)
                        .put("down", down)
                        .put("clickCount", Math.max(1, clickCount))
                        .put("x", eventX)
                        .put("y", eventY));
            } catch (Exception ignored) {
                // Input is dropped if it cannot be sent.
            }
        });
    }

    /**
     * No checks here, since sendInput drops the event unless control is allowed.
     */
    @Override
    public void scroll(int horizontal, int vertical) {
        inputExecutor.execute(() -> {
            try {
                sendInput(new JSONObject().put("type", "scroll")
                        .put("x", horizontal)
                        .put("y", vertical));
            } catch (Exception ignored) {
                // Input is dropped if it cannot be sent.
            }
        });
    }

    /**
     * Key events always use the control channel, because sendInput keeps them off the WebRTC mouse
     * channel.
     */
    @Override
    public void key(int keyCode, boolean down, long flags) {
        inputExecutor.execute(() -> {
            try {
                sendInput(new JSONObject()
                        .put("type", "key")
                        .put("keyCode", keyCode)
                        .put("down", down)
                        .put("flags", flags));
            } catch (Exception ignored) {
                // Input is dropped if it cannot be sent.
            }
        });
    }

    /**
     * Returns true once the text is queued, not when it is sent. The text may be split into
     * several INPUT_TEXT payloads, which are sent only if the channel and epoch are unchanged.
     * Invalid text is dropped, and any other failure ends the session.
     */
    @Override
    public boolean commitText(String text) {
        NetworkChannel channel = controlChannel;
        String epoch = inputEpoch;
        if (!textInputSupported || !controlGranted || state != State.STREAMING
                || channel == null || epoch == null || text == null || text.isEmpty()) {
            return false;
        }
        long sessionGeneration = generation;
        inputExecutor.execute(() -> {
            try {
                List<byte[]> payloads = RemoteProtocol.encodeInputText(epoch, text);
                if (!isStreaming(sessionGeneration) || controlChannel != channel
                        || !epoch.equals(inputEpoch) || !textInputSupported || !controlGranted) {
                    return;
                }
                for (byte[] payload : payloads) {
                    channel.send(RemoteProtocol.MessageType.INPUT_TEXT, payload);
                }
            } catch (IllegalArgumentException error) {
                // Reject this invalid commit without terminating the session.
                AppLog.e("Rejected invalid committed input text", error);
            } catch (Exception error) {
                finish(error, sessionGeneration);
            }
        });
        return true;
    }

    /**
     * Returns false without sending when input is not allowed, and true after sending. A channel
     * failure throws.
     */
    private boolean sendInput(JSONObject payload) throws IOException, JSONException {
        NetworkChannel channel = controlChannel;
        String epoch = inputEpoch;
        if (channel == null || epoch == null || state != State.STREAMING || !controlGranted) {
            return false;
        }
        String payloadText = payload.toString();
        // Splices the epoch in by dropping the closing brace. For example,
        // {"type":"move","x":0.5,"y":0.25} with epoch 42 becomes
        // {"type":"move","x":0.5,"y":0.25,"epoch":42}. The epoch is written as a bare number, so
        // all 64 bits reach the peer.
        byte[] payloadWithEpoch = (payloadText.substring(0, payloadText.length() - 1)
                + ",\"epoch\":" + epoch
                + "}").getBytes(StandardCharsets.UTF_8);
        WebRTCMediaReceiver media = webRTCMedia;
        // With a WebRTC receiver, non-key events use its mouse channel as encoded INPUT_EVENT
        // frames, and a closed channel throws.
        if (media != null && !"key".equals(payload.optString("type"))) {
            if (!media.sendMouse(RemoteProtocol.encodeFrame(
                            RemoteProtocol.MessageType.INPUT_EVENT, payloadWithEpoch),
                    "move".equals(payload.optString("type")))) {
                throw new IOException("The WebRTC mouse channel is closed.");
            }
        } else {
            channel.send(RemoteProtocol.MessageType.INPUT_EVENT, payloadWithEpoch);
        }
        return true;
    }

    /**
     * Over WebRTC, the reset carries the epoch as 8 big-endian bytes. Over TCP, it carries an
     * empty payload.
     */
    private void sendInputReset() throws IOException {
        NetworkChannel channel = controlChannel;
        WebRTCMediaReceiver media = webRTCMedia;
        String epoch = inputEpoch;
        if (media != null && epoch != null) {
            byte[] epochBytes = ByteBuffer.allocate(8)
                    .putLong(new BigInteger(epoch).longValue()).array();
            if (!media.sendMouse(RemoteProtocol.encodeFrame(
                    RemoteProtocol.MessageType.INPUT_RESET, epochBytes), false)) {
                throw new IOException("The WebRTC mouse channel is closed.");
            }
        } else if (channel != null) {
            channel.send(RemoteProtocol.MessageType.INPUT_RESET, new byte[0]);
        }
    }

    /**
     * Only non-blank strings and positive numbers overwrite the current values, so gaps in a
     * snapshot keep the negotiated ones.
     */
    private void updateActiveDecoderFormat(RemoteVideoDecoder.FormatSnapshot snapshot) {
        if (snapshot == null) return;
        if (snapshot.codec() != null && !snapshot.codec().isBlank()) activeVideoCodec = snapshot.codec();
        if (snapshot.profile() != null && !snapshot.profile().isBlank()) activeVideoProfile = snapshot.profile();
        if (snapshot.level() != null && !snapshot.level().isBlank()) activeVideoLevel = snapshot.level();
        if (snapshot.chroma() != null && !snapshot.chroma().isBlank()) activeVideoChroma = snapshot.chroma();
        if (snapshot.bitDepth() > 0) activeVideoBitDepth = snapshot.bitDepth();
        if (snapshot.backend() != null && !snapshot.backend().isBlank()) activeDecoderBackend = snapshot.backend();
        if (snapshot.width() > 0) activeVideoWidth = snapshot.width();
        if (snapshot.height() > 0) activeVideoHeight = snapshot.height();
    }

    /**
     * Clears the values videoSessionInfo reports and the three rate counters before a new session.
     */
    private void resetVideoSessionInfo() {
        activeVideoCodec = "unknown";
        activeVideoProfile = "unknown";
        activeVideoLevel = "unknown";
        activeVideoTransport = "unknown";
        activeVideoChroma = "unknown";
        activeDecoderBackend = "unknown";
        activeVideoBitDepth = 0;
        activeVideoWidth = 0;
        activeVideoHeight = 0;
        activeTargetFps = 0;
        receiveRate.reset();
        decodeRate.reset();
        renderRate.reset();
    }

    private static String displayValue(String value) {
        return value == null || value.isBlank() ? "unknown" : value;
    }

    /**
     * Limits a coordinate to 0..1. For example, −0.2 becomes 0 and 1.3 becomes 1.
     */
    private static double clamp(double value) { return Math.max(0, Math.min(1, value)); }

    /**
     * Maps anything outside 1..65535 to 0, which callers treat as invalid.
     */
    private static int validPort(int port) {
        return port > 0 && port <= 65535 ? port : 0;
    }

    /**
     * Negotiated session parameters. videoPort and videoToken are used only for TCP video, and
     * audio is null when audio was not enabled.
     */
    private record Negotiation(String name, String codec, int mediaTransportVersion,
            int videoPort, byte[] videoToken, AudioNegotiation audio,
            boolean frameSizeSupported, boolean textInputSupported,
            int videoNegotiationVersion) {}
    private record AudioNegotiation(int port, byte[] token) {}
    private record Pointer(double x, double y) {}

    /**
     * Snapshot returned by videoSessionInfo. The three rates come from the receive, decode and
     * render counters.
     */
    record VideoSessionInfo(
            String codec, String profile, String level, int width, int height,
            String transport, int targetFps, String chroma, int bitDepth,
            String decoderBackend, double receiveFps, double decodeFps, double renderFps) {}

    /**
     * Measures frame rate over windows of at least one second, counting intervals between frames
     * rather than frames.
     */
    private static final class FrameRateCounter {
        private long windowStartedNanos;
        private long lastFrameNanos;
        private int windowFrames;
        private double completedFps;

        synchronized void mark() {
            long now = System.nanoTime();
            if (windowStartedNanos == 0) windowStartedNanos = now;
            lastFrameNanos = now;
            windowFrames++;
            long elapsed = now - windowStartedNanos;
            // For example, 11 frames 100 ms apart span exactly one second, giving 10 intervals and
            // 10 fps.
            if (elapsed >= TimeUnit.SECONDS.toNanos(1)) {
                // Count only intervals between observed frames.  A one-frame
                // sample would otherwise divide by a rollover-time interval.
                completedFps = windowFrames <= 1 ? 0.0
                        : ((windowFrames - 1) * 1_000_000_000.0) / elapsed;
                windowStartedNanos = now;
                // The frame that closed the window becomes the first frame of the next one.
                windowFrames = 1;
            }
        }

        /**
         * Prefers the partial window once it has at least two frames over 250 ms; for example, 4
         * frames over 300 ms gives 3 intervals and 10 fps. Otherwise it reports the last completed
         * window.
         */
        synchronized double current() {
            long now = System.nanoTime();
            // Report 0 once no frame has arrived for two seconds.
            if (lastFrameNanos == 0 || now - lastFrameNanos > TimeUnit.SECONDS.toNanos(2)) return 0;
            long elapsed = now - windowStartedNanos;
            // Use the partial window once it has at least two frames and 250 ms;
            // otherwise report the last completed window.
            return windowFrames > 1 && elapsed >= TimeUnit.MILLISECONDS.toNanos(250)
                    ? ((windowFrames - 1) * 1_000_000_000.0) / elapsed
                    : completedFps;
        }

        synchronized void reset() {
            windowStartedNanos = 0;
            lastFrameNanos = 0;
            windowFrames = 0;
            completedFps = 0;
        }
    }

    /**
     * Counts decoded frames until a required total, at least one key frame and a required number
     * of inter frames are all reached. It then completes once with the counts, elapsed time and
     * backend. fail completes it with an error instead.
     */
    private static final class DecodeWaiter {
        private final CompletableFuture<VideoNegotiation.ProbeResult> result =
                new CompletableFuture<>();
        private final int requiredFrames;
        private final int requiredInterFrames;
        private final long startedNanos = System.nanoTime();
        private int frames;
        private int keyFrames;
        private int interFrames;
        DecodeWaiter(int requiredFrames, int requiredInterFrames) {
            // At least one frame is always required. Combined with the key-frame condition, a key
            // frame must always be decoded.
            this.requiredFrames = Math.max(1, requiredFrames);
            this.requiredInterFrames = Math.max(0, requiredInterFrames);
        }

        synchronized void frameDecoded(boolean keyFrame, String backend) {
            // Frames arriving after completion or failure are ignored.
            if (result.isDone()) return;
            frames++;
            if (keyFrame) keyFrames++; else interFrames++;
            if (frames >= requiredFrames && keyFrames >= 1
                    && interFrames >= requiredInterFrames) {
                long elapsed = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedNanos);
                result.complete(new VideoNegotiation.ProbeResult(frames, keyFrames,
                        interFrames, elapsed, backend));
            }
        }

        void fail(Exception error) { result.completeExceptionally(error); }
        boolean isDone() { return result.isDone(); }

        /**
         * Rejects a timeout of 0 or less as an expired deadline. A failure is rethrown as its
         * original exception.
         */
        VideoNegotiation.ProbeResult await(int timeoutMs) throws Exception {
            if (timeoutMs <= 0) {
                throw new TimeoutException("Video negotiation deadline expired.");
            }
            try {
                return result.get(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (ExecutionException execution) {
                Throwable cause = execution.getCause();
                if (cause instanceof Exception) throw (Exception) cause;
                throw execution;
            }
        }

        /**
         * Returns null when the wait times out, so callers can loop. Failures are rethrown as in
         * await.
         */
        VideoNegotiation.ProbeResult poll(int timeoutMs) throws Exception {
            try {
                return result.get(Math.max(1, timeoutMs), TimeUnit.MILLISECONDS);
            } catch (TimeoutException ignored) {
                return null;
            } catch (ExecutionException execution) {
                Throwable cause = execution.getCause();
                if (cause instanceof Exception) throw (Exception) cause;
                throw execution;
            }
        }
    }
}
