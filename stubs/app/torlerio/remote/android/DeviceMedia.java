package app.torlerio.remote.android;

import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the device's hardware video decoder and display surface, which Robolectric lacks.
 * registerDecoder lists a hardware-accelerated AVC decoder through Robolectric's own
 * ShadowMediaCodecList and ShadowMediaCodec; the codec passes each access unit through as its
 * output. handSurface gives RemoteDesktopView's surface holder callbacks a real Surface, the way
 * the window system does when the view is shown.
 */
final class DeviceMedia {
    static final String DECODER = "c2.standin.avc.decoder";

    private DeviceMedia() {
    }

    /**
     * Clears MediaCodecList's cached codec list first, in case a thread of an earlier test filled
     * it after Robolectric's reset.
     */
    static void registerDecoder() {
        ShadowMediaCodecList.reset();
        ShadowMediaCodec.CodecConfig.Codec passThrough = (input, output) -> output.put(input);
        addDecoder(DECODER, passThrough, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline,
                MediaCodecInfo.CodecProfileLevel.AVCProfileMain, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(
                1 << 20, 1 << 20, passThrough));
    }

    /**
     * Lists a hardware-accelerated AVC decoder with the profiles, each up to level 5.1, whose codec
     * turns each access unit into its output.
     */
    static void addDecoder(String name, ShadowMediaCodec.CodecConfig.Codec codec, int... profiles) {
        MediaCodecInfo.CodecProfileLevel[] levels = new MediaCodecInfo.CodecProfileLevel[profiles.length];
        for (int i = 0; i < profiles.length; i++) levels[i] = level(profiles[i]);
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 3840, 2160);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setIsEncoder(false)
                .setIsVendor(true)
                .setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(false)
                        .setProfileLevels(levels)
                        .setColorFormats(new int[] {
                            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, codec));
    }

    /**
     * Calls surfaceCreated on every callback of the view's SurfaceView with a Surface backed by a
     * SurfaceTexture.
     */
    static void handSurface(RemoteDesktopView view) {
        SurfaceView surfaceView = (SurfaceView) view.getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder fake =
                ((ShadowSurfaceView) Shadow.extract(surfaceView)).getFakeSurfaceHolder();
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        for (SurfaceHolder.Callback callback : fake.getCallbacks()) callback.surfaceCreated(holder);
    }

    private static MediaCodecInfo.CodecProfileLevel level(int profile) {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = profile;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        return level;
    }
}
