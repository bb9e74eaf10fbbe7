/*
 * Checks how ColorFormatSelector turns the device's codec list, filled through
 * ShadowMediaCodecList, into an encoder type. An empty list gives 0, a planar-only AVC encoder
 * gives 8, and planar plus semi-planar gives 9. Decoders, codecs of other types and every AVC
 * encoder after the first do not change the result. addCodec is also used by
 * ChangeOrientationServiceTest and ServiceHost to give the service an encoder.
 */
package com.pridedex.someservice;

import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
import static org.junit.Assert.assertEquals;

import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class ColorFormatSelectorTest {

    /**
     * Keeps codec names distinct across every addCodec call in the JVM.
     */
    private static int codecs;

    /** Gives the device a codec of this type with these input colour formats. */
    static void addCodec(String type, boolean encoder, int... colorFormats) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("codec" + codecs++)
                .setIsEncoder(encoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(type, 1280, 720))
                        .setIsEncoder(encoder).setColorFormats(colorFormats).build())
                .build());
    }

    @Test
    public void mapsTheEncodersFormatsToEncoderType() {
        // No codec has been registered yet, which gives 0.
        assertEquals(0, new ColorFormatSelector().getEncoderType());

        // reset clears the codec added in the previous step, so that only the new one is listed.
        ShadowMediaCodecList.reset();
        addCodec(MediaFormat.MIMETYPE_VIDEO_AVC, true, COLOR_FormatYUV420Planar);
        assertEquals(8, new ColorFormatSelector().getEncoderType());

        ShadowMediaCodecList.reset();
        addCodec(MediaFormat.MIMETYPE_VIDEO_AVC, true, COLOR_FormatYUV420Planar, COLOR_FormatYUV420SemiPlanar);
        assertEquals(9, new ColorFormatSelector().getEncoderType());
    }

    @Test
    public void onlyTheFirstAvcEncoderCounts() {
        addCodec(MediaFormat.MIMETYPE_VIDEO_AVC, false, COLOR_FormatYUV420SemiPlanar);
        addCodec(MediaFormat.MIMETYPE_VIDEO_VP8, true, COLOR_FormatYUV420SemiPlanar);
        addCodec(MediaFormat.MIMETYPE_VIDEO_AVC, true, COLOR_FormatYUV420Planar);
        addCodec(MediaFormat.MIMETYPE_VIDEO_AVC, true, COLOR_FormatYUV420SemiPlanar, COLOR_FormatYUV420Planar);
        // Trace: the AVC decoder and the VP8 encoder are passed over, and the first AVC encoder
        // lists only planar, which gives 8. The fourth codec, which also lists semi-planar, does
        // not raise the result to 9.
        assertEquals(8, new ColorFormatSelector().getEncoderType());
    }
}
