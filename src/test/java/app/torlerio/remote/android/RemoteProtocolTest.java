/*
 * Checks RemoteProtocol's framing and packet decoders on hand-built byte arrays in big-endian
 * layout, as ByteBuffer writes by default. A frame is written, read back and then refused in each
 * malformed form. Probe replies are matched against their nonce, cursor, video and audio packets
 * are refused when lengths disagree, and trial-limit reasons are parsed. Text input is split into
 * several payloads without breaking a code point.
 */
package app.torlerio.remote.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteProtocolTest {
    /**
     * The type set readFrame is allowed to accept in most cases here.
     */
    private static final EnumSet<RemoteProtocol.MessageType> PINGS =
            EnumSet.of(RemoteProtocol.MessageType.PING, RemoteProtocol.MessageType.PONG);

    @Test
    public void frameRoundTripsAndEachRefusal() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream writer and the array encoder must give identical bytes for the same frame.
        RemoteProtocol.writeFrame(new DataOutputStream(bytes), RemoteProtocol.MessageType.PING, new byte[] {1, 2, 3});
        assertArrayEquals(bytes.toByteArray(), RemoteProtocol.encodeFrame(RemoteProtocol.MessageType.PING, new byte[] {1, 2, 3}));
        RemoteProtocol.Frame frame = RemoteProtocol.readFrame(stream(bytes.toByteArray()), PINGS);
        assertEquals(RemoteProtocol.MessageType.PING, frame.type());
        assertArrayEquals(new byte[] {1, 2, 3}, frame.payload());

        // A well-formed frame is refused when its type is outside the allowed set.
        assertThrows(RemoteProtocol.ProtocolException.class, () -> RemoteProtocol.readFrame(
                stream(bytes.toByteArray()), EnumSet.of(RemoteProtocol.MessageType.PONG)));
        assertThrows(RemoteProtocol.ProtocolException.class, () -> RemoteProtocol.readFrame(
                stream(header(999, 0)), PINGS));
        // A declared length one over MAX_PAYLOAD is refused from the header alone; the stream
        // holds no payload at all.
        assertThrows(RemoteProtocol.ProtocolException.class, () -> RemoteProtocol.readFrame(
                stream(header(RemoteProtocol.MessageType.PING.code, RemoteProtocol.MAX_PAYLOAD + 1)), PINGS));
        // With the 6-byte header that header() also builds, the frame is 9 bytes. Eight bytes end
        // the stream early and give EOFException, while a tenth, zero byte makes decodeFrame
        // refuse the array.
        assertThrows(EOFException.class, () -> RemoteProtocol.readFrame(
                stream(Arrays.copyOf(bytes.toByteArray(), 8)), PINGS));
        assertThrows(RemoteProtocol.ProtocolException.class, () -> RemoteProtocol.decodeFrame(
                Arrays.copyOf(bytes.toByteArray(), 10), PINGS));
    }

    @Test
    public void probeReplyMustAnswerTheNonce() {
        byte[] nonce = new byte[16];
        Arrays.fill(nonce, (byte) 7);
        byte[] request = RemoteProtocol.makeProbeRequest(nonce);
        assertArrayEquals(nonce, StandInHost.probeNonce(request));
        byte[] reply = StandInHost.probeReply(nonce);
        assertTrue(RemoteProtocol.isValidProbeReply(reply, nonce));
        byte[] other = nonce.clone();
        other[0] = 8;
        assertFalse(RemoteProtocol.isValidProbeReply(reply, other));
        // The reply is refused after being resized to 39 bytes, and also when matched against a
        // nonce differing in its first byte.
        assertFalse(RemoteProtocol.isValidProbeReply(Arrays.copyOf(reply, 39), nonce));
    }

    @Test
    public void packetDecodersCheckTheirLengths() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0};
        // Four shorts then the 9-byte png, 17 bytes in all. The first short is read back as
        // logicalWidth 12 and the fourth as hotSpotY 2.
        RemoteProtocol.CursorPacket cursor = RemoteProtocol.decodeCursor(
                ByteBuffer.allocate(17).putShort((short) 12).putShort((short) 16).putShort((short) 1)
                        .putShort((short) 2).put(png).array());
        assertEquals(12, cursor.logicalWidth());
        assertEquals(2, cursor.hotSpotY());
        assertArrayEquals(png, cursor.png());
        // Twelve bytes are refused.
        assertThrows(RemoteProtocol.ProtocolException.class, () -> RemoteProtocol.decodeCursor(new byte[12]));
        // Changing only the third short from 1 to 12 makes the packet refused.
        assertThrows(RemoteProtocol.ProtocolException.class, () -> RemoteProtocol.decodeCursor(
                ByteBuffer.allocate(17).putShort((short) 12).putShort((short) 16).putShort((short) 12)
                        .putShort((short) 2).put(png).array()));

        // Two longs, a flag byte and two data bytes make 19. The second long is the presentation
        // time, flag 1 marks a key frame, and the rest is returned as annexB.
        RemoteProtocol.VideoPacket video = RemoteProtocol.decodeVideo(
                ByteBuffer.allocate(19).putLong(5).putLong(9_000).put((byte) 1).put(new byte[] {0, 1}).array());
        assertEquals(9_000, video.presentationTimeNs());
        assertTrue(video.keyFrame());
        assertArrayEquals(new byte[] {0, 1}, video.annexB());
        // A 17-byte packet, exactly the two longs and the flag, is refused.
        assertThrows(RemoteProtocol.ProtocolException.class, () -> RemoteProtocol.decodeVideo(new byte[17]));

        // Two frames of two channels at 2 bytes per 16-bit sample need 2 × 2 × 2 = 8 PCM bytes.
        // Six are refused, and 20 bytes fall short of the 26-byte fixed part.
        RemoteProtocol.AudioPacket audio = RemoteProtocol.decodeAudio(audio(2, 2, 8));
        assertEquals(2, audio.frameCount());
        assertEquals(8, audio.pcmS16Le().length);
        assertThrows(RemoteProtocol.ProtocolException.class, () -> RemoteProtocol.decodeAudio(audio(2, 2, 6)));
        assertThrows(RemoteProtocol.ProtocolException.class, () -> RemoteProtocol.decodeAudio(new byte[20]));
    }

    @Test
    public void trialLimitOnlyForTheLimitReason() {
        // Minutes are returned only when reason is trial_limit; empty input, another reason or
        // text that is not JSON give null.
        assertEquals(Integer.valueOf(30), RemoteProtocol.trialLimitMinutes(
                "{\"reason\":\"trial_limit\",\"minutes\":30}".getBytes(StandardCharsets.UTF_8)));
        assertNull(RemoteProtocol.trialLimitMinutes(new byte[0]));
        assertNull(RemoteProtocol.trialLimitMinutes(
                "{\"reason\":\"user\",\"minutes\":30}".getBytes(StandardCharsets.UTF_8)));
        assertNull(RemoteProtocol.trialLimitMinutes("not json".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void inputTextSplitsBetweenCodePointsAndRefusesLoneSurrogates() throws Exception {
        // Twenty digits, above Long.MAX_VALUE, so each payload must end with the digits exactly as
        // given.
        String epoch = "18446744073709551615";
        // The a's fill MAX_TEXT_BYTES − 2 bytes, and the 4-byte emoji would end 2 bytes past the
        // limit. The split must therefore fall before the emoji, leaving the second payload
        // exactly "😀b".
        StringBuilder text = new StringBuilder("a".repeat(RemoteProtocol.MAX_TEXT_BYTES - 2));
        text.append("😀b");
        List<byte[]> payloads = RemoteProtocol.encodeInputText(epoch, text.toString());
        assertEquals(2, payloads.size());
        StringBuilder joined = new StringBuilder();
        for (byte[] payload : payloads) {
            String json = new String(payload, StandardCharsets.UTF_8);
            assertTrue(json.endsWith(",\"epoch\":" + epoch + "}"));
            joined.append(new JSONObject(json).getString("text"));
        }
        assertEquals(text.toString(), joined.toString());
        assertEquals("😀b", new JSONObject(new String(payloads.get(1), StandardCharsets.UTF_8)).getString("text"));
        // A high surrogate followed by b, and a low surrogate with no high one before it, are both
        // refused.
        assertThrows(IllegalArgumentException.class, () -> RemoteProtocol.encodeInputText(epoch, "a\uD83Db"));
        assertThrows(IllegalArgumentException.class, () -> RemoteProtocol.encodeInputText(epoch, "a\uDE00"));
    }

    private static DataInputStream stream(byte[] bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    /**
     * Two bytes of type code then a four-byte length, the 6-byte frame header.
     */
    private static byte[] header(int code, int length) {
        return ByteBuffer.allocate(6).putShort((short) code).putInt(length).array();
    }

    /**
     * The 26-byte fixed part is two longs, the int 48_000, the frame count as an int and the
     * channel count as a short. The PCM bytes after it are left as zeros.
     */
    private static byte[] audio(int frames, int channels, int pcmBytes) {
        return ByteBuffer.allocate(26 + pcmBytes).putLong(1).putLong(2).putInt(48_000).putInt(frames)
                .putShort((short) channels).array();
    }
}
