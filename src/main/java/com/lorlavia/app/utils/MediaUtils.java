/*
 * Static media and file helpers. They provide a two-pass bitmap decoder that downsamples by a
 * power of two and can apply EXIF rotation, lazily cached asset typefaces, and a shared Gson
 * limited to @Expose fields. They also create directories, save bitmaps and convert bytes to hex;
 * AqiUtils uses the hex conversion to decode temperature bytes. Debug and error output goes
 * through Logger with category 128.
 */
package com.lorlavia.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Random;

public class MediaUtils
{

	private final static char				HEX_DIGITS []	= new char [] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	private static final Random				RANDOM			= new Random ();
	private static volatile Typeface		almeloTypeface	= null;
	private static volatile Typeface		gidoleTypeface	= null;
	private static volatile Typeface		fallbackTypeface = null;
	private static 			com.google.gson.Gson				gson			= new com.google.gson.GsonBuilder ().excludeFieldsWithoutExposeAnnotation ().create ();
	public static final 	SimpleDateFormat	DATE_FORMAT	= new SimpleDateFormat ("yyyy-MM-dd");

	private static Uri						EXTERNAL_IMAGE_URI	= MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	private static MessageDigest			digestInstance		= null;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Decoding bitmaps
    ////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Decodes an image file, downsampling by a power of two so that it fits imageMaxSize,
	 * and optionally rotates it according to its EXIF orientation.
	 * On failure returns whatever bitmap was decoded so far, or null.
	 */
	public static Bitmap decodeSampledBitmap (String filename, final int imageMaxSize, final boolean handleOrientation)
	{
		Logger.logDebug (128, "decodeImageFile: " + filename + " imageMaxSize=" + imageMaxSize);
		FileInputStream fInputStream = null;
		Bitmap bitmap = null;
		try
		{
			final File file = new File (filename);
			final BitmapFactory.Options options = new BitmapFactory.Options ();
			// The first pass reads only the dimensions. It consumes the stream, so the stream is
			// closed and reopened for the real decode.
			options.inJustDecodeBounds = true;
			fInputStream = new FileInputStream (file);
			BitmapFactory.decodeStream (fInputStream, null, options);
			fInputStream.close ();
			
			Logger.logDebug (128, "image w=" + options.outWidth + " h=" + options.outHeight);
			int scale = 1;
			if (options.outHeight > imageMaxSize || options.outWidth > imageMaxSize)
			{
				// Computes round(log2(largest side / imageMaxSize)) and raises 2 to it. A 4000px
				// side with a max of 1024 gives log2(3.9)≈1.97, which rounds to 2, so scale 4 and
				// 1000px. Rounding can land above the limit: a 2500px side gives log2(2.44)≈1.29,
				// which rounds to 1, so scale 2 and 1250px.
				scale =	(int) Math.pow (2, (int) Math.round (Math.log (imageMaxSize / (double) Math.max (options.outHeight, options.outWidth)) / Math.log (0.5)));
			}
			Logger.logDebug (128, "inSampleSize=" + scale);
			options.inSampleSize = scale;
			options.inJustDecodeBounds = false;
			fInputStream = new FileInputStream (file);
			Logger.logDebug (128, "decode...");
			bitmap = BitmapFactory.decodeStream (fInputStream, null, options);
			Logger.logDebug (128, "decode done");
			fInputStream.close ();
			if (handleOrientation)
			{
				final ExifInterface exif = new ExifInterface (filename);
				final String orientStr = exif.getAttribute (ExifInterface.TAG_ORIENTATION);
				// A missing or non-numeric tag leaves orient at 1, which means no rotation.
				int orient = 1;
				try
				{
					orient = Integer.parseInt (orientStr);
				}
				catch (Exception ex)
				{
					// ignore
				}
				float rotation;
				// EXIF orientations 3, 6 and 8 map to 180, 90 and 270 degrees; every other value,
				// including 2, 4, 5 and 7, leaves the image unrotated.
				switch (orient)
				{
				case 3:
					rotation = 180;
					break;
				case 8:
					rotation = 270;
					break;
				case 6:
					rotation = 90;
					break;
				case 1:
				default:
					rotation = 0;
					break;
				}
				if (rotation > 0)
				{
					Matrix matrix = new Matrix ();
					matrix.postRotate (rotation);
					Bitmap temp = Bitmap.createBitmap (bitmap, 0, 0, bitmap.getWidth (), bitmap.getHeight (), matrix, true);
					// The rotated copy replaces the original, and the original's pixels are
					// released at once.
					bitmap.recycle ();
					bitmap = temp;
				}
				Logger.logDebug (128, "exifOrientation = " + orientStr);
			}
			return bitmap;
		}
		catch (Throwable e)
		{
			e.printStackTrace ();
		}
		finally
		{
			if (null != fInputStream)
				try
				{
					fInputStream.close ();
				}
				catch (Exception e)
				{
				}
		}
		return bitmap;
	}


	public static Typeface getAlmeloTypeface (Context mContext)
	{
		// The typeface is created from assets on the first call and reused afterwards; the Context
		// is read only while the cache is empty.
		if (almeloTypeface == null)
		{
			almeloTypeface = Typeface.createFromAsset (mContext.getAssets (), "fonts/FV_Almelo.ttf");

		}
		return almeloTypeface;
	}
	
	public static Typeface getGidoleTypeface (Context mContext)
	{
		if (gidoleTypeface == null)
		{
			gidoleTypeface = Typeface.createFromAsset (mContext.getAssets (), "fonts/GidolePlay-Regular.otf");

		}
		return gidoleTypeface;
	}
	
	public static com.google.gson.Gson getGson ()
	{
		return gson;
	}

	public static boolean ensureDirectory (File file)
	{
		Logger.logDebug (128, file);
		if (file == null) return false;
		boolean noDir = false;
		// A plain file at the path is deleted so that a directory can be created there. If the
		// delete fails, mkdirs also fails and false is returned.
		if (file.exists ())
		{
			if (!file.isDirectory ())
			{
				noDir = true;
				Logger.logDebug (128, "not dir, delete");
				file.delete ();
			}
		}
		else
		{
			Logger.logDebug (128, "doesn't exist");
			noDir = true;
		}
		if (noDir)
		{
			if (!file.mkdirs ())
			{
				Logger.logError (128, "mk dir fail");
				return false;
			}
			Logger.logDebug (128, "mk dir ok");
		}
		// Reports whether the directory is writable, not just whether it exists.
		return file.canWrite ();
	}
	
	public static File saveBitmap (Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality)
	{
		// A null file returns null before any stream is opened. An exception while writing also
		// returns null, and the stream is closed in either case.
		if (file == null) return null;
		FileOutputStream outStream = null;
		try
		{
			outStream = new FileOutputStream (file);
			bitmap.compress (format, quality, outStream);
			outStream.flush ();
			return file;
		}
		catch (Exception exception)
		{
			Logger.logErrorWithThrowable (128, exception);
			return null;
		}
		finally
		{
			if (outStream != null)
				try
				{
					outStream.close ();
				}
				catch (Exception exception)
				{
				}
		}
	}
	
	public static String bytesToHex (byte [] bytes)
	{
		StringBuffer strbuf = new StringBuffer (bytes.length * 2);
		int i;
		
		for (i = 0; i < bytes.length; i++)
		{
			// Masking before the shift keeps the sign bit out, so each byte becomes two lowercase
			// digits, high nibble first: {0x0A, (byte) 0xFF} gives "0aff".
			strbuf.append (HEX_DIGITS [ (bytes [i] & 0xf0) >>> 4]);
			strbuf.append (HEX_DIGITS [ (bytes [i] & 0xf)]);
		}
		
		return strbuf.toString ();
	}
}
