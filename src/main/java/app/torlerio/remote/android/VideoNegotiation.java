/*
 * Builds and checks the viewer's side of a versioned video negotiation between a viewer that
 * decodes and a host that encodes. queryDecodeCapabilities scans the hardware decoders into a
 * Snapshot of decode Formats, each with its Modes and bitrate range, and Snapshot.json renders
 * that as a decode VideoCapabilities message. parseHostCapabilities turns the host's encode
 * VideoCapabilities message into HostCapabilities, which must exist before validateOffer can check
 * a VideoOffer against both sides and return an Offer. The Offer then builds the accept,
 * probe-ready, reject and abort replies, and ProbeResult.ready reports the local probe.
 * validateCommit re-runs validateOffer on the commit and requires every accepted value to match.
 * Failures are thrown as NegotiationException with the reason invalid_message or
 * unsupported_profile, and decode-probe results are shared across calls in a synchronized static
 * cache.
 */
package app.torlerio.remote.android;

import android.graphics.ImageFormat;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Base64;
import android.util.Range;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and nested value types, and the private constructor keeps it from
 * being instantiated.
 */
final class VideoNegotiation {
    /**
     * Every message built by base carries this value, and every parsed message must carry exactly
     * this value, because requireInt is called with it as both the lower and the upper bound.
     */
    static final int VERSION = 1;
    static final int MAX_ATTEMPTS = 3;
    static final long TOTAL_TIMEOUT_MS = 45_000L;
    /**
     * Upper bound for the decodeTimeoutMs an offer may request; validateOffer narrows it to int,
     * so offers may ask for 1 to 3000 ms.
     */
    static final long PROBE_TIMEOUT_MS = 3_000L;
    /**
     * Lowest minimumDecodedFrames an offer's probe may ask for; validateOffer accepts values from
     * 4 through 120.
     */
    static final int MINIMUM_PROBE_FRAMES = 4;
    /**
     * Revision the viewer reports in its capabilities and accept messages. An offer whose
     * decodeCapabilitiesRevision differs is refused as stale, and host capabilities must report a
     * revision of at least this value.
     */
    static final int CAPABILITIES_REVISION = 1;

    /**
     * Landscape width-height pairs tried after the viewport's own size, largest first.
     * orderedModeCandidates swaps each pair for portrait viewports and then appends the whole
     * table again in the other orientation.
     */
    private static final int[][] MODE_CANDIDATES = {
        {3840, 2160},
        {2560, 1600},
        {2560, 1440},
        {1920, 1200},
        {1920, 1080},
        {1600, 900},
        {1280, 720},
        {960, 540},
        {640, 360}
    };

    /**
     * Chroma subsampling order from most to least preferred. Its index is the sort rank used by
     * chromaRank, and its first entry is the preferredChroma sent by Snapshot.json.
     */
    private static final List<String> CHROMA_PREFERENCE = List.of("444", "422", "420");
    /**
     * The same 320x240 size is used for the isFormatSupported check and for the ImageReader and
     * format of the decode probe.
     */
    private static final int FORMAT_PROBE_WIDTH = 320;
    private static final int FORMAT_PROBE_HEIGHT = 240;
    /**
     * Wait for a free input buffer in the decode probe, in microseconds, so one second.
     */
    private static final long FORMAT_PROBE_TIMEOUT_US = 1_000_000L;
    /**
     * Caches decode-probe results keyed by decoder name, MIME type, profile name, chroma and bit
     * depth, shared by every call. All reads and writes happen inside blocks synchronized on this
     * map, and probeHardwareDecoder empties it once it holds 64 entries.
     */
    private static final Map<String, Boolean> FORMAT_PROBE_CACHE = new HashMap<>();

    private VideoNegotiation() {
    }

    /**
     * Walks every decoder the platform lists, keeps the hardware ones, tries the HEVC and AVC
     * profiles of each, and returns a Snapshot of the formats that pass the level, format and, for
     * profiles with sample streams, decode-probe checks. Each format carries the sizes from modes
     * and the decoder's bitrate range. The viewport is clamped to at least 2 in each direction.
     * The transport list follows transportVersions, with 2 mapped to webrtc-rtp-v2 before 1 is
     * mapped to tcp-plain-v1, and plain TCP video is allowed only when version 1 is present.
     */
    static Snapshot queryDecodeCapabilities(
            int viewportWidth,
            int viewportHeight,
            List<Integer> transportVersions) {
        List<Format> formats = new ArrayList<>();
        // Signatures combine codec, profile, chroma, bit depth and the mode list. A second decoder
        // offering an identical combination is skipped, so each distinct format appears once.
        Set<String> signatures = new HashSet<>();
        // Counter appended to every capability ID. It rises across all decoders and codecs, so IDs
        // stay unique even when two formats share codec, profile, chroma and depth but differ in
        // modes.
        int formatIndex = 0;
        // Gates the two HEVC profiles that carry sample streams; below this SDK level only main
        // and main10 are tried for HEVC.
        boolean hevcSupportedByPlatform = Build.VERSION.SDK_INT >= 37;
        // The codec list is built anew on every call, so each snapshot reflects the codecs present
        // at that moment.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS)
                .getCodecInfos()) {
            // Encoders and decoders without hardware acceleration are skipped, so every format in
            // the snapshot comes from a decoder that reports hardware acceleration.
            if (info.isEncoder() || !info.isHardwareAccelerated()) {
                continue;
            }
            // A decoder can list several MIME types. Each is handled on its own, and every type
            // other than HEVC and AVC is skipped by the else branch below.
            for (String type : info.getSupportedTypes()) {
                String codec;
                List<ProfileSpec> profiles;
                if (MediaFormat.MIMETYPE_VIDEO_HEVC.equalsIgnoreCase(type)) {
                    codec = "h265";
                    profiles = new ArrayList<>();
                    if (hevcSupportedByPlatform) {
                        // These two HEVC entries carry base64 sample configuration and frame
                        // strings, so requiresDecodeProbe is true for them and they are kept only
                        // after probeHardwareDecoder decodes their sample frame.
                        profiles.add(new ProfileSpec(
                                16,
                                "main444",
                                "444",
                                8,
                                "AAAAAUABDAH//wQIAAADAJ4IAAADAAA8koCQAAAAAUIBAQQIAAADAJ4IAAADAAA8kAFBAeLLJUkmV4C0BAAAAwAEAAADAHggAAAAAUQBwXKGDEYk",
                                "AAAAASgBrwhITYaA+Snjmyr/oamsIyBbFhCpDcgG6OdIWECTDzTgAAlohwAAAwAAAwB2wA=="));
                        profiles.add(new ProfileSpec(
                                16,
                                "main42210",
                                "422",
                                8,
                                "AAAAAUABDAH//wQIAAADAJ0IAAADAAA8koCQAAAAAUIBAQQIAAADAJ0IAAADAAA8sAoIDxZZKkkyvAWgIAAAAwAgAAADA8EAAAABRAHBcrRiQA==",
                                "AAAAASgBrwhITYaA+Sj7zRCY0C11xdoWA/qp4u0LAUppkICTECSwAAdchwAAAwAAAwAfEA=="));
                    }
                    // The 4:2:0 HEVC profiles carry no sample stream, so they depend only on the
                    // level lookup and the isFormatSupported check.
                    profiles.add(new ProfileSpec(
                            MediaCodecInfo.CodecProfileLevel.HEVCProfileMain, "main", "420", 8, null, null));
                    profiles.add(new ProfileSpec(
                            MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10, "main10", "420", 10, null, null));
                } else if (MediaFormat.MIMETYPE_VIDEO_AVC.equalsIgnoreCase(type)) {
                    codec = "h264";
                    // AVC profiles in try order: the 4:4:4 and 4:2:2 entries carry sample streams
                    // and are probed, while the three 4:2:0 entries are not. This list is
                    // immutable, whereas the HEVC branch builds a mutable one because its first
                    // two entries are added conditionally.
                    profiles = List.of(
                            new ProfileSpec(
                                    MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444,
                                    "high444",
                                    "444",
                                    8,
                                    "AAAAAWf0AA2RlkBQfsBEAAADAAQAAAMA8DxQqSAAAAABaOvDxEhE",
                                    "AAAAAWWIhAn//vTh8f/dP/wehcliziAAAAMAGxYBIREer2gAAAMAAAMAAAMAATM="),
                            new ProfileSpec(
                                    MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422,
                                    "high422",
                                    "422",
                                    8,
                                    "AAAAAWd6AA28sgKD9gIgAAADACAAAAeB4oVJAAAAAWjrw8siwA==",
                                    "AAAAAWWIhAn//vWxfH/HizoMi7hlyTJrrYi4m0AwABFxzcqWKGahTaoBcQAAMWK4AlcFlIICBeldQQ=="),
                            new ProfileSpec(MediaCodecInfo.CodecProfileLevel.AVCProfileMain, "main", "420", 8, null, null),
                            new ProfileSpec(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, "high", "420", 8, null, null),
                            new ProfileSpec(
                                    MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10, "high10", "420", 10, null, null)
                    );
                } else {
                    continue;
                }
                // An IllegalArgumentException from any capability call inside this block abandons
                // the rest of this type for this decoder, including profiles not tried yet.
                try {
                    MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(type);
                    MediaCodecInfo.VideoCapabilities video = caps.getVideoCapabilities();
                    // Modes depend only on the decoder's size and rate limits for the type, not on
                    // the profile, so they are computed once and shared by all its profiles. A
                    // type with no usable size yields no formats.
                    List<Mode> modes = modes(video, viewportWidth, viewportHeight);
                    if (modes.isEmpty()) {
                        continue;
                    }
                    // The same bitrate range is stored for every profile of this type. Its lower
                    // bound is raised to at least 1 when stored, which matches the host-side
                    // minimum of 1 enforced in parseHostCapabilities.
                    Range<Integer> bitrate = video.getBitrateRange();
                    for (ProfileSpec profile : profiles) {
                        // A level of 0 means the decoder lists no level for this profile id. The
                        // three tests short-circuit in order, so the costly decode probe runs only
                        // after the level and isFormatSupported checks pass, and only for profiles
                        // that have sample streams.
                        int maximumLevel = maximumLevel(caps, profile.profileId, codec);
                        if (maximumLevel == 0
                                || !supportsProfileFormat(caps, type, profile, maximumLevel)
                                || profile.requiresDecodeProbe()
                                && !probeHardwareDecoder(info, type, profile)) {
                            continue;
                        }
                        // The mode list takes part in the signature through Mode.toString, so two
                        // decoders with the same profile but different size limits both get an
                        // entry.
                        String signature = codec + ':' + profile.name + ':' + profile.chroma
                                + ':' + profile.bitDepth + ':' + modes;
                        // Set.add returns false for a signature already seen, which skips the
                        // duplicate without consuming an index.
                        if (!signatures.add(signature)) {
                            continue;
                        }
                        // Example: if the first format added is HEVC main 4:2:0 at 8 bits, its ID
                        // is dec-h265-main-420-8-hw-0, and the next one added ends in -1 whatever
                        // its codec.
                        formats.add(new Format(
                                "dec-" + codec + '-' + profile.name + '-' + profile.chroma + '-'
                                        + profile.bitDepth + "-hw-" + formatIndex++,
                                info.getName(),
                                codec,
                                profile.name,
                                profile.chroma,
                                profile.bitDepth,
                                levelName(codec, maximumLevel),
                                modes,
                                Math.max(1, bitrate.getLower()),
                                bitrate.getUpper()));
                    }
                } catch (IllegalArgumentException ignored) {
                    // This decoder does not describe a usable hardware profile.
                }
            }
        }
        // Sorts 4:4:4 before 4:2:2 before 4:2:0 and, within the same chroma, h265 before h264.
        // List.sort is stable, so formats equal under both keys keep their decoder-scan order.
        formats.sort((left, right) -> {
            int chroma = Integer.compare(chromaRank(left.chroma), chromaRank(right.chroma));
            if (chroma != 0) {
                return chroma;
            }
            if (left.codec.equals(right.codec)) {
                return 0;
            }
            return "h265".equals(left.codec) ? -1 : 1;
        });
        List<String> transports = new ArrayList<>();
        // Version 2 is listed first, so a viewer allowing both advertises webrtc-rtp-v2 ahead of
        // tcp-plain-v1.
        if (transportVersions.contains(2)) {
            transports.add("webrtc-rtp-v2");
        }
        if (transportVersions.contains(1)) {
            transports.add("tcp-plain-v1");
        }
        // The lists are copied into immutable ones, and a zero or negative viewport dimension
        // becomes 2.
        return new Snapshot(
                List.copyOf(formats),
                Math.max(2, viewportWidth),
                Math.max(2, viewportHeight),
                List.copyOf(transports),
                transportVersions.contains(1));
    }

    /**
     * Encrypted control yields only version 2, which maps to webrtc-rtp-v2; otherwise only version
     * 1, which maps to tcp-plain-v1. The list has the shape that queryDecodeCapabilities and
     * validateOffer take as their transport versions.
     */
    static List<Integer> transportVersionsForSession(boolean encryptedControl) {
        return encryptedControl ? List.of(2) : List.of(1);
    }

    /**
     * Returns the shared immutable list built with List.of, so callers cannot alter the ranking
     * that chromaRank and the sort rely on.
     */
    static List<String> chromaPreference() {
        return CHROMA_PREFERENCE;
    }

    /**
     * Parses the host's encode VideoCapabilities message. Structural faults throw invalid_message:
     * a wrong type, version or direction, missing fields, numbers out of range, non-object
     * entries, empty mode lists or duplicate capability IDs. Formats with an unknown codec or
     * chroma, a backend other than hardware, or no BT.709 limited-range color description are
     * skipped silently. At least one transport must be listed, but the resulting formats map may
     * be empty.
     */
    static HostCapabilities parseHostCapabilities(JSONObject message) throws IOException {
        requireType(message, "VideoCapabilities");
        requireInt(message, "negotiationVersion", VERSION, VERSION);
        if (!"encode".equals(requiredString(message, "direction"))) {
            throw invalid("Host capabilities must describe encode support.");
        }
        // Any revision at or above the viewer's own revision is accepted here; validateOffer later
        // requires each offer to quote this exact value.
        int revision = requireInt(message, "capabilitiesRevision", CAPABILITIES_REVISION, Integer.MAX_VALUE);
        // Transport names are lowercased with Locale.ROOT, so the lowercase names compared in
        // validateOffer match whatever case the host used.
        Set<String> transports = stringSet(requiredArray(message, "transports"));
        JSONArray formatArray = requiredArray(message, "formats");
        Set<String> codecs = new HashSet<>();
        Map<String, HostFormat> formats = new HashMap<>();
        // Every entry of formats must be a JSON object; a single non-object entry makes the whole
        // message invalid.
        for (int i = 0; i < formatArray.length(); i++) {
            JSONObject value = formatArray.optJSONObject(i);
            if (value == null) {
                throw invalid("Host capability format is not an object.");
            }
            String capabilityId = requiredString(value, "capabilityId");
            String codec = requiredString(value, "codec");
            String profile = requiredString(value, "profile");
            String chroma = requiredString(value, "chroma");
            // Bit depth is range-checked before the codec and chroma filter, so a depth outside 8
            // to 10 fails the whole message even on a format that would otherwise be skipped.
            int bitDepth = requireInt(value, "bitDepth", 8, 10);
            // Unknown codecs and chromas and non-hardware backends are skipped rather than
            // rejected, but the backend field must still be a present, non-blank string or the
            // message throws.
            if (!("h264".equals(codec) || "h265".equals(codec))
                    || !("420".equals(chroma) || "422".equals(chroma) || "444".equals(chroma))
                    || !"hardware".equals(requiredString(value, "backend"))) {
                continue;
            }
            // Level and tier are kept as the host's strings. The tier is not checked here;
            // validateOffer later demands main on both the offer and this format.
            JSONObject constraints = requiredObject(value, "levelConstraints");
            String maximumLevel = requiredString(constraints, "maximumLevel");
            String tier = requiredString(constraints, "tier");
            // Rejects a level that is not numeric.
            compareLevels(maximumLevel, maximumLevel);
            JSONObject bitrate = requiredObject(value, "bitrateRangeBps");
            int minimumBitrate = requireInt(bitrate, "minimum", 1, Integer.MAX_VALUE);
            // The maximum must be at least the minimum just read, so a range of 5000 to 4000
            // throws invalid_message.
            int maximumBitrate = requireInt(bitrate, "maximum", minimumBitrate, Integer.MAX_VALUE);
            // A format without a BT.709 limited-range description is skipped only after all of its
            // earlier fields have been validated.
            if (!containsBt709(requiredArray(value, "supportedColorDescriptions"))) {
                continue;
            }
            // An empty modes array passes this loop and is refused by the check after it.
            JSONArray modeArray = requiredArray(value, "modes");
            List<Mode> modes = new ArrayList<>();
            for (int modeIndex = 0; modeIndex < modeArray.length(); modeIndex++) {
                JSONObject mode = modeArray.optJSONObject(modeIndex);
                if (mode == null) {
                    throw invalid("Host encode mode is not an object.");
                }
                // Ranges: width and height 2 to 16384, fps 1 to 240, pixels per frame 4 to
                // 268435456 (16384 squared), and pixels per second from the per-frame value up to
                // 64424509440 (268435456 times 240).
                int maximumWidth = requireInt(mode, "maxWidth", 2, 16384);
                int maximumHeight = requireInt(mode, "maxHeight", 2, 16384);
                int maximumFps = requireInt(mode, "maxFps", 1, 240);
                long maxPixelsPerFrame = requireLong(mode, "maxPixelsPerFrame", 4L, 268_435_456L);
                long maxPixelsPerSecond = requireLong(
                        mode, "maxPixelsPerSecond", maxPixelsPerFrame, 64_424_509_440L);
                // Alignments run from 1 to 256; the lower bound of 1 keeps the remainder
                // operations in Mode.supports from dividing by zero.
                int widthAlignment = requireInt(mode, "widthAlignment", 1, 256);
                int heightAlignment = requireInt(mode, "heightAlignment", 1, 256);
                modes.add(new Mode(
                        maximumWidth,
                        maximumHeight,
                        maximumFps,
                        maxPixelsPerFrame,
                        maxPixelsPerSecond,
                        widthAlignment,
                        heightAlignment));
            }
            // putIfAbsent returns the earlier value when a capabilityId repeats, so both an empty
            // mode list and a duplicate ID throw. A skipped format never reaches this point and so
            // does not claim its ID.
            if (modes.isEmpty()
                    || formats.putIfAbsent(capabilityId, new HostFormat(
                            codec,
                            profile,
                            chroma,
                            bitDepth,
                            maximumLevel,
                            tier,
                            minimumBitrate,
                            maximumBitrate,
                            List.copyOf(modes))) != null) {
                throw invalid("Host capability IDs must be unique and contain at least one mode.");
            }
            // Codecs are recorded only for formats that were kept.
            codecs.add(codec);
        }
        // This check runs after the formats loop, so a format error is reported before a missing
        // transport.
        if (transports.isEmpty()) {
            throw invalid("Host did not advertise a video transport.");
        }
        // All collections handed to HostCapabilities are immutable copies.
        return new HostCapabilities(
                revision,
                transports,
                Set.copyOf(codecs),
                Map.copyOf(formats));
    }

    /**
     * Checks a VideoOffer against the viewer snapshot and the parsed host capabilities and returns
     * the accepted values as an Offer. Checks run in a fixed order and the first failure throws:
     * malformed or stale fields give invalid_message, while unknown capability IDs and anything
     * either endpoint cannot do give unsupported_profile. validateCommit runs this same method on
     * the commit message, so every rule here also binds the commit.
     */
    static Offer validateOffer(
            JSONObject message,
            Snapshot viewer,
            HostCapabilities host,
            List<Integer> allowedTransportVersions) throws IOException {
        requireType(message, "VideoOffer");
        requireInt(message, "negotiationVersion", VERSION, VERSION);
        String negotiationId = requiredString(message, "negotiationId");
        // UUID.fromString only confirms that the id parses as a UUID; the original string is what
        // the Offer keeps and later compares.
        try {
            UUID.fromString(negotiationId);
        } catch (IllegalArgumentException error) {
            throw invalid("Video offer has an invalid negotiationId.");
        }
        // The stream epoch must be positive, and validateCommit later requires the commit to
        // repeat it.
        long streamEpoch = requireLong(message, "streamEpoch", 1, Long.MAX_VALUE);
        int encodeRevision = requireInt(
                message, "encodeCapabilitiesRevision", 1, Integer.MAX_VALUE);
        // The offer must quote the exact host revision that was parsed, so an offer built from
        // older host capabilities is refused as stale.
        if (encodeRevision != host.revision) {
            throw invalid("Video offer references stale host capabilities.");
        }
        int decodeRevision = requireInt(
                message, "decodeCapabilitiesRevision", 1, Integer.MAX_VALUE);
        if (decodeRevision != CAPABILITIES_REVISION) {
            throw invalid("Video offer references stale viewer capabilities.");
        }
        String encodeCapabilityId = requiredString(message, "encodeCapabilityId");
        HostFormat encodeFormat = host.formats.get(encodeCapabilityId);
        if (encodeFormat == null) {
            throw unsupported("Video offer references an unknown encode capability.");
        }
        String decodeCapabilityId = requiredString(message, "decodeCapabilityId");
        // Snapshot.find scans the formats linearly and returns null when no format has this ID.
        Format decodeFormat = viewer.find(decodeCapabilityId);
        if (decodeFormat == null) {
            throw unsupported("Video offer references an unknown decode capability.");
        }
        // Both mode lists are non-empty, because parseHostCapabilities refuses empty host mode
        // lists and queryDecodeCapabilities drops types with no modes, so each upper bound here is
        // at least 0.
        int encodeModeIndex = requireInt(
                message, "encodeModeIndex", 0, encodeFormat.modes.size() - 1);
        int decodeModeIndex = requireInt(
                message, "decodeModeIndex", 0, decodeFormat.modes.size() - 1);
        JSONObject format = requiredObject(message, "format");
        String codec = requiredString(format, "codec");
        String profile = requiredString(format, "profile");
        String level = requiredString(format, "level");
        String chroma = requiredString(format, "chroma");
        int bitDepth = requireInt(format, "bitDepth", 8, 10);
        // The offered codec, profile, chroma and bit depth must equal both referenced formats
        // exactly; the level is checked separately against each side's maximum.
        if (!isCompatibleHardwarePair(decodeFormat, encodeFormat,
                codec, profile, chroma, bitDepth)) {
            throw unsupported("Video offer format does not match the referenced decode capability.");
        }
        String tier = requiredString(format, "tier");
        // Only the main tier is accepted, and the host format must declare main too. Levels
        // compare as decimals, so an offered 5.1 passes a maximum of 5.2 but fails one of 5.0, and
        // a non-numeric level throws invalid_message from compareLevels.
        if (!"main".equals(tier) || !tier.equals(encodeFormat.tier)
                || compareLevels(level, decodeFormat.maximumLevel) > 0
                || compareLevels(level, encodeFormat.maximumLevel) > 0) {
            throw unsupported("The offered codec level or tier exceeds decoder support.");
        }
        if (!host.codecs.contains(codec)) {
            throw unsupported("Host did not advertise the offered codec.");
        }
        // The color description must be BT.709 primaries, transfer and matrix with limited range;
        // any other value, or a missing field, fails.
        JSONObject color = requiredObject(format, "color");
        if (!"bt709".equals(requiredString(color, "primaries"))
                || !"bt709".equals(requiredString(color, "transfer"))
                || !"bt709".equals(requiredString(color, "matrix"))
                || !"limited".equals(requiredString(color, "range"))) {
            throw unsupported("Only SDR BT.709 limited-range video is supported.");
        }
        if (!"hardware".equals(requiredString(message, "encoderBackend"))
                || !"hardware".equals(requiredString(message, "requiredDecoderBackend"))) {
            throw unsupported("The first negotiation version requires hardware encode and decode.");
        }
        // Transport names map to versions 2 and 1; any other name is unsupported before the
        // permission checks run.
        String transport = requiredString(message, "transport");
        int transportVersion;
        if ("webrtc-rtp-v2".equals(transport)) {
            transportVersion = 2;
        } else if ("tcp-plain-v1".equals(transport)) {
            transportVersion = 1;
        } else {
            throw unsupported("The video transport is not supported.");
        }
        // The transport must be in the caller's allowed versions, advertised by the host, and, for
        // plain TCP, allowed by the viewer snapshot, which is true only when version 1 was among
        // the versions used to build it.
        if (!allowedTransportVersions.contains(transportVersion)
                || !host.transports.contains(transport)
                || transportVersion == 1 && !viewer.allowPlainVideoTcp) {
            throw unsupported("The offered video transport is not allowed by both endpoints.");
        }
        JSONObject binding = requiredObject(message, "mediaBinding");
        // Binding rules depend on the transport version resolved above, so they are checked only
        // after it.
        validateBinding(binding, transportVersion);
        int width = requireInt(message, "width", 2, 16384);
        int height = requireInt(message, "height", 2, 16384);
        // The frame rate is capped at 60 here even though host modes may advertise up to 240.
        int fps = requireInt(message, "fps", 1, 60);
        // The size and rate must fit both the chosen decode mode and the chosen encode mode,
        // including their alignments; for example 1920x1080 at 60 fps needs 124416000 pixels per
        // second from each.
        if (!decodeFormat.modes.get(decodeModeIndex).supports(width, height, fps)) {
            throw unsupported("The offered size or frame rate exceeds the selected decode mode.");
        }
        if (!encodeFormat.modes.get(encodeModeIndex).supports(width, height, fps)) {
            throw unsupported("The offered size or frame rate exceeds the selected encode mode.");
        }
        JSONObject bitrate = requiredObject(message, "bitrateBps");
        // The accepted window is the overlap of both ranges; for example decode 1 to 50000000 and
        // encode 100000 to 20000000 give 100000 to 20000000.
        int acceptedMinimum = Math.max(decodeFormat.minimumBitrate, encodeFormat.minimumBitrate);
        int acceptedMaximum = Math.min(decodeFormat.maximumBitrate, encodeFormat.maximumBitrate);
        if (acceptedMinimum > acceptedMaximum) {
            throw unsupported("The selected encode and decode bitrate ranges do not overlap.");
        }
        // The three reads enforce acceptedMinimum <= minimum <= maximum <= acceptedMaximum and
        // minimum <= initial <= maximum.
        int minimum = requireInt(bitrate, "minimum", acceptedMinimum, acceptedMaximum);
        int maximum = requireInt(bitrate, "maximum", minimum, acceptedMaximum);
        int initial = requireInt(bitrate, "initial", minimum, maximum);
        // The key-frame interval may run from 1 ms to 10 seconds.
        int keyFrameMs = requireInt(message, "maximumKeyFrameIntervalMs", 1, 10_000);
        // A missing allowFrameReordering counts as true and is refused, so the offer must send it
        // as false.
        if (message.optBoolean("allowFrameReordering", true)) {
            throw unsupported("Frame reordering is not allowed for remote control video.");
        }
        JSONObject probe = requiredObject(message, "probe");
        // The probe must ask for 4 to 120 decoded frames within 1 to 3000 ms.
        int minimumFrames = requireInt(probe, "minimumDecodedFrames", MINIMUM_PROBE_FRAMES, 120);
        int timeoutMs = requireInt(probe, "decodeTimeoutMs", 1, (int) PROBE_TIMEOUT_MS);
        // The binding object and the whole original message are stored with the checked values;
        // raw is what distinguishes Offer.equals from sameCandidate.
        return new Offer(
                negotiationId,
                streamEpoch,
                encodeRevision,
                encodeCapabilityId,
                encodeModeIndex,
                decodeCapabilityId,
                decodeModeIndex,
                codec,
                profile,
                level,
                tier,
                chroma,
                bitDepth,
                transport,
                width,
                height,
                fps,
                initial,
                minimum,
                maximum,
                keyFrameMs,
                minimumFrames,
                timeoutMs,
                binding,
                message);
    }

    /**
     * Confirms that a VideoCommit repeats the candidate accepted earlier. It checks the
     * negotiation id, stream epoch and decoder backend first, then re-parses a copy of the commit
     * with its type set to VideoOffer and runs the full validateOffer on it with the same
     * snapshot, host capabilities and allowed versions. The commit must therefore carry every
     * offer field and pass every offer rule, and sameCandidate then requires all accepted values
     * to match the earlier Offer.
     */
    static void validateCommit(
            JSONObject message,
            Offer offer,
            ProbeResult result,
            Snapshot viewer,
            HostCapabilities host,
            List<Integer> allowedTransportVersions) throws IOException {
        requireType(message, "VideoCommit");
        requireInt(message, "negotiationVersion", VERSION, VERSION);
        // Both comparisons use the offer accepted earlier; requireLong still throws
        // invalid_message first when streamEpoch is missing or not positive.
        if (!offer.negotiationId.equals(requiredString(message, "negotiationId"))
                || offer.streamEpoch != requireLong(message, "streamEpoch", 1, Long.MAX_VALUE)) {
            throw invalid("Video commit does not match the active candidate.");
        }
        // The commit must name the same backend string that the local probe recorded in its
        // ProbeResult.
        if (!result.decoderBackend.equals(requiredString(message, "decoderBackend"))) {
            throw invalid("Video commit changed the verified decoder backend.");
        }
        JSONObject repeatedOffer;
        try {
            // Parsing the text of the commit builds a separate object, so setting the VideoOffer
            // type changes only the copy, not the caller's commit message.
            repeatedOffer = new JSONObject(message.toString()).put("type", "VideoOffer");
        } catch (JSONException error) {
            throw invalid("Video commit could not be parsed as a repeated offer.");
        }
        Offer repeated = validateOffer(
                repeatedOffer, viewer, host, allowedTransportVersions);
        // raw is left out of this comparison, since the repeated message differs at least in its
        // type field.
        if (!sameCandidate(offer, repeated)) {
            throw invalid("Video commit changed an accepted offer field.");
        }
    }

    /**
     * Starts an outgoing message with its type and the negotiation version, the same two fields
     * that requireType and the version check read first on incoming messages.
     */
    static JSONObject base(String type) throws JSONException {
        return new JSONObject()
                .put("type", type)
                .put("negotiationVersion", VERSION);
    }

    /**
     * Reason code invalid_message marks messages that are malformed, inconsistent or stale;
     * callers can read it from NegotiationException.reason.
     */
    static IOException invalid(String message) {
        return new NegotiationException("invalid_message", message);
    }

    /**
     * Reason code unsupported_profile marks well-formed requests that one of the endpoints cannot
     * satisfy.
     */
    static IOException unsupported(String message) {
        return new NegotiationException("unsupported_profile", message);
    }

    /**
     * Turns candidate sizes into Modes this decoder supports at 60 fps or, failing that, at 30
     * fps. Each candidate is rounded down to the decoder's alignment, and a size that rounds below
     * 2 or to a size already seen is dropped, so the list keeps candidate order without repeats.
     * Each Mode records width times height as its pixel limit and that product times the chosen
     * fps as its rate limit.
     */
    private static List<Mode> modes(
            MediaCodecInfo.VideoCapabilities capabilities,
            int viewportWidth,
            int viewportHeight) {
        List<Mode> output = new ArrayList<>();
        // Where the decoder lists no performance points, supportsMode relies on
        // areSizeAndRateSupported alone.
        Set<String> signatures = new HashSet<>();
        // Where the codec advertises performance points, each mode must be covered by one of them.
        List<MediaCodecInfo.VideoCapabilities.PerformancePoint> points =
                capabilities.getSupportedPerformancePoints();
        for (int[] base : orderedModeCandidates(viewportWidth, viewportHeight)) {
            // Example: with height alignment 16, a viewport height of 1085 rounds down to 1072,
            // while 1088 stays as it is.
            int width = aligned(base[0], capabilities.getWidthAlignment());
            int height = aligned(base[1], capabilities.getHeightAlignment());
            if (width < 2 || height < 2 || !signatures.add(width + "x" + height)) {
                continue;
            }
            int fps;
            // 60 is tried before 30 and no other rate is tried, so a size that works only below 30
            // fps is left out.
            if (supportsMode(capabilities, points, width, height, 60)) {
                fps = 60;
            } else if (supportsMode(capabilities, points, width, height, 30)) {
                fps = 30;
            } else {
                continue;
            }
            // Pixel counts use long; for example 3840x2160 gives 8294400 pixels per frame and
            // 497664000 per second at 60 fps.
            long pixels = (long) width * height;
            output.add(new Mode(
                    width,
                    height,
                    fps,
                    pixels,
                    pixels * fps,
                    capabilities.getWidthAlignment(),
                    capabilities.getHeightAlignment()));
        }
        return List.copyOf(output);
    }

    /**
     * Orders candidate sizes: the viewport first, then the table in the viewport's orientation,
     * then the viewport swapped, then the table in the other orientation. Example: a 1080x2400
     * portrait viewport gives 1080x2400, 2160x3840, 1600x2560 and so on down to 360x640, then
     * 2400x1080, then 3840x2160 down to 640x360.
     */
    static List<int[]> orderedModeCandidates(int viewportWidth, int viewportHeight) {
        ArrayList<int[]> output = new ArrayList<>();
        // The set only tracks which sizes were already added; the output list carries the order.
        LinkedHashSet<String> signatures = new LinkedHashSet<>();
        addModeCandidate(output, signatures, viewportWidth, viewportHeight);
        // A square viewport counts as landscape.
        boolean landscape = viewportWidth >= viewportHeight;
        for (int[] base : MODE_CANDIDATES) {
            addModeCandidate(
                    output,
                    signatures,
                    landscape ? base[0] : base[1],
                    landscape ? base[1] : base[0]);
        }
        // The swapped viewport is skipped when it equals an earlier size, as it does for a square
        // viewport.
        addModeCandidate(output, signatures, viewportHeight, viewportWidth);
        for (int[] base : MODE_CANDIDATES) {
            addModeCandidate(
                    output,
                    signatures,
                    landscape ? base[1] : base[0],
                    landscape ? base[0] : base[1]);
        }
        return List.copyOf(output);
    }

    /**
     * Refuses sizes below 2 and repeats. The signature set is shared across all calls for one
     * ordering, so the first occurrence of a size keeps its place.
     */
    private static void addModeCandidate(
            List<int[]> output,
            Set<String> signatures,
            int width,
            int height) {
        if (width < 2 || height < 2 || !signatures.add(width + "x" + height)) {
            return;
        }
        output.add(new int[]{width, height});
    }

    /**
     * A size and rate pass only when the decoder's VideoCapabilities accept them and, if
     * performance points are listed, at least one point covers the request; a null or empty point
     * list leaves the first check as the only test.
     */
    private static boolean supportsMode(
            MediaCodecInfo.VideoCapabilities capabilities,
            List<MediaCodecInfo.VideoCapabilities.PerformancePoint> performancePoints,
            int width,
            int height,
            int fps) {
        if (!capabilities.areSizeAndRateSupported(width, height, fps)) {
            return false;
        }
        if (performancePoints == null || performancePoints.isEmpty()) {
            return true;
        }
        MediaCodecInfo.VideoCapabilities.PerformancePoint requested =
                new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, fps);
        for (MediaCodecInfo.VideoCapabilities.PerformancePoint point : performancePoints) {
            if (point.covers(requested)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the decoder whether a 320x240 stream at 30 fps with this profile at its highest listed
     * level is supported. Exceptions from building or checking the format count as unsupported for
     * this profile only, instead of reaching the outer catch that abandons the whole type.
     */
    private static boolean supportsProfileFormat(
            MediaCodecInfo.CodecCapabilities capabilities,
            String mimeType,
            ProfileSpec profile,
            int maximumLevel) {
        try {
            MediaFormat format = MediaFormat.createVideoFormat(
                    mimeType, FORMAT_PROBE_WIDTH, FORMAT_PROBE_HEIGHT);
            format.setInteger(MediaFormat.KEY_PROFILE, profile.profileId);
            format.setInteger(MediaFormat.KEY_LEVEL, maximumLevel);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            return capabilities.isFormatSupported(format);
        } catch (IllegalArgumentException | IllegalStateException error) {
            return false;
        }
    }

    /**
     * Decodes one sample key frame with the named decoder into an ImageReader surface and reports
     * whether any output buffer with data came back within a second. It is reached only for
     * profiles whose requiresDecodeProbe is true, so both sample strings are present. A cached
     * answer for the same key is returned without decoding. The lock is held only for the lookup
     * and the store, not during decoding, so concurrent calls for one key may both decode, and the
     * later store replaces the earlier.
     */
    private static boolean probeHardwareDecoder(
            MediaCodecInfo info,
            String mimeType,
            ProfileSpec profile) {
        String cacheKey = info.getName() + ':' + mimeType + ':' + profile.name
                + ':' + profile.chroma + ':' + profile.bitDepth;
        synchronized (FORMAT_PROBE_CACHE) {
            Boolean cached = FORMAT_PROBE_CACHE.get(cacheKey);
            if (cached != null) {
                return cached;
            }
        }
        MediaCodec codec = null;
        ImageReader reader = null;
        boolean started = false;
        boolean supported = false;
        try {
            // Both sample strings are decoded inside the try, so a malformed string raises
            // IllegalArgumentException and is recorded as unsupported.
            byte[] config = Base64.decode(profile.configurationBase64, Base64.DEFAULT);
            byte[] frame = Base64.decode(profile.frameBase64, Base64.DEFAULT);
            // A PRIVATE-format reader holding two images gives the decoder an output surface
            // without drawing anything on screen.
            reader = ImageReader.newInstance(
                    FORMAT_PROBE_WIDTH, FORMAT_PROBE_HEIGHT,
                    ImageFormat.PRIVATE, 2);
            MediaFormat format = MediaFormat.createVideoFormat(
                    mimeType, FORMAT_PROBE_WIDTH, FORMAT_PROBE_HEIGHT);
            RemoteVideoDecoder.applyCodecConfiguration(format, mimeType, config);
            // Priority 0 requests real-time operation, and low latency is set only on Android R
            // and later, where that key exists.
            format.setInteger(MediaFormat.KEY_PRIORITY, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
            }
            codec = MediaCodec.createByCodecName(info.getName());
            // The created codec is checked again for hardware acceleration; if it reports none,
            // nothing is configured and the result stays false.
            if (codec.getCodecInfo().isHardwareAccelerated()) {
                codec.configure(format, reader.getSurface(), null, 0);
                codec.start();
                // started is set only after start returns, so the finally block stops only a codec
                // that is running.
                started = true;
                ByteBuffer input = null;
                // If no input buffer frees up within one second, or the buffer is smaller than the
                // frame, nothing is queued and the probe reports unsupported.
                int inputIndex = codec.dequeueInputBuffer(FORMAT_PROBE_TIMEOUT_US);
                if (inputIndex >= 0) {
                    input = codec.getInputBuffer(inputIndex);
                }
                if (input != null && input.capacity() >= frame.length) {
                    ((Buffer) input).clear();
                    input.put(frame);
                    // The frame is queued both as a key frame and as the end of the stream, so the
                    // decoder has no reason to wait for further input before producing output.
                    codec.queueInputBuffer(inputIndex, 0, frame.length, 0,
                            MediaCodec.BUFFER_FLAG_KEY_FRAME | MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    MediaCodec.BufferInfo output = new MediaCodec.BufferInfo();
                    // Any output buffer that holds data within one second counts as success. An
                    // empty one carries only the end-of-stream flag, after which no frame follows.
                    // The buffer is released without rendering, because it is not shown.
                    long deadline = System.nanoTime() + 1_000_000_000L;
                    while (System.nanoTime() < deadline) {
                        // Each wait is capped at 100 ms and at the time left, and is at least 1
                        // microsecond; for example 350 ms left gives 100000 us, and 40 ms left
                        // gives 40000 us.
                        int outputIndex = codec.dequeueOutputBuffer(
                                output,
                                Math.min(100_000L,
                                        Math.max(1L, (deadline - System.nanoTime()) / 1_000L)));
                        // Negative results, such as a timeout or a format change, are ignored and
                        // the loop keeps waiting until the deadline.
                        if (outputIndex >= 0) {
                            codec.releaseOutputBuffer(outputIndex, false);
                            supported = output.size > 0;
                            if (supported
                                    || (output.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                break;
                            }
                        }
                    }
                }
            }
        } catch (IOException | IllegalArgumentException | IllegalStateException error) {
            // IOException from creating the codec and state or argument errors from configure,
            // start or the buffer calls all count as unsupported, and that answer is cached like
            // any other.
            supported = false;
        } finally {
            // Cleanup runs on every path: stop only after a successful start, a failing stop is
            // ignored so release still runs, and the reader is closed last.
            if (codec != null) {
                try {
                    if (started) {
                        codec.stop();
                    }
                } catch (IllegalStateException ignored) {
                }
                codec.release();
            }
            if (reader != null) {
                reader.close();
            }
        }
        synchronized (FORMAT_PROBE_CACHE) {
            // When the cache already holds 64 entries it is emptied as a whole before the new
            // entry goes in, so it never holds more than 64.
            if (FORMAT_PROBE_CACHE.size() >= 64) {
                FORMAT_PROBE_CACHE.clear();
            }
            FORMAT_PROBE_CACHE.put(cacheKey, supported);
        }
        // Only HEVC and AVC types reach the probe, so every non-HEVC type logged here is AVC.
        AppLog.i("[negotiation] Hardware decode format probe: codec="
                + (MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mimeType) ? "h265" : "h264")
                + " profile=" + profile.name
                + " chroma=" + profile.chroma
                + " bitDepth=" + profile.bitDepth
                + " decoder=" + info.getName()
                + " supported=" + supported
                + " verification=synthetic-idr");
        return supported;
    }

    /**
     * Rounds down to a multiple of the alignment; for example 1085 with alignment 16 gives 1072,
     * and a value smaller than the alignment gives 0, which modes then drops as below 2.
     */
    private static int aligned(int value, int alignment) {
        return value - value % alignment;
    }

    /**
     * Finds the highest level listed for the profile id by comparing levels through levelValue,
     * which turns each constant into a decimal such as 5.1. HEVC high-tier and main-tier constants
     * of one level therefore compare equal, and the strict comparison keeps whichever is listed
     * first. Returns 0 when the profile id is not listed.
     */
    private static int maximumLevel(
            MediaCodecInfo.CodecCapabilities capabilities,
            int profileId,
            String codec) {
        int best = 0;
        for (var level : capabilities.profileLevels) {
            if (level.profile == profileId
                    && levelValue(codec, level.level) > levelValue(codec, best)) {
                best = level.level;
            }
        }
        return best;
    }

    /**
     * Maps a platform level constant to its dotted name by exact match, with any unmatched value,
     * 0 included, giving 1.0. HEVC high-tier and main-tier constants map to the same name, so the
     * tier does not survive this step, and Format.json reports the tier as main.
     */
    private static String levelName(String codec, int value) {
        if ("h264".equals(codec)) {
            if (value == MediaCodecInfo.CodecProfileLevel.AVCLevel62) return "6.2";
            if (value == MediaCodecInfo.CodecProfileLevel.AVCLevel61) return "6.1";
            if (value == MediaCodecInfo.CodecProfileLevel.AVCLevel6) return "6.0";
            if (value == MediaCodecInfo.CodecProfileLevel.AVCLevel52) return "5.2";
            if (value == MediaCodecInfo.CodecProfileLevel.AVCLevel51) return "5.1";
            if (value == MediaCodecInfo.CodecProfileLevel.AVCLevel5) return "5.0";
            if (value == MediaCodecInfo.CodecProfileLevel.AVCLevel42) return "4.2";
            if (value == MediaCodecInfo.CodecProfileLevel.AVCLevel41) return "4.1";
            if (value == MediaCodecInfo.CodecProfileLevel.AVCLevel4) return "4.0";
            if (value == MediaCodecInfo.CodecProfileLevel.AVCLevel32) return "3.2";
            if (value == MediaCodecInfo.CodecProfileLevel.AVCLevel31) return "3.1";
            if (value == MediaCodecInfo.CodecProfileLevel.AVCLevel3) return "3.0";
            if (value == MediaCodecInfo.CodecProfileLevel.AVCLevel22) return "2.2";
            if (value == MediaCodecInfo.CodecProfileLevel.AVCLevel21) return "2.1";
            if (value == MediaCodecInfo.CodecProfileLevel.AVCLevel2) return "2.0";
            return "1.0";
        }
        if (either(value, MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel62,
                MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel62)) return "6.2";
        if (either(value, MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel61,
                MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel61)) return "6.1";
        if (either(value, MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel6,
                MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel6)) return "6.0";
        if (either(value, MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel52,
                MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel52)) return "5.2";
        if (either(value, MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel51,
                MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel51)) return "5.1";
        if (either(value, MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel5,
                MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel5)) return "5.0";
        if (either(value, MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel41,
                MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel41)) return "4.1";
        if (either(value, MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel4,
                MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel4)) return "4.0";
        if (either(value, MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel31,
                MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel31)) return "3.1";
        if (either(value, MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel3,
                MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel3)) return "3.0";
        if (either(value, MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel21,
                MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel21)) return "2.1";
        if (either(value, MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel2,
                MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel2)) return "2.0";
        return "1.0";
    }

    private static boolean either(int value, int first, int second) {
        return value == first || value == second;
    }

    /**
     * Gives a level constant a decimal value for ordering; 0 maps to 0.0, so any listed level
     * beats the starting value in maximumLevel.
     */
    private static double levelValue(String codec, int value) {
        if (value == 0) {
            return 0.0;
        }
        try {
            return Double.parseDouble(levelName(codec, value));
        } catch (NumberFormatException error) {
            return 0.0;
        }
    }

    /**
     * Compares dotted levels as decimals, so 5.1 ranks below 5.2 and above 5.0; a string that does
     * not parse becomes invalid_message. parseHostCapabilities compares a level with itself only
     * to trigger that rejection.
     */
    private static int compareLevels(String left, String right) throws IOException {
        try {
            return Double.compare(Double.parseDouble(left), Double.parseDouble(right));
        } catch (NumberFormatException error) {
            throw invalid("Codec level is not numeric.");
        }
    }

    /**
     * Compares every accepted Offer field except raw, and compares the media bindings by content
     * through jsonObjectsEqual rather than through Offer.equals.
     */
    private static boolean sameCandidate(Offer left, Offer right) {
        return left.negotiationId.equals(right.negotiationId)
                && left.streamEpoch == right.streamEpoch
                && left.encodeCapabilitiesRevision == right.encodeCapabilitiesRevision
                && left.encodeCapabilityId.equals(right.encodeCapabilityId)
                && left.encodeModeIndex == right.encodeModeIndex
                && left.decodeCapabilityId.equals(right.decodeCapabilityId)
                && left.decodeModeIndex == right.decodeModeIndex
                && left.codec.equals(right.codec)
                && left.profile.equals(right.profile)
                && left.level.equals(right.level)
                && left.tier.equals(right.tier)
                && left.chroma.equals(right.chroma)
                && left.bitDepth == right.bitDepth
                && left.transport.equals(right.transport)
                && left.width == right.width
                && left.height == right.height
                && left.fps == right.fps
                && left.initialBitrate == right.initialBitrate
                && left.minimumBitrate == right.minimumBitrate
                && left.maximumBitrate == right.maximumBitrate
                && left.maximumKeyFrameIntervalMs == right.maximumKeyFrameIntervalMs
                && left.minimumDecodedFrames == right.minimumDecodedFrames
                && left.decodeTimeoutMs == right.decodeTimeoutMs
                && jsonObjectsEqual(
                        left.mediaBinding,
                        right.mediaBinding);
    }

    /**
     * Shallow comparison: the objects must have the same number of keys and each key's value must
     * match. Numbers compare by double value, so 96 and 96.0 are equal, while any other value uses
     * its own equals. Because the counts match, a key present only on the left makes right.opt
     * return null and fails the comparison.
     */
    private static boolean jsonObjectsEqual(JSONObject left, JSONObject right) {
        if (left.length() != right.length()) {
            return false;
        }
        Iterator<String> keys = left.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object leftValue = left.opt(key);
            Object rightValue = right.opt(key);
            if (leftValue instanceof Number && rightValue instanceof Number) {
                if (Double.compare(
                        ((Number) leftValue).doubleValue(),
                        ((Number) rightValue).doubleValue()) != 0) {
                    return false;
                }
            } else if (leftValue == null ? rightValue != null : !leftValue.equals(rightValue)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when both formats are present and each one matches the requested codec, profile,
     * chroma and bit depth exactly; levels, modes and bitrates are left to the caller.
     */
    static boolean isCompatibleHardwarePair(
            Format viewer,
            HostFormat host,
            String codec,
            String profile,
            String chroma,
            int bitDepth) {
        return viewer != null
                && host != null
                && viewer.codec.equals(codec)
                && viewer.profile.equals(profile)
                && host.codec.equals(codec)
                && host.profile.equals(profile)
                && viewer.chroma.equals(chroma)
                && host.chroma.equals(chroma)
                && viewer.bitDepth == bitDepth
                && host.bitDepth == bitDepth;
    }

    /**
     * Index in CHROMA_PREFERENCE, so 444 ranks 0, 422 ranks 1 and 420 ranks 2; an unknown chroma
     * ranks 3, after all known ones.
     */
    private static int chromaRank(String chroma) {
        int result = CHROMA_PREFERENCE.indexOf(chroma);
        return result < 0 ? CHROMA_PREFERENCE.size() : result;
    }

    /**
     * Builds a new color description on each call, the same one containsBt709 accepts and
     * validateOffer requires.
     */
    private static JSONObject bt709() throws JSONException {
        return new JSONObject()
                .put("primaries", "bt709")
                .put("transfer", "bt709")
                .put("matrix", "bt709")
                .put("range", "limited");
    }

    /**
     * Version 2 needs an RTP binding with mid video, an ssrc from 1 to 4294967295, payload type 96
     * and a clock rate of 90000. Any other version is treated as plain TCP and needs a port from 1
     * to 65535 and a base64 token that decodes to exactly 32 bytes.
     */
    private static void validateBinding(JSONObject binding, int transportVersion)
            throws IOException {
        if (transportVersion == 2) {
            if (!"video".equals(requiredString(binding, "mid"))
                    || requireLong(binding, "ssrc", 1, 0xffff_ffffL) == 0
                    || requireInt(binding, "payloadType", 0, 127) != 96
                    || requireInt(binding, "clockRate", 90_000, 90_000) != 90_000) {
                throw invalid("The RTP media binding is invalid.");
            }
            return;
        }
        requireInt(binding, "port", 1, 65535);
        String token = requiredString(binding, "token");
        try {
            // A base64 failure surfaces as IllegalArgumentException and becomes invalid_message;
            // the wrong-length exception is a NegotiationException, so it passes through this
            // catch unchanged.
            byte[] decoded = Base64.decode(token, Base64.DEFAULT);
            if (decoded.length != 32) {
                throw invalid("The TCP video token has the wrong length.");
            }
        } catch (IllegalArgumentException error) {
            throw invalid("The TCP video token is not valid base64.");
        }
    }

    /**
     * optString yields an empty string when type is absent, so a missing type fails the same way
     * as a wrong one.
     */
    private static void requireType(JSONObject message, String expected) throws IOException {
        if (!expected.equals(message.optString("type"))) {
            throw invalid("Expected " + expected + ".");
        }
    }

    /**
     * Only a real JSON string counts: a number or boolean in the field is refused rather than
     * converted, and so is a blank string.
     */
    private static String requiredString(JSONObject message, String key) throws IOException {
        Object value = message.opt(key);
        if (!(value instanceof String text) || text.isBlank()) {
            throw invalid("Missing string field: " + key);
        }
        return text;
    }

    /**
     * optJSONObject gives null both when the field is absent and when it holds something other
     * than an object, so both cases throw.
     */
    private static JSONObject requiredObject(JSONObject message, String key) throws IOException {
        JSONObject value = message.optJSONObject(key);
        if (value == null) {
            throw invalid("Missing object field: " + key);
        }
        return value;
    }

    /**
     * As with objects, a missing field and a field of another type both throw.
     */
    private static JSONArray requiredArray(JSONObject message, String key) throws IOException {
        JSONArray value = message.optJSONArray(key);
        if (value == null) {
            throw invalid("Missing array field: " + key);
        }
        return value;
    }

    /**
     * Accepts any JSON number whose double value equals its long value, so 30 and 30.0 pass while
     * 30.5 fails. The range check runs on the long before narrowing, and both bounds are ints, so
     * the cast cannot wrap.
     */
    private static int requireInt(
            JSONObject message,
            String key,
            int minimum,
            int maximum) throws IOException {
        Object value = message.opt(key);
        if (!(value instanceof Number number)) {
            throw invalid("Missing integer field: " + key);
        }
        long longValue = number.longValue();
        if (number.doubleValue() != longValue || longValue < minimum || longValue > maximum) {
            throw invalid("Integer field is outside its allowed range: " + key);
        }
        return (int) longValue;
    }

    /**
     * Applies the same rules as requireInt without narrowing; for example an ssrc of 4294967295
     * passes the 32-bit bound in validateBinding, while 4294967296 fails.
     */
    private static long requireLong(
            JSONObject message,
            String key,
            long minimum,
            long maximum) throws IOException {
        Object value = message.opt(key);
        if (!(value instanceof Number number)) {
            throw invalid("Missing integer field: " + key);
        }
        long longValue = number.longValue();
        if (number.doubleValue() != longValue || longValue < minimum || longValue > maximum) {
            throw invalid("Integer field is outside its allowed range: " + key);
        }
        return longValue;
    }

    /**
     * Every entry must be a non-blank string or the whole message is invalid. Entries are
     * lowercased and duplicates merge, and an empty array gives an empty set, which
     * parseHostCapabilities then refuses as having no transport.
     */
    private static Set<String> stringSet(JSONArray array) throws IOException {
        Set<String> values = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.opt(i);
            if (!(value instanceof String text) || text.isBlank()) {
                throw invalid("Array contains a non-string value.");
            }
            values.add(text.toLowerCase(Locale.ROOT));
        }
        return Set.copyOf(values);
    }

    /**
     * Entries that are not objects are skipped rather than refused, and one fully matching entry
     * is enough.
     */
    private static boolean containsBt709(JSONArray descriptions) {
        for (int i = 0; i < descriptions.length(); i++) {
            JSONObject description = descriptions.optJSONObject(i);
            if (description != null
                    && "bt709".equals(description.optString("primaries"))
                    && "bt709".equals(description.optString("transfer"))
                    && "bt709".equals(description.optString("matrix"))
                    && "limited".equals(description.optString("range"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Extends IOException, so every method here declares only IOException. reason holds
     * invalid_message or unsupported_profile, as set by invalid and unsupported.
     */
    static final class NegotiationException extends IOException {
        final String reason;

        NegotiationException(String reason, String message) {
            super(message);
            this.reason = reason;
        }
    }

    /**
     * Immutable decode-side view built by queryDecodeCapabilities: formats in preference order,
     * the clamped viewport, transport names, and whether plain TCP video is allowed. find resolves
     * capability IDs quoted by offers, and json renders the decode VideoCapabilities message.
     */
    static final class Snapshot {
        private final List<Format> formats;
        private final int viewportWidth;
        private final int viewportHeight;
        private final List<String> transports;
        /**
         * Read by validateOffer before it accepts a tcp-plain-v1 offer.
         */
        private final boolean allowPlainVideoTcp;

        Snapshot(
                List<Format> formats,
                int viewportWidth,
                int viewportHeight,
                List<String> transports,
                boolean allowPlainVideoTcp) {
            this.formats = formats;
            this.viewportWidth = viewportWidth;
            this.viewportHeight = viewportHeight;
            this.transports = transports;
            this.allowPlainVideoTcp = allowPlainVideoTcp;
        }

        public boolean allowPlainVideoTcp() {
            return allowPlainVideoTcp;
        }

        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof Snapshot other)) {
                return false;
            }
            return allowPlainVideoTcp == other.allowPlainVideoTcp
                    && viewportWidth == other.viewportWidth
                    && viewportHeight == other.viewportHeight
                    && Objects.equals(formats, other.formats)
                    && Objects.equals(transports, other.transports);
        }

        public List<Format> formats() {
            return formats;
        }

        @Override
        public final int hashCode() {
            return Objects.hash(allowPlainVideoTcp, viewportWidth, viewportHeight, formats, transports);
        }

        @Override
        public final String toString() {
            return "Snapshot[formats=" + formats
                    + ", viewportWidth=" + viewportWidth
                    + ", viewportHeight=" + viewportHeight
                    + ", transports=" + transports
                    + ", allowPlainVideoTcp=" + allowPlainVideoTcp + "]";
        }

        public List<String> transports() {
            return transports;
        }

        public int viewportHeight() {
            return viewportHeight;
        }

        public int viewportWidth() {
            return viewportWidth;
        }

        /**
         * Linear scan in sorted order that returns the first match. IDs built by
         * queryDecodeCapabilities are unique because each carries its own index suffix.
         */
        Format find(String capabilityId) {
            for (Format format : formats) {
                if (format.capabilityId.equals(capabilityId)) {
                    return format;
                }
            }
            return null;
        }

        /**
         * Produces the decode capabilities message with the revision, transports and each format's
         * JSON, plus a fixed request block: 60 fps preferred with 30 allowed, a performance
         * preference, no software encode or decode, 8-bit depth preferred, and chroma allowed in
         * CHROMA_PREFERENCE order with 420 as the fallback.
         */
        JSONObject json() throws JSONException {
            JSONArray formatArray = new JSONArray();
            for (Format format : formats) {
                formatArray.put(format.json());
            }
            return base("VideoCapabilities")
                    .put("capabilitiesRevision", CAPABILITIES_REVISION)
                    .put("direction", "decode")
                    .put("transports", new JSONArray(transports))
                    .put("formats", formatArray)
                    .put("request", new JSONObject()
                            .put("viewportPixels", new JSONObject()
                                    .put("width", viewportWidth)
                                    .put("height", viewportHeight))
                            .put("preferredFps", 60)
                            .put("allowedFps", new JSONArray(List.of(60, 30)))
                            .put("preference", "performance")
                            .put("allowSoftwareEncode", false)
                            .put("allowSoftwareDecode", false)
                            .put("allowPlainVideoTcp", allowPlainVideoTcp)
                            .put("preferredChroma", CHROMA_PREFERENCE.get(0))
                            .put("allowedChroma", new JSONArray(CHROMA_PREFERENCE))
                            .put("fallbackChroma", "420")
                            .put("preferredBitDepth", 8));
        }
    }

    /**
     * Parsed host encode capabilities: the revision that offers must quote, lowercase transport
     * names, the codecs of kept formats, and the formats keyed by capabilityId.
     * parseHostCapabilities fills every collection with an immutable copy.
     */
    static final class HostCapabilities {
        private final int revision;
        private final Set<String> transports;
        private final Set<String> codecs;
        private final Map<String, HostFormat> formats;

        HostCapabilities(
                int revision,
                Set<String> transports,
                Set<String> codecs,
                Map<String, HostFormat> formats) {
            this.revision = revision;
            this.transports = transports;
            this.codecs = codecs;
            this.formats = formats;
        }

        public Set<String> codecs() {
            return codecs;
        }

        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof HostCapabilities other)) {
                return false;
            }
            return revision == other.revision
                    && Objects.equals(transports, other.transports)
                    && Objects.equals(codecs, other.codecs)
                    && Objects.equals(formats, other.formats);
        }

        public Map<String, HostFormat> formats() {
            return formats;
        }

        @Override
        public final int hashCode() {
            return Objects.hash(revision, transports, codecs, formats);
        }

        public int revision() {
            return revision;
        }

        @Override
        public final String toString() {
            return "HostCapabilities[revision=" + revision
                    + ", transports=" + transports
                    + ", codecs=" + codecs
                    + ", formats=" + formats + "]";
        }

        public Set<String> transports() {
            return transports;
        }
    }

    /**
     * One kept host encode format. Level and tier stay as the host's strings and are compared in
     * validateOffer, and modes holds at least one entry when built by parseHostCapabilities.
     */
    static final class HostFormat {
        private final String codec;
        private final String profile;
        private final String chroma;
        private final int bitDepth;
        private final String maximumLevel;
        private final String tier;
        private final int minimumBitrate;
        private final int maximumBitrate;
        private final List<Mode> modes;

        HostFormat(
                String codec,
                String profile,
                String chroma,
                int bitDepth,
                String maximumLevel,
                String tier,
                int minimumBitrate,
                int maximumBitrate,
                List<Mode> modes) {
            this.codec = codec;
            this.profile = profile;
            this.chroma = chroma;
            this.bitDepth = bitDepth;
            this.maximumLevel = maximumLevel;
            this.tier = tier;
            this.minimumBitrate = minimumBitrate;
            this.maximumBitrate = maximumBitrate;
            this.modes = modes;
        }

        public int bitDepth() {
            return bitDepth;
        }

        public String chroma() {
            return chroma;
        }

        public String codec() {
            return codec;
        }

        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof HostFormat other)) {
                return false;
            }
            return bitDepth == other.bitDepth
                    && minimumBitrate == other.minimumBitrate
                    && maximumBitrate == other.maximumBitrate
                    && Objects.equals(codec, other.codec)
                    && Objects.equals(profile, other.profile)
                    && Objects.equals(chroma, other.chroma)
                    && Objects.equals(maximumLevel, other.maximumLevel)
                    && Objects.equals(tier, other.tier)
                    && Objects.equals(modes, other.modes);
        }

        @Override
        public final int hashCode() {
            return Objects.hash(bitDepth, minimumBitrate, maximumBitrate, codec, profile,
                    chroma, maximumLevel, tier, modes);
        }

        public int maximumBitrate() {
            return maximumBitrate;
        }

        public String maximumLevel() {
            return maximumLevel;
        }

        public int minimumBitrate() {
            return minimumBitrate;
        }

        public List<Mode> modes() {
            return modes;
        }

        public String profile() {
            return profile;
        }

        public String tier() {
            return tier;
        }

        @Override
        public final String toString() {
            return "HostFormat[codec=" + codec
                    + ", profile=" + profile
                    + ", chroma=" + chroma
                    + ", bitDepth=" + bitDepth
                    + ", maximumLevel=" + maximumLevel
                    + ", tier=" + tier
                    + ", minimumBitrate=" + minimumBitrate
                    + ", maximumBitrate=" + maximumBitrate
                    + ", modes=" + modes + "]";
        }
    }

    /**
     * One viewer decode format. decoderName is the platform codec name and is left out of json,
     * while every other field is sent.
     */
    static final class Format {
        private final String capabilityId;
        private final String decoderName;
        private final String codec;
        private final String profile;
        private final String chroma;
        private final int bitDepth;
        private final String maximumLevel;
        private final List<Mode> modes;
        private final int minimumBitrate;
        private final int maximumBitrate;

        Format(
                String capabilityId,
                String decoderName,
                String codec,
                String profile,
                String chroma,
                int bitDepth,
                String maximumLevel,
                List<Mode> modes,
                int minimumBitrate,
                int maximumBitrate) {
            this.capabilityId = capabilityId;
            this.decoderName = decoderName;
            this.codec = codec;
            this.profile = profile;
            this.chroma = chroma;
            this.bitDepth = bitDepth;
            this.maximumLevel = maximumLevel;
            this.modes = modes;
            this.minimumBitrate = minimumBitrate;
            this.maximumBitrate = maximumBitrate;
        }

        public int bitDepth() {
            return bitDepth;
        }

        public String capabilityId() {
            return capabilityId;
        }

        public String chroma() {
            return chroma;
        }

        public String codec() {
            return codec;
        }

        public String decoderName() {
            return decoderName;
        }

        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof Format other)) {
                return false;
            }
            return bitDepth == other.bitDepth
                    && minimumBitrate == other.minimumBitrate
                    && maximumBitrate == other.maximumBitrate
                    && Objects.equals(capabilityId, other.capabilityId)
                    && Objects.equals(decoderName, other.decoderName)
                    && Objects.equals(codec, other.codec)
                    && Objects.equals(profile, other.profile)
                    && Objects.equals(chroma, other.chroma)
                    && Objects.equals(maximumLevel, other.maximumLevel)
                    && Objects.equals(modes, other.modes);
        }

        @Override
        public final int hashCode() {
            return Objects.hash(bitDepth, minimumBitrate, maximumBitrate, capabilityId,
                    decoderName, codec, profile, chroma, maximumLevel, modes);
        }

        public int maximumBitrate() {
            return maximumBitrate;
        }

        public String maximumLevel() {
            return maximumLevel;
        }

        public int minimumBitrate() {
            return minimumBitrate;
        }

        public List<Mode> modes() {
            return modes;
        }

        public String profile() {
            return profile;
        }

        @Override
        public final String toString() {
            return "Format[capabilityId=" + capabilityId
                    + ", decoderName=" + decoderName
                    + ", codec=" + codec
                    + ", profile=" + profile
                    + ", chroma=" + chroma
                    + ", bitDepth=" + bitDepth
                    + ", maximumLevel=" + maximumLevel
                    + ", modes=" + modes
                    + ", minimumBitrate=" + minimumBitrate
                    + ", maximumBitrate=" + maximumBitrate + "]";
        }

        /**
         * Verification reads reported for 4:2:0 and session-tested for every other chroma; the
         * non-4:2:0 formats are exactly those that passed the sample decode in
         * queryDecodeCapabilities. The tier is always main, and the color list holds the single
         * BT.709 limited-range entry.
         */
        JSONObject json() throws JSONException {
            JSONArray modeArray = new JSONArray();
            for (Mode mode : modes) {
                modeArray.put(mode.json());
            }
            return new JSONObject()
                    .put("capabilityId", capabilityId)
                    .put("codec", codec)
                    .put("profile", profile)
                    .put("chroma", chroma)
                    .put("bitDepth", bitDepth)
                    .put("backend", "hardware")
                    .put("verification", "420".equals(chroma) ? "reported" : "session-tested")
                    .put("levelConstraints", new JSONObject()
                            .put("maximumLevel", maximumLevel)
                            .put("tier", "main"))
                    .put("modes", modeArray)
                    .put("bitrateRangeBps", new JSONObject()
                            .put("minimum", minimumBitrate)
                            .put("maximum", maximumBitrate))
                    .put("supportedColorDescriptions", new JSONArray().put(bt709()));
        }
    }

    /**
     * Size and rate limits for one format. The fields map one to one onto the JSON keys that
     * parseHostCapabilities reads, so the output of json can be read back under the same rules.
     */
    static final class Mode {
        private final int maxWidth;
        private final int maxHeight;
        private final int maxFps;
        private final long maxPixelsPerFrame;
        private final long maxPixelsPerSecond;
        private final int widthAlignment;
        private final int heightAlignment;

        Mode(
                int maxWidth,
                int maxHeight,
                int maxFps,
                long maxPixelsPerFrame,
                long maxPixelsPerSecond,
                int widthAlignment,
                int heightAlignment) {
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
            this.maxFps = maxFps;
            this.maxPixelsPerFrame = maxPixelsPerFrame;
            this.maxPixelsPerSecond = maxPixelsPerSecond;
            this.widthAlignment = widthAlignment;
            this.heightAlignment = heightAlignment;
        }

        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof Mode other)) {
                return false;
            }
            return maxWidth == other.maxWidth
                    && maxHeight == other.maxHeight
                    && maxFps == other.maxFps
                    && widthAlignment == other.widthAlignment
                    && heightAlignment == other.heightAlignment
                    && maxPixelsPerFrame == other.maxPixelsPerFrame
                    && maxPixelsPerSecond == other.maxPixelsPerSecond;
        }

        @Override
        public final int hashCode() {
            return Objects.hash(maxWidth, maxHeight, maxFps, widthAlignment, heightAlignment,
                    maxPixelsPerFrame, maxPixelsPerSecond);
        }

        public int heightAlignment() {
            return heightAlignment;
        }

        public int maxFps() {
            return maxFps;
        }

        public int maxHeight() {
            return maxHeight;
        }

        public long maxPixelsPerFrame() {
            return maxPixelsPerFrame;
        }

        public long maxPixelsPerSecond() {
            return maxPixelsPerSecond;
        }

        public int maxWidth() {
            return maxWidth;
        }

        @Override
        public final String toString() {
            return "Mode[maxWidth=" + maxWidth
                    + ", maxHeight=" + maxHeight
                    + ", maxFps=" + maxFps
                    + ", maxPixelsPerFrame=" + maxPixelsPerFrame
                    + ", maxPixelsPerSecond=" + maxPixelsPerSecond
                    + ", widthAlignment=" + widthAlignment
                    + ", heightAlignment=" + heightAlignment + "]";
        }

        public int widthAlignment() {
            return widthAlignment;
        }

        JSONObject json() throws JSONException {
            return new JSONObject()
                    .put("maxWidth", maxWidth)
                    .put("maxHeight", maxHeight)
                    .put("maxFps", maxFps)
                    .put("maxPixelsPerFrame", maxPixelsPerFrame)
                    .put("maxPixelsPerSecond", maxPixelsPerSecond)
                    .put("widthAlignment", widthAlignment)
                    .put("heightAlignment", heightAlignment);
        }

        /**
         * A request fits when it is at least 2x2 with a positive fps, within each maximum,
         * divisible by both alignments and within both pixel budgets. For example a 1920x1080 mode
         * at 60 fps with alignment 2 accepts 1280x720 at 60 (55296000 pixels per second) but
         * rejects 1920x1080 at 61.
         */
        boolean supports(int width, int height, int fps) {
            long pixels = (long) width * height;
            return width >= 2 && height >= 2 && fps > 0
                    && width <= maxWidth
                    && height <= maxHeight
                    && width % widthAlignment == 0
                    && height % heightAlignment == 0
                    && pixels <= maxPixelsPerFrame
                    && pixels * fps <= maxPixelsPerSecond
                    && fps <= maxFps;
        }
    }

    /**
     * Values accepted by validateOffer, plus the binding object and the whole raw message. Its
     * methods build the viewer's replies, each starting from identity so that it carries the
     * negotiation id and stream epoch.
     */
    static final class Offer {
        private final String negotiationId;
        private final long streamEpoch;
        private final int encodeCapabilitiesRevision;
        private final String encodeCapabilityId;
        private final int encodeModeIndex;
        private final String decodeCapabilityId;
        private final int decodeModeIndex;
        private final String codec;
        private final String profile;
        private final String level;
        private final String tier;
        private final String chroma;
        private final int bitDepth;
        private final String transport;
        private final int width;
        private final int height;
        private final int fps;
        private final int initialBitrate;
        private final int minimumBitrate;
        private final int maximumBitrate;
        private final int maximumKeyFrameIntervalMs;
        private final int minimumDecodedFrames;
        private final int decodeTimeoutMs;
        private final JSONObject mediaBinding;
        private final JSONObject raw;

        Offer(
                String negotiationId,
                long streamEpoch,
                int encodeCapabilitiesRevision,
                String encodeCapabilityId,
                int encodeModeIndex,
                String decodeCapabilityId,
                int decodeModeIndex,
                String codec,
                String profile,
                String level,
                String tier,
                String chroma,
                int bitDepth,
                String transport,
                int width,
                int height,
                int fps,
                int initialBitrate,
                int minimumBitrate,
                int maximumBitrate,
                int maximumKeyFrameIntervalMs,
                int minimumDecodedFrames,
                int decodeTimeoutMs,
                JSONObject mediaBinding,
                JSONObject raw) {
            this.negotiationId = negotiationId;
            this.streamEpoch = streamEpoch;
            this.encodeCapabilitiesRevision = encodeCapabilitiesRevision;
            this.encodeCapabilityId = encodeCapabilityId;
            this.encodeModeIndex = encodeModeIndex;
            this.decodeCapabilityId = decodeCapabilityId;
            this.decodeModeIndex = decodeModeIndex;
            this.codec = codec;
            this.profile = profile;
            this.level = level;
            this.tier = tier;
            this.chroma = chroma;
            this.bitDepth = bitDepth;
            this.transport = transport;
            this.width = width;
            this.height = height;
            this.fps = fps;
            this.initialBitrate = initialBitrate;
            this.minimumBitrate = minimumBitrate;
            this.maximumBitrate = maximumBitrate;
            this.maximumKeyFrameIntervalMs = maximumKeyFrameIntervalMs;
            this.minimumDecodedFrames = minimumDecodedFrames;
            this.decodeTimeoutMs = decodeTimeoutMs;
            this.mediaBinding = mediaBinding;
            this.raw = raw;
        }

        public int bitDepth() {
            return bitDepth;
        }

        public String chroma() {
            return chroma;
        }

        public String codec() {
            return codec;
        }

        public String decodeCapabilityId() {
            return decodeCapabilityId;
        }

        public int decodeModeIndex() {
            return decodeModeIndex;
        }

        public int decodeTimeoutMs() {
            return decodeTimeoutMs;
        }

        public int encodeCapabilitiesRevision() {
            return encodeCapabilitiesRevision;
        }

        public String encodeCapabilityId() {
            return encodeCapabilityId;
        }

        public int encodeModeIndex() {
            return encodeModeIndex;
        }

        /**
         * Unlike sameCandidate, equals also includes raw and compares the JSON fields through
         * their own equals.
         */
        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof Offer other)) {
                return false;
            }
            return encodeCapabilitiesRevision == other.encodeCapabilitiesRevision
                    && encodeModeIndex == other.encodeModeIndex
                    && decodeModeIndex == other.decodeModeIndex
                    && bitDepth == other.bitDepth
                    && width == other.width
                    && height == other.height
                    && fps == other.fps
                    && initialBitrate == other.initialBitrate
                    && minimumBitrate == other.minimumBitrate
                    && maximumBitrate == other.maximumBitrate
                    && maximumKeyFrameIntervalMs == other.maximumKeyFrameIntervalMs
                    && minimumDecodedFrames == other.minimumDecodedFrames
                    && decodeTimeoutMs == other.decodeTimeoutMs
                    && streamEpoch == other.streamEpoch
                    && Objects.equals(negotiationId, other.negotiationId)
                    && Objects.equals(encodeCapabilityId, other.encodeCapabilityId)
                    && Objects.equals(decodeCapabilityId, other.decodeCapabilityId)
                    && Objects.equals(codec, other.codec)
                    && Objects.equals(profile, other.profile)
                    && Objects.equals(level, other.level)
                    && Objects.equals(tier, other.tier)
                    && Objects.equals(chroma, other.chroma)
                    && Objects.equals(transport, other.transport)
                    && Objects.equals(mediaBinding, other.mediaBinding)
                    && Objects.equals(raw, other.raw);
        }

        public int fps() {
            return fps;
        }

        @Override
        public final int hashCode() {
            return Objects.hash(encodeCapabilitiesRevision, encodeModeIndex, decodeModeIndex,
                    bitDepth, width, height, fps, initialBitrate, minimumBitrate, maximumBitrate,
                    maximumKeyFrameIntervalMs, minimumDecodedFrames, decodeTimeoutMs, streamEpoch, negotiationId,
                    encodeCapabilityId, decodeCapabilityId, codec, profile, level, tier, chroma, transport,
                    mediaBinding, raw);
        }

        public int height() {
            return height;
        }

        public int initialBitrate() {
            return initialBitrate;
        }

        public String level() {
            return level;
        }

        public int maximumBitrate() {
            return maximumBitrate;
        }

        public int maximumKeyFrameIntervalMs() {
            return maximumKeyFrameIntervalMs;
        }

        public JSONObject mediaBinding() {
            return mediaBinding;
        }

        public int minimumBitrate() {
            return minimumBitrate;
        }

        public int minimumDecodedFrames() {
            return minimumDecodedFrames;
        }

        public String negotiationId() {
            return negotiationId;
        }

        public String profile() {
            return profile;
        }

        public JSONObject raw() {
            return raw;
        }

        public long streamEpoch() {
            return streamEpoch;
        }

        public String tier() {
            return tier;
        }

        @Override
        public final String toString() {
            return "Offer[negotiationId=" + negotiationId
                    + ", streamEpoch=" + streamEpoch
                    + ", encodeCapabilitiesRevision=" + encodeCapabilitiesRevision
                    + ", encodeCapabilityId=" + encodeCapabilityId
                    + ", encodeModeIndex=" + encodeModeIndex
                    + ", decodeCapabilityId=" + decodeCapabilityId
                    + ", decodeModeIndex=" + decodeModeIndex
                    + ", codec=" + codec
                    + ", profile=" + profile
                    + ", level=" + level
                    + ", tier=" + tier
                    + ", chroma=" + chroma
                    + ", bitDepth=" + bitDepth
                    + ", transport=" + transport
                    + ", width=" + width
                    + ", height=" + height
                    + ", fps=" + fps
                    + ", initialBitrate=" + initialBitrate
                    + ", minimumBitrate=" + minimumBitrate
                    + ", maximumBitrate=" + maximumBitrate
                    + ", maximumKeyFrameIntervalMs=" + maximumKeyFrameIntervalMs
                    + ", minimumDecodedFrames=" + minimumDecodedFrames
                    + ", decodeTimeoutMs=" + decodeTimeoutMs
                    + ", mediaBinding=" + mediaBinding
                    + ", raw=" + raw + "]";
        }

        public String transport() {
            return transport;
        }

        public int width() {
            return width;
        }

        /**
         * Every reply built from this Offer starts here, so each carries the type, the version,
         * the negotiation id and the stream epoch.
         */
        JSONObject identity(String type) throws JSONException {
            return base(type)
                    .put("negotiationId", negotiationId)
                    .put("streamEpoch", streamEpoch);
        }

        /**
         * The acceptance names only the decode side and a hardware-only decoder policy; its
         * revision is the same value validateOffer required in the offer.
         */
        JSONObject accept() throws JSONException {
            return identity("VideoAccept")
                    .put("decodeCapabilitiesRevision", CAPABILITIES_REVISION)
                    .put("decodeCapabilityId", decodeCapabilityId)
                    .put("decoderBackendPolicy", "hardware");
        }

        /**
         * Repeats the agreed transport name alongside the identity fields.
         */
        JSONObject probeReady() throws JSONException {
            return identity("VideoProbeReady").put("transport", transport);
        }

        /**
         * detail is included only when it is non-blank.
         */
        JSONObject reject(String reason, String detail) throws JSONException {
            JSONObject value = identity("VideoReject").put("reason", reason);
            if (detail != null && !detail.isBlank()) {
                value.put("detail", detail);
            }
            return value;
        }

        /**
         * A candidate that is not 4:2:0 adds fallbackChroma 420 to the abort; a 4:2:0 candidate
         * leaves it out. As with reject, detail is sent only when it is non-blank.
         */
        JSONObject abort(String reason, String detail) throws JSONException {
            JSONObject value = identity("VideoAbort").put("reason", reason);
            if (detail != null && !detail.isBlank()) {
                value.put("detail", detail);
            }
            if (!"420".equals(chroma)) {
                value.put("fallbackChroma", "420");
            }
            return value;
        }
    }

    /**
     * Counts and elapsed time from the local decode probe of an offered stream, plus the backend
     * that decoded it. validateCommit requires the commit to repeat decoderBackend, and ready
     * reports the rest.
     */
    static final class ProbeResult {
        private final int decodedFrames;
        private final int decodedKeyFrames;
        private final int decodedInterFrames;
        private final long elapsedMs;
        private final String decoderBackend;

        ProbeResult(
                int decodedFrames,
                int decodedKeyFrames,
                int decodedInterFrames,
                long elapsedMs,
                String decoderBackend) {
            this.decodedFrames = decodedFrames;
            this.decodedKeyFrames = decodedKeyFrames;
            this.decodedInterFrames = decodedInterFrames;
            this.elapsedMs = elapsedMs;
            this.decoderBackend = decoderBackend;
        }

        public int decodedFrames() {
            return decodedFrames;
        }

        public int decodedInterFrames() {
            return decodedInterFrames;
        }

        public int decodedKeyFrames() {
            return decodedKeyFrames;
        }

        public String decoderBackend() {
            return decoderBackend;
        }

        public long elapsedMs() {
            return elapsedMs;
        }

        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof ProbeResult other)) {
                return false;
            }
            return decodedFrames == other.decodedFrames
                    && decodedKeyFrames == other.decodedKeyFrames
                    && decodedInterFrames == other.decodedInterFrames
                    && elapsedMs == other.elapsedMs
                    && Objects.equals(decoderBackend, other.decoderBackend);
        }

        @Override
        public final int hashCode() {
            return Objects.hash(decodedFrames, decodedKeyFrames, decodedInterFrames, elapsedMs,
                    decoderBackend);
        }

        @Override
        public final String toString() {
            return "ProbeResult[decodedFrames=" + decodedFrames
                    + ", decodedKeyFrames=" + decodedKeyFrames
                    + ", decodedInterFrames=" + decodedInterFrames
                    + ", elapsedMs=" + elapsedMs
                    + ", decoderBackend=" + decoderBackend + "]";
        }

        /**
         * The observed format repeats the offer's codec fields and size with a BT.709
         * limited-range color description built here; none of these values are read back from the
         * decoder.
         */
        JSONObject ready(Offer offer) throws JSONException {
            JSONObject format = new JSONObject()
                    .put("codec", offer.codec)
                    .put("profile", offer.profile)
                    .put("level", offer.level)
                    .put("tier", offer.tier)
                    .put("chroma", offer.chroma)
                    .put("bitDepth", offer.bitDepth)
                    .put("color", bt709())
                    .put("width", offer.width)
                    .put("height", offer.height);
            return offer.identity("VideoReady")
                    .put("decoderBackend", decoderBackend)
                    .put("observedFormat", format)
                    .put("probeResult", new JSONObject()
                            .put("decodedFrames", decodedFrames)
                            .put("decodedKeyFrames", decodedKeyFrames)
                            .put("decodedInterFrames", decodedInterFrames)
                            .put("elapsedMs", elapsedMs));
        }
    }

    /**
     * A profile tried during the capability scan: the platform profile id, the name, chroma and
     * bit depth used in signatures, IDs and messages, and optional base64 sample configuration and
     * frame strings used by the decode probe.
     */
    private static final class ProfileSpec {
        private final int profileId;
        private final String name;
        private final String chroma;
        private final int bitDepth;
        private final String configurationBase64;
        private final String frameBase64;

        private ProfileSpec(
                int profileId,
                String name,
                String chroma,
                int bitDepth,
                String configurationBase64,
                String frameBase64) {
            this.profileId = profileId;
            this.name = name;
            this.chroma = chroma;
            this.bitDepth = bitDepth;
            this.configurationBase64 = configurationBase64;
            this.frameBase64 = frameBase64;
        }

        public int bitDepth() {
            return bitDepth;
        }

        public String chroma() {
            return chroma;
        }

        public String configurationBase64() {
            return configurationBase64;
        }

        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof ProfileSpec other)) {
                return false;
            }
            return profileId == other.profileId
                    && bitDepth == other.bitDepth
                    && Objects.equals(name, other.name)
                    && Objects.equals(chroma, other.chroma)
                    && Objects.equals(configurationBase64, other.configurationBase64)
                    && Objects.equals(frameBase64, other.frameBase64);
        }

        public String frameBase64() {
            return frameBase64;
        }

        @Override
        public final int hashCode() {
            return Objects.hash(profileId, bitDepth, name, chroma, configurationBase64,
                    frameBase64);
        }

        public String name() {
            return name;
        }

        public int profileId() {
            return profileId;
        }

        @Override
        public final String toString() {
            return "ProfileSpec[profileId=" + profileId
                    + ", name=" + name
                    + ", chroma=" + chroma
                    + ", bitDepth=" + bitDepth
                    + ", configurationBase64=" + configurationBase64
                    + ", frameBase64=" + frameBase64 + "]";
        }

        /**
         * A profile is probed only when both sample strings are present; with either one missing
         * it relies on the level and format checks alone.
         */
        boolean requiresDecodeProbe() {
            return configurationBase64 != null && frameBase64 != null;
        }
    }

}
