/*
 * Picks the input color format of the first AVC video encoder found and maps it to the encoder
 * type that ChangeOrientationService reports to its server. The constructor runs the search, so
 * getEncoderType can be called right after construction. With no AVC encoder, or below API 16, the
 * format stays 0 and the type is 0. Semi-planar YUV420 wins when offered; otherwise the lowest
 * supported planar format is used.
 */
package com.pridedex.someservice;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import java.util.Arrays;

public class ColorFormatSelector {

    /**
     * 0 means no format was chosen; neither accepted constant has that value.
     */
    private int colorFormat = 0;

    public ColorFormatSelector(){
        selectColorFormat();
    }

    public void selectColorFormat(){
        DebugLog.log("getSupportColorFormat");
        MediaCodecInfo videoCodecInfo = null;
        // The static MediaCodecList queries need API 16, so older devices skip the search
        // entirely.
        if(Build.VERSION.SDK_INT >= 16) {
            int numCodecs = MediaCodecList.getCodecCount();
            // The loop stops at the first encoder listing video/avc, so later encoders are never
            // examined.
            for (int i = 0; i < numCodecs && videoCodecInfo == null; i++)
            {
                MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                if (!info.isEncoder())
                {
                    continue;
                }
                boolean isVideo = false;
                String[] types = info.getSupportedTypes();
                for (int j = 0; j < types.length && !isVideo; j++)
                {
                    if (types[j].equals("video/avc"))
                    {
                        isVideo = true;
                    }
                }
                if (!isVideo)
                {
                    continue;
                }
                DebugLog.log("getSupportColorFormat" + info);
                videoCodecInfo = info;
            }
        }
        if(videoCodecInfo!=null) {
            MediaCodecInfo.CodecCapabilities capabilities = videoCodecInfo.getCapabilitiesForType("video/avc");
            // The sort happens in place on the capabilities array and makes the fallback loop take
            // the lowest matching value.
            Arrays.sort(capabilities.colorFormats);
            // Prefer semi-planar; otherwise take the first supported YUV420 format
            for (int j = 0; j < capabilities.colorFormats.length ; j++) {

                if (capabilities.colorFormats[j] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar){
                    colorFormat = capabilities.colorFormats[j];
                    break;
                }
            }
            // This runs only when semi-planar was absent, so it can only pick planar or leave 0. A
            // codec offering planar plus other formats ends with planar and encoder type 8.
            if(colorFormat ==0 ) {
                for (int j = 0; j < capabilities.colorFormats.length ; j++) {
                    boolean supported = false;
                    int format = capabilities.colorFormats[j];
                    switch (format) {
                        case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                            supported = true;
                            DebugLog.log("ChangeOrientation", "Supported color " + "COLOR_FormatYUV420Planar");
                            break;
                        case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                            supported = true;
                            DebugLog.log("ChangeOrientation", "Supported color " + "COLOR_FormatYUV420SemiPlanar");
                            break;
                        default:
                            DebugLog.log("ChangeOrientation", "Skipping unsupported color format " + Integer.toHexString(format));
                            break;
                    }
                    if (supported) {
                        colorFormat = format;
                        break;
                    }
                }
            }
            DebugLog.log("Using color format " + this.colorFormat);
        }
    }

    /**
     * Planar maps to 8 and semi-planar to 9. Anything else, including no choice, maps to 0.
     */
    public int getEncoderType(){
        int encoderType =0;
        switch (this.colorFormat){
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                encoderType = 8;
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                encoderType = 9;
                break;
            default:
                break;
        }
        return encoderType;
    }
}
