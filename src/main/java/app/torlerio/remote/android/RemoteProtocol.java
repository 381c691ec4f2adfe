package app.torlerio.remote.android;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wire format shared by the control, video and audio channels and the discovery probe. Every
 * number is big-endian.
 *
 * <pre>
 * frame          u16 type code, u32 payload length (at most MAX_PAYLOAD), payload
 * probe request  "DJPROBE1", 16-byte nonce                                   (24 bytes)
 * probe reply    "DJPRACK1", SHA-256("TorleRio Remote Probe v1" + nonce)     (40 bytes)
 * CURSOR_SHAPE   u16 logical width, u16 logical height, u16 hot spot x, u16 hot spot y, PNG
 * VIDEO_FRAME    u64 sequence, u64 presentation time in ns, u8 flags (bit 0 key frame), Annex B
 * AUDIO_FRAME    u64 sequence, u64 timestamp in us, u32 sample rate, u32 frame count,
 *                u16 channels, PCM s16le (frame count x channels x 2 bytes)
 * FRAME_SIZE     u32 width, u32 height (physical pixels)
 * INPUT_TEXT     UTF-8 JSON {"type":"text","text":...,"epoch":digits}, text at most
 *                MAX_TEXT_BYTES UTF-8 bytes per frame
 * DISCONNECT     empty, or UTF-8 JSON {"reason":"trial_limit","minutes":n}
 * </pre>
 * The other control messages carry UTF-8 JSON.
 */
final class RemoteProtocol {
    static final int MAX_PAYLOAD = 16 * 1024 * 1024;
    static final int MAX_TEXT_BYTES = 1024;
    private static final byte[] PROBE_REQUEST = "DJPROBE1".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PROBE_REPLY = "DJPRACK1".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PROBE_CONTEXT =
            "TorleRio Remote Probe v1".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    enum MessageType {
        CLIENT_HELLO(1), SERVER_HELLO(2), PAIRING_PROOF(3), CONSENT_REQUEST(4), CONSENT_RESULT(5),
        CHANNEL_OPEN(6), CHANNEL_READY(7), WEBRTC_SIGNAL(8), DISPLAY_CONFIGURATION(9),
        CURSOR_SHAPE(10), CURSOR_POSITION(11), INPUT_EVENT(12), INPUT_RESET(13),
        VIDEO_CAPABILITIES(14), VIDEO_OFFER(15), VIDEO_ACCEPT(16), VIDEO_REJECT(17),
        VIDEO_PROBE_READY(18), VIDEO_READY(19), VIDEO_COMMIT(20), VIDEO_COMMIT_ACK(21),
        VIDEO_ABORT(22), PING(23), PONG(24), DISCONNECT(25), ERROR(26),
        VIDEO_CONFIGURATION(32), VIDEO_FRAME(33), AUDIO_CONFIGURATION(34), AUDIO_FRAME(35),
        FRAME_SIZE(36), INPUT_TEXT(37);

        final int code;

        MessageType(int code) {
            this.code = code;
        }

        static MessageType fromCode(int code) {
            for (MessageType type : values()) {
                if (type.code == code) return type;
            }
            return null;
        }
    }

    record Frame(MessageType type, byte[] payload) {}

    record CursorPacket(byte[] png, int logicalWidth, int logicalHeight, int hotSpotX, int hotSpotY) {}

    record VideoPacket(long sequence, long presentationTimeNs, boolean keyFrame, byte[] annexB) {}

    record AudioPacket(long sequence, long timestamp, int sampleRate, int frameCount, int channels,
            byte[] pcmS16Le) {}

    static final class ProtocolException extends IOException {
        ProtocolException(String message) {
            super(message);
        }
    }

    private RemoteProtocol() {
    }

    /**
     * Header and payload go out in one write under the stream's lock, so frames sent from several
     * threads never interleave.
     */
    static void writeFrame(DataOutputStream output, MessageType type, byte[] payload) throws IOException {
        byte[] frame = encodeFrame(type, payload);
        synchronized (output) {
            output.write(frame);
            output.flush();
        }
    }

    /**
     * A type outside allowed, an unknown code or a length past MAX_PAYLOAD is a ProtocolException;
     * a stream that ends inside the frame is an EOFException.
     */
    static Frame readFrame(DataInputStream input, EnumSet<MessageType> allowed) throws IOException {
        int code = input.readUnsignedShort();
        int length = input.readInt();
        MessageType type = MessageType.fromCode(code);
        if (type == null) throw new ProtocolException("Unknown message type " + code + ".");
        if (!allowed.contains(type)) throw new ProtocolException("Unexpected message " + type + ".");
        if (length < 0 || length > MAX_PAYLOAD) {
            throw new ProtocolException("The " + type + " payload length is invalid.");
        }
        byte[] payload = new byte[length];
        input.readFully(payload);
        return new Frame(type, payload);
    }

    static byte[] encodeFrame(MessageType type, byte[] payload) {
        if (payload.length > MAX_PAYLOAD) throw new IllegalArgumentException("Payload too large.");
        return ByteBuffer.allocate(6 + payload.length)
                .putShort((short) type.code).putInt(payload.length).put(payload).array();
    }

    /**
     * The same rules as readFrame; bytes left over after the frame are a ProtocolException.
     */
    static Frame decodeFrame(byte[] bytes, EnumSet<MessageType> allowed) throws IOException {
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
        Frame frame = readFrame(new DataInputStream(stream), allowed);
        if (stream.available() != 0) throw new ProtocolException("Trailing bytes after the frame.");
        return frame;
    }

    static byte[] makeProbeRequest(byte[] nonce) {
        if (nonce.length != 16) throw new IllegalArgumentException("The probe nonce must be 16 bytes.");
        return ByteBuffer.allocate(24).put(PROBE_REQUEST).put(nonce).array();
    }

    static boolean isValidProbeReply(byte[] reply, byte[] nonce) {
        return reply != null && reply.length == 40 && MessageDigest.isEqual(reply, probeReply(nonce));
    }

    static CursorPacket decodeCursor(byte[] payload) throws ProtocolException {
        if (payload.length < 8 + PNG_SIGNATURE.length
                || !Arrays.equals(Arrays.copyOfRange(payload, 8, 8 + PNG_SIGNATURE.length), PNG_SIGNATURE)) {
            throw new ProtocolException("The cursor shape is not a PNG image.");
        }
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        int width = buffer.getShort() & 0xffff;
        int height = buffer.getShort() & 0xffff;
        int hotSpotX = buffer.getShort() & 0xffff;
        int hotSpotY = buffer.getShort() & 0xffff;
        if (width == 0 || height == 0 || hotSpotX >= width || hotSpotY >= height) {
            throw new ProtocolException("The cursor size or hot spot is invalid.");
        }
        return new CursorPacket(Arrays.copyOfRange(payload, 8, payload.length), width, height, hotSpotX, hotSpotY);
    }

    static VideoPacket decodeVideo(byte[] payload) throws ProtocolException {
        if (payload.length < 18) throw new ProtocolException("The video frame is too short.");
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        long sequence = buffer.getLong();
        long presentationTimeNs = buffer.getLong();
        int flags = buffer.get() & 0xff;
        return new VideoPacket(sequence, presentationTimeNs, (flags & 1) != 0,
                Arrays.copyOfRange(payload, 17, payload.length));
    }

    static AudioPacket decodeAudio(byte[] payload) throws ProtocolException {
        if (payload.length < 26) throw new ProtocolException("The audio frame is too short.");
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        long sequence = buffer.getLong();
        long timestamp = buffer.getLong();
        int sampleRate = buffer.getInt();
        int frameCount = buffer.getInt();
        int channels = buffer.getShort() & 0xffff;
        if (sampleRate <= 0 || frameCount <= 0 || channels == 0
                || (long) frameCount * channels * 2 != payload.length - 26) {
            throw new ProtocolException("The audio frame length does not match its frame count.");
        }
        return new AudioPacket(sequence, timestamp, sampleRate, frameCount, channels,
                Arrays.copyOfRange(payload, 26, payload.length));
    }

    /**
     * The minutes of a DISCONNECT that ends the session at the host's trial limit, else null.
     */
    static Integer trialLimitMinutes(byte[] payload) {
        if (payload.length == 0) return null;
        try {
            JSONObject object = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            int minutes = object.optInt("minutes", 0);
            return "trial_limit".equals(object.optString("reason")) && minutes > 0 ? minutes : null;
        } catch (JSONException ignored) {
            return null;
        }
    }

    static byte[] encodeFrameSize(int width, int height) {
        return ByteBuffer.allocate(8).putInt(width).putInt(height).array();
    }

    /**
     * One INPUT_TEXT payload per MAX_TEXT_BYTES of UTF-8 text, split between code points so a
     * surrogate pair always stays whole. The epoch is spliced in as its exact decimal digits, the
     * way sendInput does. A lone surrogate or an epoch that is not decimal digits is an
     * IllegalArgumentException.
     */
    static List<byte[]> encodeInputText(String epoch, String text) {
        if (epoch == null || !epoch.matches("[0-9]+")) throw new IllegalArgumentException("Invalid input epoch.");
        List<byte[]> payloads = new ArrayList<>();
        StringBuilder chunk = new StringBuilder();
        int chunkBytes = 0;
        for (int index = 0; index < text.length(); ) {
            int codePoint = text.codePointAt(index);
            if (Character.getType(codePoint) == Character.SURROGATE) {
                throw new IllegalArgumentException("The text contains a lone surrogate.");
            }
            int bytes = new String(Character.toChars(codePoint)).getBytes(StandardCharsets.UTF_8).length;
            if (chunkBytes + bytes > MAX_TEXT_BYTES) {
                payloads.add(textPayload(epoch, chunk.toString()));
                chunk.setLength(0);
                chunkBytes = 0;
            }
            chunk.appendCodePoint(codePoint);
            chunkBytes += bytes;
            index += Character.charCount(codePoint);
        }
        if (chunk.length() > 0) payloads.add(textPayload(epoch, chunk.toString()));
        return payloads;
    }

    private static byte[] textPayload(String epoch, String text) {
        return ("{\"type\":\"text\",\"text\":" + JSONObject.quote(text) + ",\"epoch\":" + epoch + "}")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] probeReply(byte[] nonce) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(PROBE_CONTEXT);
            return ByteBuffer.allocate(40).put(PROBE_REPLY).put(digest.digest(nonce)).array();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }
}
