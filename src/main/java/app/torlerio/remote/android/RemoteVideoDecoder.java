/*
 * Decodes a remote H.264 or H.265 stream with Android MediaCodec onto a Surface, and reports
 * frame, size and error events to a Listener. A codec exists only while both a Surface and a
 * configuration blob are present; setSurface, configure and setPreferredDecoder decide when it is
 * torn down and rebuilt. decode queues one Annex B packet per call and then drains output, so
 * decoded frames are reported from inside decode or drainPendingOutput. Profile, level, tier,
 * chroma and bit depth are parsed from the configuration's parameter-set NAL, while width and
 * height come from the codec's output format. All public state changes run under this object's
 * monitor.
 */
package app.torlerio.remote.android;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * H.264/H.265 decoder that renders remote video frames to a Surface through MediaCodec.
 */
final class RemoteVideoDecoder {
    /**
     * Every callback is made from inside a synchronized method of the decoder, so it runs on the
     * caller's thread while this decoder's monitor is held.
     */
    interface Listener {
        void onVideoSizeChanged(int width, int height);
        void onFrameDecoded(boolean keyFrame, long presentationTimeUs, boolean rendered);
        void onDecoderError(String message);
    }

    private final Listener listener;
    private Surface surface;
    /**
     * Null whenever no Surface or configuration is set, after stop, after setPreferredDecoder, or
     * after a codec failure; decode does nothing while it is null.
     */
    private MediaCodec codec;
    private String codecName = "h264";
    private byte[] configuration;
    private boolean renderingEnabled = true;
    private String decoderBackend = "unknown";
    private String observedProfile = "";
    private String observedLevel = "";
    private String observedTier = "";
    private String observedChroma = "";
    private int observedBitDepth;
    private int observedWidth;
    private int observedHeight;
    private String preferredDecoderName;
    /**
     * Maps each queued presentation time in microseconds to the packet's key-frame flag, so output
     * frames can be matched back to their input; a repeated time overwrites the earlier entry.
     */
    private final Map<Long, Boolean> queuedFrames = new HashMap<>();

    RemoteVideoDecoder(Listener listener) { this.listener = listener; }

    /**
     * The codec is configured against one Surface, so any change releases it; it is rebuilt only
     * when the new Surface is non-null and a configuration is already known, otherwise decoding
     * stays off.
     */
    synchronized void setSurface(Surface surface) {
        if (this.surface == surface) return;
        releaseCodec();
        this.surface = surface;
        if (surface != null && configuration != null) rebuildCodec();
    }

    /**
     * codecName must not be null, because equals is called on it; an empty or null blob only
     * reports an error and leaves the previous state untouched.
     */
    synchronized void configure(byte[] configuration, String codecName) {
        if (configuration == null || configuration.length == 0) {
            listener.onDecoderError("The remote device sent an empty video configuration.");
            return;
        }
        // Computed before the fields are overwritten, so it compares against the previous codec
        // name and blob.
        boolean changed = !codecName.equals(this.codecName) || !Arrays.equals(this.configuration, configuration);
        this.codecName = codecName;
        // Stored as a copy, so later changes to the caller's array do not affect a rebuild.
        this.configuration = configuration.clone();
        ObservedFormat format = parseObservedFormat(configuration, codecName);
        observedProfile = format.profile();
        observedLevel = format.level();
        observedTier = format.tier();
        observedChroma = format.chroma();
        observedBitDepth = format.bitDepth();
        // Resending an identical configuration keeps the running codec, while a missing codec is
        // rebuilt even when nothing changed.
        if (changed || codec == null) {
            rebuildCodec();
        }
    }

    /**
     * Waits up to 10 ms for an input buffer; if none frees up, the output is drained so the codec
     * can release buffers, and this packet is dropped rather than retried.
     */
    synchronized void decode(RemoteProtocol.VideoPacket packet) {
        MediaCodec current = codec;
        if (current == null) return;
        try {
            int index = current.dequeueInputBuffer(10_000L);
            if (index < 0) {
                drainOutput(10_000L);
                return;
            }
            ByteBuffer input = current.getInputBuffer(index);
            // An oversized packet still returns its buffer by queueing zero bytes; otherwise that
            // input index would stay held and never be reused.
            if (input == null || input.capacity() < packet.annexB().length) {
                current.queueInputBuffer(index, 0, 0, packet.presentationTimeNs() / 1_000L, 0);
                listener.onDecoderError("The video frame exceeds the Android decoder buffer.");
                return;
            }
            input.clear();
            input.put(packet.annexB());
            int flags = packet.keyFrame() ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            current.queueInputBuffer(index, 0, packet.annexB().length, packet.presentationTimeNs() / 1_000L, flags);
            // Key is the same microsecond time given to queueInputBuffer, e.g. 33366666 ns becomes
            // 33366 µs, which drainOutput looks up from BufferInfo.
            queuedFrames.put(packet.presentationTimeNs() / 1_000L, packet.keyFrame());
            drainOutput(10_000L);
        } catch (IllegalStateException exception) {
            listener.onDecoderError("The Android video decoder stopped: " + exception.getLocalizedMessage());
            releaseCodec();
        }
    }

    /**
     * Clearing the configuration stops setSurface from rebuilding until configure is called again.
     */
    synchronized void stop() {
        releaseCodec();
        configuration = null;
        observedProfile = "";
        observedLevel = "";
        observedTier = "";
        observedChroma = "";
        observedBitDepth = 0;
        preferredDecoderName = null;
    }

    /**
     * Releases but does not rebuild: the next configure or setSurface with a different surface
     * creates the codec with this name, or by type when the name is null.
     */
    synchronized void setPreferredDecoder(String decoderName) {
        if (Objects.equals(preferredDecoderName, decoderName)) return;
        releaseCodec();
        preferredDecoderName = decoderName;
    }

    /**
     * Disabled frames are still decoded and released, just not drawn, and are reported with
     * rendered set to false.
     */
    synchronized void setRenderingEnabled(boolean enabled) { renderingEnabled = enabled; }

    synchronized String decoderBackend() { return decoderBackend; }

    synchronized FormatSnapshot formatSnapshot() {
        return new FormatSnapshot(codecName, observedProfile, observedLevel, observedTier,
                observedChroma, observedBitDepth, decoderBackend, observedWidth, observedHeight);
    }

    /**
     * Arguments must be non-null; width and height are 0 after any release until the next output
     * format change, so a match fails in that window.
     */
    synchronized boolean matchesObservedFormat(String profile, String level, String tier, String chroma,
                                               int bitDepth, int width, int height) {
        return profile.equals(observedProfile) && level.equals(observedLevel) && tier.equals(observedTier)
                && chroma.equals(observedChroma) && bitDepth == observedBitDepth
                && width == observedWidth && height == observedHeight;
    }

    /**
     * Parses the given blob on its own and reads or changes no instance state.
     */
    static boolean configurationMatches(byte[] configuration, String codecName, String profile,
                                        String level, String tier, String chroma, int bitDepth) {
        ObservedFormat observed = parseObservedFormat(configuration, codecName);
        return profile.equals(observed.profile()) && level.equals(observed.level())
                && tier.equals(observed.tier()) && chroma.equals(observed.chroma())
                && bitDepth == observed.bitDepth();
    }

    /**
     * Every path starts by releasing the old codec, so at most one instance is alive; on failure
     * codec stays null and the error goes to the listener.
     */
    private void rebuildCodec() {
        releaseCodec();
        if (surface == null || configuration == null) return;
        String mimeType = "h265".equals(codecName) ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
        try {
            // The 1920x1080 size is only the initial format; the real displayed size comes from
            // the output format handled in drainOutput.
            MediaFormat format = MediaFormat.createVideoFormat(mimeType, 1920, 1080);
            applyCodecConfiguration(format, mimeType, configuration);
            // Priority 0 asks MediaCodec for realtime operation; the low-latency key exists only
            // from Android R on, so it is set conditionally.
            format.setInteger(MediaFormat.KEY_PRIORITY, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
            }
            codec = preferredDecoderName == null
                    ? MediaCodec.createDecoderByType(mimeType)
                    : MediaCodec.createByCodecName(preferredDecoderName);
            // Hardware is checked first, so a codec reporting both flags counts as hardware;
            // neither flag gives "unknown".
            decoderBackend = codec.getCodecInfo().isHardwareAccelerated()
                    ? "hardware"
                    : codec.getCodecInfo().isSoftwareOnly() ? "software" : "unknown";
            codec.configure(format, surface, null, 0);
            codec.start();
        } catch (IOException | IllegalArgumentException | IllegalStateException exception) {
            releaseCodec();
            listener.onDecoderError("Unable to create the "
                    + codecName.toUpperCase(Locale.ROOT) + " decoder: " + exception.getLocalizedMessage());
        }
    }

    /**
     * A zero timeout collects only output that is already ready, without blocking.
     */
    synchronized void drainPendingOutput() { drainOutput(0L); }

    private void drainOutput(long timeoutUs) {
        if (codec == null) return;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean firstOutput = true;
        while (true) {
            // Only the first dequeue waits for the timeout; later ones poll so the loop ends as
            // soon as nothing more is ready.
            int index = codec.dequeueOutputBuffer(info, firstOutput ? timeoutUs : 0L);
            firstOutput = false;
            if (index >= 0) {
                // Removing the entry keeps the map from growing; a frame with no recorded input
                // time falls back to the codec's own key-frame flag.
                Boolean queuedKeyFrame = queuedFrames.remove(info.presentationTimeUs);
                boolean keyFrame = queuedKeyFrame != null
                        ? queuedKeyFrame
                        : (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                boolean rendered = renderingEnabled;
                codec.releaseOutputBuffer(index, rendered);
                listener.onFrameDecoded(keyFrame, info.presentationTimeUs, rendered);
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = codec.getOutputFormat();
                // Crop bounds are inclusive, so crop-left 0 and crop-right 1919 give width 1920;
                // without crop keys the plain width and height are used.
                int width = format.containsKey("crop-right")
                        ? format.getInteger("crop-right") - format.getInteger("crop-left") + 1
                        : format.getInteger(MediaFormat.KEY_WIDTH);
                int height = format.containsKey("crop-bottom")
                        ? format.getInteger("crop-bottom") - format.getInteger("crop-top") + 1
                        : format.getInteger(MediaFormat.KEY_HEIGHT);
                observedWidth = width;
                observedHeight = height;
                listener.onVideoSizeChanged(width, height);
            } else break;
        }
    }

    /**
     * stop can throw when the codec is already in an error state; that is ignored so release still
     * runs.
     */
    private void releaseCodec() {
        if (codec == null) return;
        try { codec.stop(); } catch (IllegalStateException ignored) { }
        codec.release();
        codec = null;
        decoderBackend = "unknown";
        // Pending timestamps and the size belong to the released codec session and would not match
        // a new one.
        queuedFrames.clear();
        observedWidth = 0;
        observedHeight = 0;
    }

    /**
     * HEVC counts only with a hardware-accelerated decoder, AVC with any decoder; h265 comes first
     * when both are present.
     */
    static List<String> supportedCodecs() {
        List<String> result = new ArrayList<>();
        if (hasDecoder(MediaFormat.MIMETYPE_VIDEO_HEVC, true)) result.add("h265");
        if (hasDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, false)) result.add("h264");
        return result;
    }

    private static boolean hasDecoder(String mimeType, boolean requireHardware) {
        for (MediaCodecInfo codec : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            // Encoders are skipped, and when hardware is required so are decoders not marked
            // hardware-accelerated.
            if (codec.isEncoder() || requireHardware && !codec.isHardwareAccelerated()) continue;
            for (String supported : codec.getSupportedTypes()) if (mimeType.equalsIgnoreCase(supported)) return true;
        }
        return false;
    }

    static void applyCodecConfiguration(MediaFormat format, String mimeType, byte[] configuration) {
        // MediaCodec H.264 configuration is a pair of individual NAL-unit buffers (SPS, PPS).
        if (!MediaFormat.MIMETYPE_VIDEO_AVC.equals(mimeType)) {
            format.setByteBuffer("csd-0", ByteBuffer.wrap(configuration));
            return;
        }

        byte[] sps = null;
        byte[] pps = null;
        // If several SPS or PPS units appear, the last one of each type wins; each is stored with
        // a four-byte start code.
        for (byte[] nal : splitAnnexB(configuration)) {
            if (nal.length == 0) continue;
            int type = nal[0] & 0x1f;
            if (type == 7) sps = withStartCode(nal);
            else if (type == 8) pps = withStartCode(nal);
        }
        // The exception is caught by rebuildCodec and reported as a decoder creation error.
        if (sps == null || pps == null) {
            throw new IllegalArgumentException("The H.264 configuration is missing SPS/PPS.");
        }
        format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
    }

    private record ObservedFormat(String profile, String level, String tier, String chroma, int bitDepth) {
        /**
         * Returned whenever parsing fails or no matching parameter set is found, so matches
         * against it expect empty strings and depth 0.
         */
        static final ObservedFormat UNKNOWN = new ObservedFormat("", "", "", "", 0);
    }

    /** Snapshot of the observed stream format and the decoder in use. */
    record FormatSnapshot(String codec, String profile, String level, String tier,
                          String chroma, int bitDepth, String backend, int width, int height) {
    }

    /**
     * Only the first NAL of the right kind is parsed, and the method returns from inside the loop;
     * any read past the end returns UNKNOWN rather than throwing.
     */
    private static ObservedFormat parseObservedFormat(byte[] configuration, String codecName) {
        for (byte[] nal : splitAnnexB(configuration)) {
            if ("h264".equals(codecName) && nal.length >= 4
                    && (nal[0] & 0x1f) == 7) {
                // The one-byte H.264 NAL header is dropped, leaving profile_idc at byte 0,
                // constraint flags at byte 1 and level at byte 2.
                byte[] rbsp = removeEmulationPrevention(nal, 1);
                if (rbsp.length < 4) return ObservedFormat.UNKNOWN;
                int profileIdc = rbsp[0] & 0xff;
                String profile = switch (profileIdc) {
                    case 66 -> "baseline";
                    case 77 -> "main";
                    case 100 -> "high";
                    case 110 -> "high10";
                    case 122 -> "high422";
                    case 244 -> "high444";
                    default -> "";
                };
                int bitDepth = 8;
                String chroma = "420";
                if (hasChromaExtension(profileIdc)) {
                    // Reading starts at byte 3, after the level; the first Exp-Golomb value is
                    // read only to step past it before the chroma format.
                    BitReader reader = new BitReader(rbsp, 3);
                    if (reader.readUnsignedExpGolomb() < 0) return ObservedFormat.UNKNOWN;
                    int chromaFormat = reader.readUnsignedExpGolomb();
                    if (chromaFormat < 0 || chromaFormat > 3) return ObservedFormat.UNKNOWN;
                    if (chromaFormat == 3 && reader.readBit() < 0) return ObservedFormat.UNKNOWN;
                    int lumaDepthOffset = reader.readUnsignedExpGolomb();
                    if (lumaDepthOffset < 0 || lumaDepthOffset > 8) return ObservedFormat.UNKNOWN;
                    // Luma depth offset 2 gives 10 bits; offsets above 8 are rejected.
                    bitDepth = 8 + lumaDepthOffset;
                    chroma = chromaName(chromaFormat);
                }
                // A level byte of 31 becomes "3.1"; H.264 has no tier here, so it is always
                // "main".
                return new ObservedFormat(profile, decimalLevel(rbsp[2] & 0xff),
                        "main", chroma, bitDepth);
            }
            // H.265 uses a two-byte header whose six-bit type field must be 33; the length guard
            // keeps the fixed-offset reads in range.
            if ("h265".equals(codecName) && nal.length >= 15
                    && ((nal[0] >> 1) & 0x3f) == 33) {
                byte[] rbsp = removeEmulationPrevention(nal, 2);
                // 13 bytes cover byte 12, the level byte read directly below.
                if (rbsp.length < 13) return ObservedFormat.UNKNOWN;
                BitReader reader = new BitReader(rbsp, 0);
                if (reader.readBits(4) < 0) return ObservedFormat.UNKNOWN;
                int maxSubLayers = reader.readBits(3);
                if (maxSubLayers < 0 || reader.readBit() < 0) return ObservedFormat.UNKNOWN;

                int profileSpace = reader.readBits(2);
                int tierFlag = reader.readBit();
                // Byte 1 holds profile space (2 bits), tier (1 bit) and a 5-bit profile id, so the
                // low five bits are taken directly.
                int profileIdc = rbsp[1] & 0x1f;
                // 93 bits are the profile id (5), 32 compatibility flags, 48 constraint bits and
                // the level byte (8), leaving the reader just after byte 12.
                if (profileSpace < 0 || tierFlag < 0 || reader.skipBits(93) < 0) {
                    return ObservedFormat.UNKNOWN;
                }
                boolean[] subLayerProfileFlags = new boolean[maxSubLayers];
                boolean[] subLayerLevelFlags = new boolean[maxSubLayers];
                for (int i = 0; i < maxSubLayers; i++) {
                    int profile = reader.readBit();
                    int level = reader.readBit();
                    if (profile < 0 || level < 0) return ObservedFormat.UNKNOWN;
                    subLayerProfileFlags[i] = profile != 0;
                    subLayerLevelFlags[i] = level != 0;
                }
                // Pads the sub-layer flag pairs to eight entries; with maxSubLayers 3 that skips
                // (8 - 3) * 2 = 10 bits.
                if (maxSubLayers > 0 && reader.skipBits((8 - maxSubLayers) * 2) < 0) {
                    return ObservedFormat.UNKNOWN;
                }
                for (int i = 0; i < maxSubLayers; i++) {
                    if (subLayerProfileFlags[i] && reader.skipBits(88) < 0) {
                        return ObservedFormat.UNKNOWN;
                    }
                    if (subLayerLevelFlags[i] && reader.skipBits(8) < 0) {
                        return ObservedFormat.UNKNOWN;
                    }
                }
                // The first Exp-Golomb value is read only to step past it; the two read after the
                // chroma format are also passed over.
                if (reader.readUnsignedExpGolomb() < 0) return ObservedFormat.UNKNOWN;
                int chromaFormat = reader.readUnsignedExpGolomb();
                if (chromaFormat < 0 || chromaFormat > 3) return ObservedFormat.UNKNOWN;
                if (chromaFormat == 3 && reader.readBit() < 0) return ObservedFormat.UNKNOWN;
                if (reader.readUnsignedExpGolomb() < 0
                        || reader.readUnsignedExpGolomb() < 0) {
                    return ObservedFormat.UNKNOWN;
                }
                // When set, four Exp-Golomb window offsets follow and are skipped before the bit
                // depth.
                int conformanceWindow = reader.readBit();
                if (conformanceWindow < 0) return ObservedFormat.UNKNOWN;
                if (conformanceWindow != 0) {
                    for (int i = 0; i < 4; i++) {
                        if (reader.readUnsignedExpGolomb() < 0) return ObservedFormat.UNKNOWN;
                    }
                }
                int lumaDepthOffset = reader.readUnsignedExpGolomb();
                if (lumaDepthOffset < 0 || lumaDepthOffset > 8) return ObservedFormat.UNKNOWN;
                int bitDepth = 8 + lumaDepthOffset;
                String chroma = chromaName(chromaFormat);
                // Profile id 4 is named by chroma alone, so a 4:2:0 stream under that id yields an
                // empty profile.
                String profile = switch (profileIdc) {
                    case 1 -> "main";
                    case 2 -> "main10";
                    case 4 -> switch (chroma) {
                        case "422" -> "main42210";
                        case "444" -> "main444";
                        default -> "";
                    };
                    default -> "";
                };
                // Level bytes come from the hevcLevel table, e.g. 93 becomes "3.1"; tier bit 0 is
                // "main" and 1 is "high".
                return new ObservedFormat(profile, hevcLevel(rbsp[12] & 0xff),
                        tierFlag == 0 ? "main" : "high", chroma, bitDepth);
            }
        }
        return ObservedFormat.UNKNOWN;
    }

    /**
     * Drops each 0x03 byte that follows two zero bytes and resets the zero count, so 00 00 03 01
     * becomes 00 00 01; header bytes are not copied.
     */
    private static byte[] removeEmulationPrevention(byte[] nal, int headerLength) {
        byte[] output = new byte[Math.max(0, nal.length - headerLength)];
        int outputOffset = 0;
        int zeros = 0;
        for (int i = headerLength; i < nal.length; i++) {
            int value = nal[i] & 0xff;
            if (zeros >= 2 && value == 3) {
                zeros = 0;
                continue;
            }
            output[outputOffset++] = nal[i];
            zeros = value == 0 ? zeros + 1 : 0;
        }
        return Arrays.copyOf(output, outputOffset);
    }

    /**
     * Profile ids for which the chroma format and bit-depth fields are read; they include ids the
     * profile switch leaves as an empty name.
     */
    private static boolean hasChromaExtension(int profileIdc) {
        return profileIdc == 100 || profileIdc == 110 || profileIdc == 122
                || profileIdc == 244 || profileIdc == 44 || profileIdc == 83
                || profileIdc == 86 || profileIdc == 118 || profileIdc == 128
                || profileIdc == 138 || profileIdc == 139 || profileIdc == 134
                || profileIdc == 135;
    }

    /**
     * The input is an unsigned byte, so only 0 gives an empty string.
     */
    private static String decimalLevel(int levelIdc) {
        if (levelIdc <= 0) return "";
        return (levelIdc / 10) + "." + (levelIdc % 10);
    }

    /**
     * Values outside this table give an empty level string.
     */
    private static String hevcLevel(int levelIdc) {
        return switch (levelIdc) {
            case 30 -> "1.0";
            case 60 -> "2.0";
            case 63 -> "2.1";
            case 90 -> "3.0";
            case 93 -> "3.1";
            case 120 -> "4.0";
            case 123 -> "4.1";
            case 150 -> "5.0";
            case 153 -> "5.1";
            case 156 -> "5.2";
            case 180 -> "6.0";
            case 183 -> "6.1";
            case 186 -> "6.2";
            default -> "";
        };
    }

    /**
     * Values outside 1 to 3, including 0, map to "400".
     */
    private static String chromaName(int chromaFormat) {
        return switch (chromaFormat) {
            case 1 -> "420";
            case 2 -> "422";
            case 3 -> "444";
            default -> "400";
        };
    }

    /**
     * Reads most-significant bit first from a byte array, starting at a whole byte.
     */
    private static final class BitReader {
        private final byte[] bytes;
        private int bitOffset;

        BitReader(byte[] bytes, int startByte) {
            this.bytes = bytes;
            this.bitOffset = Math.max(0, startByte) * 8;
        }

        int readBit() {
            return readBits(1);
        }

        int readBits(int bits) {
            // Out-of-range requests return -1 without moving the offset; the 31-bit cap keeps a
            // valid result non-negative.
            if (bits < 0 || bits > 31 || bitOffset + bits > bytes.length * 8) return -1;
            int value = 0;
            for (int i = 0; i < bits; i++) {
                int current = bytes[bitOffset >> 3] & 0xff;
                int bit = (current >> (7 - (bitOffset & 7))) & 1;
                value = (value << 1) | bit;
                bitOffset++;
            }
            return value;
        }

        int skipBits(int bits) {
            if (bits < 0 || bitOffset + bits > bytes.length * 8) return -1;
            bitOffset += bits;
            return 0;
        }

        /**
         * Counts zero bits up to the first 1, then reads that many suffix bits: 00111 gives 2
         * zeros and suffix 3, so (4 - 1) + 3 = 6, and a lone 1 gives 0.
         */
        int readUnsignedExpGolomb() {
            int leadingZeros = 0;
            while (leadingZeros < 31) {
                int bit = readBit();
                if (bit < 0) return -1;
                if (bit != 0) break;
                leadingZeros++;
            }
            // 31 leading zeros would overflow the int result, so it is treated as a failure like a
            // short read.
            if (leadingZeros == 31) return -1;
            int suffix = leadingZeros == 0 ? 0 : readBits(leadingZeros);
            return suffix < 0 ? -1 : ((1 << leadingZeros) - 1) + suffix;
        }
    }

    /**
     * Bytes before the first start code are ignored, and each NAL is the bytes from one start code
     * to the next or the end: 00 00 01 X Y 00 00 00 01 Z gives [X Y] and [Z].
     */
    static List<byte[]> splitAnnexB(byte[] value) {
        List<byte[]> nals = new ArrayList<>();
        int offset = 0;
        while (offset < value.length) {
            int codeLength = startCodeLength(value, offset);
            if (codeLength == 0) {
                offset++;
                continue;
            }
            int start = offset + codeLength;
            int next = start;
            while (next < value.length && startCodeLength(value, next) == 0) next++;
            // Adjacent start codes produce no empty entries.
            if (next > start) nals.add(Arrays.copyOfRange(value, start, next));
            offset = next;
        }
        return nals;
    }

    /**
     * The three-byte form is tried first; for 00 00 00 01 its third byte is 0, so the four-byte
     * test still matches.
     */
    private static int startCodeLength(byte[] value, int offset) {
        if (offset + 3 <= value.length && value[offset] == 0 && value[offset + 1] == 0 && value[offset + 2] == 1) {
            return 3;
        }
        if (offset + 4 <= value.length && value[offset] == 0 && value[offset + 1] == 0 && value[offset + 2] == 0 && value[offset + 3] == 1) {
            return 4;
        }
        return 0;
    }

    /**
     * The new array is zero-filled, so setting index 3 gives the prefix 00 00 00 01 ahead of the
     * copied NAL.
     */
    private static byte[] withStartCode(byte[] nal) {
        byte[] value = new byte[nal.length + 4];
        value[3] = 1;
        System.arraycopy(nal, 0, value, 4, nal.length);
        return value;
    }
}
