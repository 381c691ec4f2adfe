/*
 * Checks VideoNegotiation's parsing and validation against fixtures that setUp rebuilds before
 * every test. Those fixtures are a decode snapshot for 1920x1080 over the TCP transport list, a
 * host format and its parsed capabilities from StandInHost, and an offer serialized from the first
 * candidate the two sides share. Each test mutates a fresh copy parsed from that string, and
 * assertReason pins the reason code of the NegotiationException thrown. The tests expect
 * inconsistent or malformed messages to give invalid_message, and mismatches between otherwise
 * valid capabilities to give unsupported_profile.
 */
package app.torlerio.remote.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** VideoNegotiation's rules on their own inputs: the device decoder's snapshot and host messages. */
@RunWith(RobolectricTestRunner.class)
public class VideoNegotiationTest {
    /**
     * Passed to both the snapshot query and every validation, so the viewer side and the checks
     * see the same transports.
     */
    private static final List<Integer> TCP = List.of(1);
    private VideoNegotiation.Snapshot viewer;
    private JSONObject hostFormat;
    private VideoNegotiation.HostCapabilities host;
    /**
     * Kept as text so each offer() call parses an independent copy that a test may mutate without
     * affecting the others.
     */
    private String offer;

    @Before
    public void setUp() throws Exception {
        // Registers a decoder first so the query below has one to report in the snapshot.
        DeviceMedia.registerDecoder();
        viewer = VideoNegotiation.queryDecodeCapabilities(1920, 1080, TCP);
        hostFormat = StandInHost.hostFormat();
        host = VideoNegotiation.parseHostCapabilities(StandInHost.capabilities(hostFormat));
        // The offer comes from the first shared candidate, so setUp fails if the snapshot and the
        // host format share none.
        offer = StandInHost.offer(StandInHost.candidates(viewer.json(), hostFormat).get(0), hostFormat, 1,
                5000, new byte[32]).toString();
    }

    @Test
    public void aProfileIsAdvertisedOnlyWhenItsSampleFrameDecodes() {
        // Registered anew, since MediaCodecList keeps the list that setUp read.
        DeviceMedia.registerDecoder();
        int high444 = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444;
        // Both decoders claim High444, but this one's callback writes no output while the next
        // copies its input to its output, and only the second is expected to be advertised.
        DeviceMedia.addDecoder("c2.standin.avc444.mute.decoder", (input, output) -> { }, high444);
        DeviceMedia.addDecoder("c2.standin.avc444.decoder", (input, output) -> output.put(input), high444);
        List<String> advertised = VideoNegotiation.queryDecodeCapabilities(1920, 1080, TCP).formats().stream()
                .filter(format -> format.profile().equals("high444")).map(VideoNegotiation.Format::decoderName).toList();
        assertEquals(List.of("c2.standin.avc444.decoder"), advertised);
    }

    @Test
    public void hostCapabilitiesSkipUnusableFormatsAndRefuseBrokenOnes() throws Exception {
        // Each variant differs from the base format in one field (codec, backend or colour
        // description) and gets its own capabilityId; all three are skipped, leaving only the base
        // entry.
        JSONObject av1 = new JSONObject(hostFormat.toString()).put("capabilityId", "av1").put("codec", "av1");
        JSONObject software = new JSONObject(hostFormat.toString()).put("capabilityId", "sw").put("backend", "software");
        JSONObject hdr = new JSONObject(hostFormat.toString()).put("capabilityId", "hdr")
                .put("supportedColorDescriptions", new JSONArray().put(new JSONObject().put("primaries", "bt2020")));
        JSONObject message = StandInHost.capabilities(hostFormat);
        message.getJSONArray("formats").put(av1).put(software).put(hdr);
        assertEquals(Set.of("enc-h264-high"), VideoNegotiation.parseHostCapabilities(message).formats().keySet());

        JSONObject duplicate = StandInHost.capabilities(hostFormat);
        // A repeated capabilityId is not skipped like an unusable format but fails the whole
        // message.
        duplicate.getJSONArray("formats").put(new JSONObject(hostFormat.toString()));
        assertReason("invalid_message", () -> VideoNegotiation.parseHostCapabilities(duplicate));

        // An empty transport list likewise fails the message.
        JSONObject noTransport = StandInHost.capabilities(hostFormat).put("transports", new JSONArray());
        assertReason("invalid_message", () -> VideoNegotiation.parseHostCapabilities(noTransport));
    }

    @Test
    public void offerIsCheckedAgainstBothSides() throws Exception {
        assertEquals(1920, VideoNegotiation.validateOffer(offer(), viewer, host, TCP).width());

        // Changing either revision number is a message error, whereas the capability, level, tier,
        // transport and reordering changes below are profile mismatches.
        assertReason("invalid_message", () -> validate(offer().put("encodeCapabilitiesRevision", 2)));
        assertReason("invalid_message", () -> validate(offer().put("decodeCapabilitiesRevision", 2)));
        assertReason("unsupported_profile", () -> validate(offer().put("encodeCapabilityId", "unknown")));
        JSONObject level = offer();
        level.getJSONObject("format").put("level", "5.2");
        assertReason("unsupported_profile", () -> validate(level));
        JSONObject tier = offer();
        tier.getJSONObject("format").put("tier", "high");
        assertReason("unsupported_profile", () -> validate(tier));
        assertReason("unsupported_profile", () -> validate(offer().put("transport", "webrtc-rtp-v2")));
        JSONObject binding = offer();
        // Altering the media binding token is reported as a message error.
        binding.getJSONObject("mediaBinding").put("token", "AAAA");
        assertReason("invalid_message", () -> validate(binding));
        JSONObject reordering = offer();
        // A missing allowFrameReordering counts as a profile mismatch rather than a malformed
        // message.
        reordering.remove("allowFrameReordering");
        assertReason("unsupported_profile", () -> validate(reordering));

        // Moving the host's bitrate range to Integer.MAX_VALUE - 1 through Integer.MAX_VALUE makes
        // the otherwise accepted offer fail with a message saying the ranges do not overlap.
        JSONObject expensive = new JSONObject(hostFormat.toString()).put("bitrateRangeBps",
                new JSONObject().put("minimum", Integer.MAX_VALUE - 1).put("maximum", Integer.MAX_VALUE));
        VideoNegotiation.HostCapabilities noOverlap =
                VideoNegotiation.parseHostCapabilities(StandInHost.capabilities(expensive));
        VideoNegotiation.NegotiationException failure = assertReason("unsupported_profile",
                () -> VideoNegotiation.validateOffer(offer(), viewer, noOverlap, TCP));
        assertTrue(failure.getMessage().contains("do not overlap"));
    }

    @Test
    public void commitMustRepeatTheAcceptedOffer() throws Exception {
        VideoNegotiation.Offer accepted = validate(offer());
        // The probe's backend is "hardware", matching the commit's decoderBackend; the commit is
        // the accepted offer retyped as VideoCommit.
        VideoNegotiation.ProbeResult probe = new VideoNegotiation.ProbeResult(6, 1, 5, 200, "hardware");
        VideoNegotiation.validateCommit(commit(), accepted, probe, viewer, host, TCP);

        JSONObject changed = commit();
        // Any edit to a field of the accepted offer, here the initial bitrate, is a message error.
        changed.getJSONObject("bitrateBps").put("initial", 2_000_000);
        VideoNegotiation.NegotiationException failure = assertReason("invalid_message",
                () -> VideoNegotiation.validateCommit(changed, accepted, probe, viewer, host, TCP));
        assertTrue(failure.getMessage().contains("changed an accepted offer field"));
        failure = assertReason("invalid_message", () -> VideoNegotiation.validateCommit(
                commit().put("decoderBackend", "software"), accepted, probe, viewer, host, TCP));
        assertTrue(failure.getMessage().contains("decoder backend"));
    }

    private JSONObject offer() throws Exception {
        return new JSONObject(offer);
    }

    private JSONObject commit() throws Exception {
        return offer().put("type", "VideoCommit").put("decoderBackend", "hardware");
    }

    private VideoNegotiation.Offer validate(JSONObject offer) throws Exception {
        return VideoNegotiation.validateOffer(offer, viewer, host, TCP);
    }

    /**
     * Returns the exception so callers can also check its message.
     */
    private static VideoNegotiation.NegotiationException assertReason(String reason, org.junit.function.ThrowingRunnable call) {
        VideoNegotiation.NegotiationException error =
                assertThrows(VideoNegotiation.NegotiationException.class, call);
        assertEquals(reason, error.reason);
        return error;
    }
}
