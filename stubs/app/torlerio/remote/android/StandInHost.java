/*
 * Serves as a host on loopback for tests: start makes a self-signed P-256 certificate and a
 * TLSv1.2 context that demands a client certificate, binds three listeners on [::1], and runs each
 * accept loop and each connection on daemon threads. serveControl publishes its Session in the
 * volatile session field only once consent is requested, and serveVideo and serveAudio read that
 * field, so a media channel that connects before then is refused. The video stream waits on the
 * session's go latch, which starts open for version 0 and, in version 1, opens only after
 * VIDEO_PROBE_READY. Tests read the received and negotiation queues, and close stops both
 * executors and closes every socket that keep recorded.
 */
package app.torlerio.remote.android;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Base64;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the host program, a desktop computer that shares its screen, which is not rebuilt
 * here. It speaks the host side of RemoteProtocol on [::1]: the discovery probe and the TLS 1.2
 * control channel on one port, the plain TCP video channel and the TLS audio channel on two more.
 * It plays pairing, consent, version 0 and version 1 video, audio, cursor, heartbeat, input and
 * disconnect from its settings, prints each input it receives and keeps it in received. Its DNS-SD
 * record is handed to NsdManager's listeners by announce, as the network would.
 */
final class StandInHost implements Closeable {
    static final String SERVICE_TYPE = "_torlerio-remote._tcp";
    private static final byte[] PROBE_REQUEST = "DJPROBE1".getBytes(StandardCharsets.US_ASCII);
    private static final Pattern EPOCH = Pattern.compile("\"epoch\"\\s*:\\s*([0-9]+)");
    private static final int FPS = 30;
    private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x38, (byte) 0x80};

    // Settings, read when a session reaches them.
    int port;
    String id = UUID.randomUUID().toString();
    String name = "Stand-in Desk";
    volatile boolean acceptPairing = true;
    volatile boolean viewOnly;
    volatile boolean busy;
    volatile boolean answerProbe = true;
    volatile int negotiationVersion;
    volatile int sessionLimitMinutes;
    volatile long minuteMillis = 60_000;
    /** Version 1: this many first offers name a level above any decoder's maximum. */
    volatile int unsupportedOffers;
    /** Version 1: the first commit changes the accepted initial bitrate. */
    volatile boolean changeFirstCommit;

    final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    final BlockingQueue<String> negotiation = new LinkedBlockingQueue<>();
    private final SecureRandom random = new SecureRandom();
    private final ExecutorService threads = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "stand-in-host");
        thread.setDaemon(true);
        return thread;
    });
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "stand-in-host-timer");
        thread.setDaemon(true);
        return thread;
    });
    private final List<Closeable> open = new ArrayList<>();
    private SSLContext tls;
    private byte[] publicKeyHash;
    private ServerSocket control;
    private ServerSocket video;
    private ServerSocket audio;
    private volatile Session session;
    private volatile boolean silent;

    /** One control connection and the tokens and parameters it handed out. */
    private final class Session {
        final DataInputStream input;
        final DataOutputStream output;
        final Socket socket;
        final byte[] clientHash;
        final String epoch = new BigInteger(64, random).setBit(63).toString();
        final byte[] audioToken = token();
        volatile byte[] videoToken = token();
        volatile byte[] sps = sps(100, 41);
        volatile CountDownLatch go = new CountDownLatch(0);
        volatile boolean keyFrameRequested;

        Session(Socket socket, byte[] clientHash) throws IOException {
            this.socket = socket;
            this.clientHash = clientHash;
            input = new DataInputStream(socket.getInputStream());
            output = new DataOutputStream(socket.getOutputStream());
        }

        void send(RemoteProtocol.MessageType type, byte[] payload) throws IOException {
            RemoteProtocol.writeFrame(output, type, payload);
        }

        void send(RemoteProtocol.MessageType type, JSONObject object) throws IOException {
            send(type, object.toString().getBytes(StandardCharsets.UTF_8));
        }

        RemoteProtocol.Frame read(RemoteProtocol.MessageType... types) throws IOException {
            EnumSet<RemoteProtocol.MessageType> allowed = EnumSet.noneOf(RemoteProtocol.MessageType.class);
            allowed.addAll(Arrays.asList(types));
            return RemoteProtocol.readFrame(input, allowed);
        }
    }

    StandInHost start() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "SunEC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        long now = System.currentTimeMillis();
        X509Certificate certificate = DeviceKeyStore.selfSigned(pair, new X500Principal("CN=" + name),
                BigInteger.valueOf(now), new Date(now - 86_400_000L), new Date(now + 86_400_000L));
        publicKeyHash = IdentityStore.publicKeyHash(pair.getPublic());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("host", pair.getPrivate(), new char[0], new Certificate[] {certificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, new char[0]);
        tls = SSLContext.getInstance("TLSv1.2", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), new TrustManager[] {new AnyDeviceTrust()}, random);
        control = listen(port);
        video = listen(0);
        audio = listen(0);
        accept(control, this::serveControl);
        accept(video, this::serveVideo);
        accept(audio, this::serveAudio);
        print("listening on [::1]:" + control.getLocalPort() + " as " + name + " id=" + id);
        return this;
    }

    int port() {
        return control.getLocalPort();
    }

    /** The resolved DNS-SD record: instance name, port, TXT and the loopback address. */
    NsdServiceInfo serviceInfo() throws IOException {
        NsdServiceInfo info = found(name);
        info.setPort(port());
        info.setAttribute("proto", "1");
        info.setAttribute("tls", "1");
        info.setAttribute("pair", "1");
        info.setAttribute("dhello", "1");
        info.setAttribute("id", id);
        info.setAttribute("name", name);
        info.setAttribute("busy", busy ? "1" : "0");
        info.setHostAddresses(List.of(InetAddress.getByName("::1")));
        return info;
    }

    /** Reports this host's record, as the network does. Runs on the main thread. */
    void announce(NsdManager manager) throws IOException {
        report(manager, serviceInfo());
    }

    /**
     * Reports a record to every discovery listener of the service type and resolves it for every
     * resolve request that follows, as the network does. Runs on the main thread.
     */
    static void report(NsdManager manager, NsdServiceInfo resolved) {
        org.robolectric.shadows.ShadowNsdManager shadow = org.robolectric.Shadows.shadowOf(manager);
        NsdServiceInfo found = found(resolved.getServiceName());
        for (NsdManager.DiscoveryListener listener : shadow.getDiscoveryListeners(SERVICE_TYPE)) {
            listener.onServiceFound(found);
        }
        for (NsdManager.ResolveListener listener : shadow.getResolveListeners(found)) {
            listener.onServiceResolved(resolved);
        }
    }

    void withdraw(NsdManager manager) {
        org.robolectric.shadows.ShadowNsdManager shadow = org.robolectric.Shadows.shadowOf(manager);
        for (NsdManager.DiscoveryListener listener : shadow.getDiscoveryListeners(SERVICE_TYPE)) {
            listener.onServiceLost(found(name));
        }
    }

    /** Sends DISCONNECT on the current session. */
    void disconnect() throws IOException {
        Session current = session;
        if (current != null) current.send(RemoteProtocol.MessageType.DISCONNECT, new byte[0]);
    }

    /** Stops sending pings and answering the client, as a host that hangs. */
    void goSilent() {
        silent = true;
    }

    byte[] publicKeyHash() {
        return publicKeyHash.clone();
    }

    @Override
    public void close() {
        threads.shutdownNow();
        timers.shutdownNow();
        synchronized (open) {
            for (Closeable closeable : open) {
                try {
                    closeable.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    static byte[] probeNonce(byte[] request) {
        if (request.length != 24 || !Arrays.equals(Arrays.copyOf(request, 8), PROBE_REQUEST)) return null;
        return Arrays.copyOfRange(request, 8, 24);
    }

    static byte[] probeReply(byte[] nonce) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update("TorleRio Remote Probe v1".getBytes(StandardCharsets.US_ASCII));
            return ByteBuffer.allocate(40).put("DJPRACK1".getBytes(StandardCharsets.US_ASCII))
                    .put(digest.digest(nonce)).array();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    private static NsdServiceInfo found(String name) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(SERVICE_TYPE);
        return info;
    }

    private interface Handler {
        void serve(Socket socket) throws Exception;
    }

    private ServerSocket listen(int localPort) throws IOException {
        ServerSocket server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getByName("::1"), localPort));
        keep(server);
        return server;
    }

    private void accept(ServerSocket server, Handler handler) {
        threads.execute(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    keep(socket);
                    threads.execute(() -> {
                        try {
                            handler.serve(socket);
                        } catch (Exception error) {
                            print("connection ended: " + error);
                        } finally {
                            try {
                                socket.close();
                            } catch (IOException ignored) {
                            }
                        }
                    });
                } catch (IOException | RejectedExecutionException ended) {
                    return;
                }
            }
        });
    }

    private void keep(Closeable closeable) {
        synchronized (open) {
            open.add(closeable);
        }
    }

    /** A TLS record starts with 0x16; anything else on this port is the discovery probe. */
    private void serveControl(Socket socket) throws Exception {
        InputStream raw = socket.getInputStream();
        int first = raw.read();
        if (first != 0x16) {
            byte[] request = new byte[24];
            request[0] = (byte) first;
            new DataInputStream(raw).readFully(request, 1, 23);
            byte[] nonce = probeNonce(request);
            if (nonce == null) return;
            socket.getOutputStream().write(answerProbe ? probeReply(nonce) : new byte[40]);
            return;
        }
        SSLSocket secure = secure(socket, first);
        Session current = new Session(secure, clientHash(secure));
        JSONObject hello = json(current.read(RemoteProtocol.MessageType.CLIENT_HELLO));
        print("ClientHello from " + hello.optString("name") + " audioRequested=" + hello.optBoolean("audioRequested"));
        boolean withAudio = hello.optBoolean("audioRequested");
        JSONObject serverHello = new JSONObject()
                .put("deviceId", id)
                .put("name", name)
                .put("videoCodecPreference", "h264")
                .put("mediaTransportVersion", 1)
                .put("videoTransport", "tcp-plain-v1")
                .put("plainVideoPort", video.getLocalPort())
                .put("plainVideoToken", base64(current.videoToken))
                .put("audioEnabled", withAudio)
                .put("frameSizeSupported", true)
                .put("textInputSupported", true);
        if (negotiationVersion == 1) serverHello.put("videoNegotiationVersion", 1);
        if (withAudio) {
            serverHello.put("audioTransport", "tcp-tls-pcm-s16le-v1")
                    .put("audioPort", audio.getLocalPort())
                    .put("audioToken", base64(current.audioToken));
        }
        current.send(RemoteProtocol.MessageType.SERVER_HELLO, serverHello);

        print("Pairing code " + IdentityStore.pairingCode(publicKeyHash, current.clientHash));
        boolean clientAccepted = json(current.read(RemoteProtocol.MessageType.PAIRING_PROOF)).optBoolean("accepted");
        current.send(RemoteProtocol.MessageType.PAIRING_PROOF, new JSONObject().put("accepted", acceptPairing));
        if (!clientAccepted || !acceptPairing) {
            print("pairing declined");
            return;
        }
        current.read(RemoteProtocol.MessageType.CONSENT_REQUEST);
        session = current;
        current.send(RemoteProtocol.MessageType.CONSENT_RESULT, ("{\"capabilities\":" + (viewOnly ? 1 : 3)
                + ",\"epoch\":" + current.epoch + "}").getBytes(StandardCharsets.UTF_8));
        if (negotiationVersion == 1 && !negotiateVideo(current)) return;
        stream(current);
    }

    private SSLSocket secure(Socket socket, int first) throws IOException {
        SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(
                socket, new ByteArrayInputStream(new byte[] {(byte) first}), true);
        secure.setUseClientMode(false);
        secure.setNeedClientAuth(true);
        secure.setEnabledProtocols(new String[] {"TLSv1.2"});
        secure.startHandshake();
        return secure;
    }

    private static byte[] clientHash(SSLSocket socket) throws Exception {
        return IdentityStore.publicKeyHash(socket.getSession().getPeerCertificates()[0].getPublicKey());
    }

    /** The session's control side once video flows: cursor, pings, the limit, then input. */
    private void stream(Session current) throws Exception {
        current.send(RemoteProtocol.MessageType.CURSOR_SHAPE, cursor());
        List<Future<?>> tasks = new ArrayList<>();
        tasks.add(timers.scheduleWithFixedDelay(() -> {
            try {
                if (!silent && !current.socket.isClosed()) {
                    current.send(RemoteProtocol.MessageType.PING, ByteBuffer.allocate(8).putLong(System.nanoTime()).array());
                }
            } catch (IOException ignored) {
            }
        }, 2, 2, TimeUnit.SECONDS));
        if (sessionLimitMinutes > 0) {
            int minutes = sessionLimitMinutes;
            tasks.add(timers.schedule(() -> {
                try {
                    print("session limit of " + minutes + " min reached");
                    current.send(RemoteProtocol.MessageType.DISCONNECT, new JSONObject()
                            .put("reason", "trial_limit").put("minutes", minutes).toString()
                            .getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) {
                }
            }, minutes * minuteMillis, TimeUnit.MILLISECONDS));
        }
        try {
            readInput(current);
        } finally {
            for (Future<?> task : tasks) task.cancel(false);
        }
    }

    /** Prints and keeps each input until the client's DISCONNECT; answers pings. */
    private void readInput(Session current) throws Exception {
        while (true) {
            RemoteProtocol.Frame frame = current.read(RemoteProtocol.MessageType.INPUT_EVENT,
                    RemoteProtocol.MessageType.INPUT_TEXT, RemoteProtocol.MessageType.INPUT_RESET,
                    RemoteProtocol.MessageType.FRAME_SIZE, RemoteProtocol.MessageType.PING,
                    RemoteProtocol.MessageType.PONG, RemoteProtocol.MessageType.DISCONNECT);
            if (silent) continue;
            String text = new String(frame.payload(), StandardCharsets.UTF_8);
            switch (frame.type()) {
                case PING -> current.send(RemoteProtocol.MessageType.PONG, frame.payload());
                case PONG -> {
                }
                case FRAME_SIZE -> {
                    ByteBuffer size = ByteBuffer.wrap(frame.payload());
                    record("FRAME_SIZE " + size.getInt() + "x" + size.getInt());
                }
                case INPUT_RESET -> record("INPUT_RESET");
                case DISCONNECT -> {
                    record("DISCONNECT");
                    return;
                }
                default -> {
                    Matcher epoch = EPOCH.matcher(text);
                    if (!epoch.find() || !epoch.group(1).equals(current.epoch)) {
                        record("refused " + frame.type() + " with a wrong epoch");
                    } else if (frame.type() == RemoteProtocol.MessageType.INPUT_TEXT) {
                        record("INPUT_TEXT " + new JSONObject(text).getString("text"));
                    } else {
                        JSONObject event = new JSONObject(text);
                        event.remove("epoch");
                        record("INPUT_EVENT " + event);
                    }
                }
            }
        }
    }

    /**
     * Version 1: capabilities both ways, then up to three candidates, each offer, accept, probe,
     * ready and commit. False when no candidate commits.
     */
    private boolean negotiateVideo(Session current) throws Exception {
        JSONObject format = hostFormat();
        current.send(RemoteProtocol.MessageType.VIDEO_CAPABILITIES, capabilities(format));
        JSONObject decode = json(current.read(RemoteProtocol.MessageType.VIDEO_CAPABILITIES));
        List<JSONObject> candidates = candidates(decode, format);
        for (int attempt = 0; attempt < 3 && !candidates.isEmpty(); attempt++) {
            current.videoToken = token();
            JSONObject offer = offer(candidates.get(attempt % candidates.size()), format, attempt + 1,
                    video.getLocalPort(), current.videoToken);
            if (attempt < unsupportedOffers) offer.getJSONObject("format").put("level", "6.2");
            current.sps = sps(100, levelIdc(offer.getJSONObject("format").getString("level")));
            CountDownLatch go = new CountDownLatch(1);
            current.go = go;
            current.send(RemoteProtocol.MessageType.VIDEO_OFFER, offer);
            RemoteProtocol.Frame answer = current.read(RemoteProtocol.MessageType.VIDEO_ACCEPT,
                    RemoteProtocol.MessageType.VIDEO_REJECT);
            note(answer);
            if (answer.type() == RemoteProtocol.MessageType.VIDEO_REJECT) continue;
            RemoteProtocol.Frame probe = current.read(RemoteProtocol.MessageType.VIDEO_PROBE_READY,
                    RemoteProtocol.MessageType.VIDEO_ABORT);
            note(probe);
            if (probe.type() == RemoteProtocol.MessageType.VIDEO_ABORT) continue;
            go.countDown();
            RemoteProtocol.Frame ready = current.read(RemoteProtocol.MessageType.VIDEO_READY,
                    RemoteProtocol.MessageType.VIDEO_ABORT);
            note(ready);
            if (ready.type() == RemoteProtocol.MessageType.VIDEO_ABORT) continue;
            JSONObject commit = new JSONObject(offer.toString()).put("type", "VideoCommit")
                    .put("decoderBackend", json(ready).getString("decoderBackend"));
            if (attempt == 0 && changeFirstCommit) {
                commit.getJSONObject("bitrateBps").put("initial", 2_000_000);
            }
            current.send(RemoteProtocol.MessageType.VIDEO_COMMIT, commit);
            current.keyFrameRequested = true;
            RemoteProtocol.Frame ack = current.read(RemoteProtocol.MessageType.VIDEO_COMMIT_ACK,
                    RemoteProtocol.MessageType.VIDEO_ABORT);
            note(ack);
            if (ack.type() == RemoteProtocol.MessageType.VIDEO_COMMIT_ACK) return true;
        }
        current.send(RemoteProtocol.MessageType.VIDEO_ABORT, new JSONObject().put("type", "VideoAbort")
                .put("negotiationVersion", 1).put("reason", "no_common_format"));
        print("no common video format");
        return false;
    }

    /**
     * Each decode format and mode of the app's that matches the host format and holds 1920x1080,
     * or, when no mode does, the largest size of the first one: capabilityId, mode index, size,
     * fps, bitrate range and maximum level.
     */
    /** The host's one encode format: hardware H.264 High, 4:2:0 8-bit, BT.709 limited. */
    static JSONObject hostFormat() throws Exception {
        return new JSONObject()
                .put("capabilityId", "enc-h264-high")
                .put("codec", "h264").put("profile", "high").put("chroma", "420").put("bitDepth", 8)
                .put("backend", "hardware")
                .put("levelConstraints", new JSONObject().put("maximumLevel", "5.1").put("tier", "main"))
                .put("bitrateRangeBps", new JSONObject().put("minimum", 500_000).put("maximum", 40_000_000))
                .put("supportedColorDescriptions", new JSONArray().put(bt709()))
                .put("modes", new JSONArray().put(new JSONObject()
                        .put("maxWidth", 3840).put("maxHeight", 2160).put("maxFps", 60)
                        .put("maxPixelsPerFrame", 3840L * 2160).put("maxPixelsPerSecond", 3840L * 2160 * 60)
                        .put("widthAlignment", 2).put("heightAlignment", 2)));
    }

    static JSONObject capabilities(JSONObject format) throws Exception {
        return new JSONObject()
                .put("type", "VideoCapabilities").put("negotiationVersion", 1)
                .put("capabilitiesRevision", 1).put("direction", "encode")
                .put("transports", new JSONArray().put("tcp-plain-v1"))
                .put("formats", new JSONArray().put(format));
    }

    static List<JSONObject> candidates(JSONObject decode, JSONObject host) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        JSONArray formats = decode.getJSONArray("formats");
        for (int i = 0; i < formats.length(); i++) {
            JSONObject format = formats.getJSONObject(i);
            if (!format.getString("codec").equals(host.getString("codec"))
                    || !format.getString("profile").equals(host.getString("profile"))
                    || !format.getString("chroma").equals(host.getString("chroma"))
                    || format.getInt("bitDepth") != host.getInt("bitDepth")) continue;
            JSONArray modes = format.getJSONArray("modes");
            for (int index = 0; index < modes.length(); index++) {
                JSONObject mode = modes.getJSONObject(index);
                int fps = Math.min(30, mode.getInt("maxFps"));
                if (fits(mode, 1920, 1080, fps)) {
                    result.add(candidate(format, index, 1920, 1080, fps));
                }
            }
            if (result.isEmpty() && modes.length() > 0) {
                JSONObject mode = modes.getJSONObject(0);
                result.add(candidate(format, 0, mode.getInt("maxWidth"), mode.getInt("maxHeight"),
                        Math.min(30, mode.getInt("maxFps"))));
            }
        }
        return result;
    }

    private static JSONObject candidate(JSONObject format, int mode, int width, int height, int fps)
            throws Exception {
        JSONObject bitrate = format.getJSONObject("bitrateRangeBps");
        return new JSONObject().put("capabilityId", format.getString("capabilityId")).put("mode", mode)
                .put("width", width).put("height", height).put("fps", fps)
                .put("minimum", bitrate.getLong("minimum")).put("maximum", bitrate.getLong("maximum"))
                .put("maximumLevel", format.getJSONObject("levelConstraints").getString("maximumLevel"));
    }

    private static boolean fits(JSONObject mode, int width, int height, int fps) throws Exception {
        long pixels = (long) width * height;
        return width <= mode.getInt("maxWidth") && height <= mode.getInt("maxHeight")
                && width % mode.getInt("widthAlignment") == 0 && height % mode.getInt("heightAlignment") == 0
                && pixels <= mode.getLong("maxPixelsPerFrame") && pixels * fps <= mode.getLong("maxPixelsPerSecond")
                && fps <= mode.getInt("maxFps");
    }

    /** A VideoOffer for the candidate, level 4.1 or the decoder's maximum if lower. */
    static JSONObject offer(JSONObject candidate, JSONObject host, int epoch, int videoPort, byte[] token)
            throws Exception {
        JSONObject range = host.getJSONObject("bitrateRangeBps");
        long minimum = Math.max(range.getLong("minimum"), candidate.getLong("minimum"));
        long maximum = Math.min(range.getLong("maximum"), candidate.getLong("maximum"));
        String level = Double.parseDouble(candidate.getString("maximumLevel")) < 4.1
                ? candidate.getString("maximumLevel") : "4.1";
        return new JSONObject()
                .put("type", "VideoOffer").put("negotiationVersion", 1)
                .put("negotiationId", UUID.randomUUID().toString()).put("streamEpoch", epoch)
                .put("encodeCapabilitiesRevision", 1).put("decodeCapabilitiesRevision", 1)
                .put("encodeCapabilityId", host.getString("capabilityId")).put("encodeModeIndex", 0)
                .put("decodeCapabilityId", candidate.getString("capabilityId"))
                .put("decodeModeIndex", candidate.getInt("mode"))
                .put("format", new JSONObject().put("codec", "h264").put("profile", "high")
                        .put("level", level).put("tier", "main").put("chroma", "420").put("bitDepth", 8)
                        .put("color", bt709()))
                .put("encoderBackend", "hardware").put("requiredDecoderBackend", "hardware")
                .put("transport", "tcp-plain-v1")
                .put("mediaBinding", new JSONObject().put("port", videoPort).put("token", base64(token)))
                .put("width", candidate.getInt("width")).put("height", candidate.getInt("height"))
                .put("fps", candidate.getInt("fps"))
                .put("bitrateBps", new JSONObject().put("minimum", minimum).put("maximum", maximum)
                        .put("initial", Math.min(maximum, Math.max(minimum, 8_000_000L))))
                .put("maximumKeyFrameIntervalMs", 2_000)
                .put("allowFrameReordering", false)
                .put("probe", new JSONObject().put("minimumDecodedFrames", 6).put("decodeTimeoutMs", 3_000));
    }

    private void note(RemoteProtocol.Frame frame) throws Exception {
        JSONObject message = json(frame);
        String line = message.optString("type") + (message.has("reason") ? " " + message.getString("reason") : "");
        print("negotiation: " + line);
        negotiation.add(line);
    }

    /** Checks "DJVIDEO1" and the token, acknowledges, then streams the configuration and frames. */
    private void serveVideo(Socket socket) throws Exception {
        Session current = session;
        if (current == null || !admit(socket, "DJVIDEO1", current.videoToken, "DJVACK1!")) {
            print("video channel refused");
            return;
        }
        DataOutputStream output = new DataOutputStream(socket.getOutputStream());
        current.go.await();
        byte[] configuration = concat(current.sps, PPS);
        RemoteProtocol.writeFrame(output, RemoteProtocol.MessageType.VIDEO_CONFIGURATION, configuration);
        for (long sequence = 0; !socket.isClosed(); sequence++) {
            boolean key = sequence % 60 == 0 || current.keyFrameRequested;
            current.keyFrameRequested = false;
            byte[] nal = {0, 0, 0, 1, (byte) (key ? 0x65 : 0x41), (byte) 0x88, (byte) sequence, 0x21};
            long ptsNs = sequence * 1_000_000_000L / FPS;
            RemoteProtocol.writeFrame(output, RemoteProtocol.MessageType.VIDEO_FRAME, ByteBuffer
                    .allocate(17 + nal.length).putLong(sequence).putLong(ptsNs).put((byte) (key ? 1 : 0))
                    .put(nal).array());
            Thread.sleep(1000 / FPS);
        }
    }

    /** Same client key as the control channel, "DJAUDIO1" and the token, then a 440 Hz tone. */
    private void serveAudio(Socket socket) throws Exception {
        int first = socket.getInputStream().read();
        SSLSocket secure = secure(socket, first);
        Session current = session;
        if (current == null || !Arrays.equals(clientHash(secure), current.clientHash)
                || !admit(secure, "DJAUDIO1", current.audioToken, "DJACK1!!")) {
            print("audio channel refused");
            return;
        }
        DataOutputStream output = new DataOutputStream(secure.getOutputStream());
        RemoteProtocol.writeFrame(output, RemoteProtocol.MessageType.AUDIO_CONFIGURATION, new JSONObject()
                .put("codec", "pcm-s16le").put("sampleRate", 48_000).put("channels", 2).toString()
                .getBytes(StandardCharsets.UTF_8));
        int frames = 960;
        for (long sequence = 0; !secure.isClosed(); sequence++) {
            ByteBuffer packet = ByteBuffer.allocate(26 + frames * 4).putLong(sequence)
                    .putLong(sequence * 20_000).putInt(48_000).putInt(frames).putShort((short) 2);
            for (int frame = 0; frame < frames; frame++) {
                short sample = (short) (8_000 * Math.sin(2 * Math.PI * 440 * (sequence * frames + frame) / 48_000.0));
                packet.put((byte) sample).put((byte) (sample >> 8)).put((byte) sample).put((byte) (sample >> 8));
            }
            RemoteProtocol.writeFrame(output, RemoteProtocol.MessageType.AUDIO_FRAME, packet.array());
            Thread.sleep(20);
        }
    }

    /** Reads the 8-byte prefix and 32-byte token of a media channel; on a match sends the acknowledgement. */
    private static boolean admit(Socket socket, String prefix, byte[] token, String acknowledgement)
            throws IOException {
        byte[] hello = new byte[40];
        new DataInputStream(socket.getInputStream()).readFully(hello);
        if (!Arrays.equals(Arrays.copyOf(hello, 8), prefix.getBytes(StandardCharsets.US_ASCII))
                || !Arrays.equals(Arrays.copyOfRange(hello, 8, 40), token)) {
            return false;
        }
        socket.getOutputStream().write(acknowledgement.getBytes(StandardCharsets.US_ASCII));
        socket.getOutputStream().flush();
        return true;
    }

    /** An H.264 SPS with the profile and level and 4:2:0 8-bit fields, with its start code. */
    private static byte[] sps(int profileIdc, int levelIdc) {
        return new byte[] {0, 0, 0, 1, 0x67, (byte) profileIdc, 0, (byte) levelIdc, (byte) 0xac, 0x2b, 0x40, 0x3c};
    }

    private static int levelIdc(String level) {
        return (int) Math.round(Double.parseDouble(level) * 10);
    }

    /** A 12x16 white arrow as PNG, hot spot at its tip. */
    private static byte[] cursor() throws IOException {
        BufferedImage image = new BufferedImage(12, 16, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x <= Math.min(11, y * 3 / 4); x++) image.setRGB(x, y, 0xffffffff);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        byte[] bytes = png.toByteArray();
        return ByteBuffer.allocate(8 + bytes.length).putShort((short) 12).putShort((short) 16)
                .putShort((short) 0).putShort((short) 0).put(bytes).array();
    }

    private static JSONObject bt709() throws Exception {
        return new JSONObject().put("primaries", "bt709").put("transfer", "bt709")
                .put("matrix", "bt709").put("range", "limited");
    }

    private byte[] token() {
        byte[] token = new byte[32];
        random.nextBytes(token);
        return token;
    }

    private static String base64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static JSONObject json(RemoteProtocol.Frame frame) throws Exception {
        return new JSONObject(new String(frame.payload(), StandardCharsets.UTF_8));
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    private void record(String line) {
        print(line);
        received.add(line);
    }

    private static void print(String line) {
        System.out.println("[stand-in host] " + line);
    }

    /** The host asks for a client certificate and accepts any P-256 one, as pairing decides trust. */
    private static final class AnyDeviceTrust implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws java.security.cert.CertificateException {
            if (chain.length == 0 || !(chain[0].getPublicKey() instanceof java.security.interfaces.ECPublicKey)) {
                throw new java.security.cert.CertificateException("A P-256 device certificate is required.");
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
