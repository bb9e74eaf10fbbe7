package com.pridedex.someservice;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import java.util.Arrays;

public class ColorFormatDetector
{
	private int colorFormat = 0;

	public ColorFormatDetector()
	{
		detectColorFormat();
	}

	public void detectColorFormat()
	{
		Logger.log("getSupportColorFormat");
		if (Build.VERSION.SDK_INT >= 16)
		{
			int i = MediaCodecList.getCodecCount();
			MediaCodecInfo localObject = null;
			for (int j = 0; (j < i) && (localObject == null); j++)
			{
				MediaCodecInfo candidate = MediaCodecList.getCodecInfoAt(j);
				if (candidate.isEncoder())
				{
					String[] arrayOfString = candidate.getSupportedTypes();
					int m = 0;
					for (int n = 0; (n < arrayOfString.length) && (m == 0); n++)
						if (arrayOfString[n].equals("video/avc"))
							m = 1;
					if (m != 0)
					{
						Logger.log("getSupportColorFormat" + candidate);
						localObject = candidate;
					}
				}
			}
			if (localObject != null)
			{
				MediaCodecInfo.CodecCapabilities localCodecCapabilities = localObject.getCapabilitiesForType("video/avc");
				Arrays.sort(localCodecCapabilities.colorFormats);
				for (int i1 = 0; i1 < localCodecCapabilities.colorFormats.length; i1++)
					if (localCodecCapabilities.colorFormats[i1] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
					{
						this.colorFormat = localCodecCapabilities.colorFormats[i1];
						break;
					}
				// Fall back to the first planar or semi-planar format the encoder reports
				if (this.colorFormat == 0)
				{
					for (int k = 0; k < localCodecCapabilities.colorFormats.length; k++)
					{
						int format = localCodecCapabilities.colorFormats[k];
						int supported;
						switch (format)
						{
						case 19:
							Logger.log("ChangeOrientation", "Supported color COLOR_FormatYUV420Planar");
							supported = 1;
							break;
						case 21:
							Logger.log("ChangeOrientation", "Supported color COLOR_FormatYUV420SemiPlanar");
							supported = 1;
							break;
						default:
							Logger.log("ChangeOrientation", "Skipping unsupported color format " + Integer.toHexString(format));
							supported = 0;
							break;
						}
						if (supported != 0)
						{
							this.colorFormat = format;
							break;
						}
					}
				}
				Logger.log("Using color format " + this.colorFormat);
			}
		}
	}

	public int getCodecType()
	{
		switch (this.colorFormat)
		{
		default:
			return 0;
		case 19:
			return 8;
		case 21:
		}
		return 9;
	}
}
