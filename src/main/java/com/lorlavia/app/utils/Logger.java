/*
 * Wraps android.util.Log. Each public log method checks isLoggable with a level mask (1 error, 2
 * warn, 8 debug, 16 trace and verbose) and the caller's category. It then joins its arguments into
 * one string, splits that into chunks of at most 2048 characters, and writes each chunk under
 * getTag, prefixed with the calling class, method and line. The caller is found at a fixed stack
 * depth, so getCallerElement must be called directly from the public method. Every log method
 * swallows any Throwable, so logging does not throw into its caller.
 */
package com.lorlavia.app.utils;

import android.util.Log;

public class Logger {

 /**
  * The static block ORs in bits 1 through 8192, which leaves 16383 (0x3FFF).
  */
 private static int logMask = 0;


 static {
      // enable every mask bit
      logMask |= 1;
      logMask |= 2;
      logMask |= 4;
      logMask |= 8;
      logMask |= 16;
      logMask |= 32;
      logMask |= 64;
      logMask |= 128;
      logMask |= 256;
      logMask |= 512;
      logMask |= 1024;
      logMask |= 2048;
      logMask |= 4096;
      logMask |= 8192;
 }


	private static StackTraceElement getCallerElement () {
		final Thread t = Thread.currentThread ();
		final StackTraceElement [] elements = t.getStackTrace ();
		// the caller of the public logging method
		final int callerFrameIndex = 4;
		// The index is fixed, so any helper frame added between a public log method and this call
		// shifts the reported frame. A shorter stack throws, and the callers' catch absorbs that.
		return elements [callerFrameIndex];
	}

    private static String formatLogMessage (StackTraceElement e, String message) {
        final StringBuilder sb = new StringBuilder ();
        final String simpleClass = simpleClassName (e.getClassName ());
        // Produces text such as "MediaUtils.saveBitmap:536 text"; a null message leaves only the
        // location.
        sb.append (simpleClass).append ('.').append (e.getMethodName ()).append (':').append (e.getLineNumber ());
        if (message != null) { sb.append (' ').append (message); }
        return sb.toString ();
    }
    
         

  private static final int MAX_LOG_STRING_SIZE = 2 * 1024;

  private static String [] buildChunkedMessages (final String parent, final Object ...extra) {
      final StringBuilder sb = new StringBuilder ();
      if (parent != null) sb.append (parent);

		if (extra != null)
		for (Object obj : extra) {
		  if (sb.length () > 0) sb.append (' ');
        // Nested object arrays are expanded with arrayToString; primitive arrays are not Object[],
        // so they fall through to toString.
        if (obj instanceof Object [])
        		obj = arrayToString ((Object[])obj);

        sb.append ((null != obj) ? obj.toString () : "null");
      }

      String longMessage = sb.toString ();
      // There is at least one chunk. A 5000-character message gives 5000/2048+1 = 3 chunks
      // covering 0-2048, 2048-4096 and 4096-5000, and an empty string gives one empty chunk.
      int chunks = (longMessage.length () / MAX_LOG_STRING_SIZE) + 1;
      String [] messages = new String [chunks];
      for (int i = 0; i < chunks; ++i) {
          int fromIndex = i * MAX_LOG_STRING_SIZE;
          int toIndex = Math.min ( (i + 1) * MAX_LOG_STRING_SIZE, longMessage.length ());
          messages [i] = longMessage.substring (fromIndex, toIndex);
      }
      return messages;
  }

  public static void logDebug (final int category, final Object ...extra) {
      if (isLoggable (8, category))
       try {
          String [] messages = buildChunkedMessages (null, extra);
          for (String m : messages) {
              Log.d (getTag (category), formatLogMessage (getCallerElement (), m));
          }
      } catch (Throwable th) {}
  }

  public static void logErrorWithThrowable (final int category, final Throwable throwable
                                                            , final Object ...extra)
  {
      if (isLoggable (1, category))
         try {
          String [] messages = buildChunkedMessages (null, extra);
          // The throwable is attached to every chunk, so a split message repeats its stack trace.
          for (String m : messages)
              Log.e (getTag (category), formatLogMessage (getCallerElement (), m),
                     throwable);
      } catch (Throwable th) {}
  }

  public static void logError (final int category, final Object ...extra) {
      if (isLoggable (1, category))
          try {
          String [] messages = buildChunkedMessages (null, extra);
          for (String m : messages)
              Log.e (getTag (category), formatLogMessage (getCallerElement (), m));
      } catch (Throwable th) {}
  }

  public static void logTrace (final int category, final Object ...extra) {
      if (isLoggable (16, category))
          try {
          // The "trace" prefix becomes the first word of each message.
          String [] messages = buildChunkedMessages ("trace", extra);
          for (String m : messages)
              Log.v (getTag (category), formatLogMessage (getCallerElement (), m));
      } catch (Throwable th) {}
  }

  public static void logVerbose (final int category, final Object ...extra) {
      if (isLoggable (16, category))
          try {
          String [] messages = buildChunkedMessages (null, extra);
          for (String m : messages)
              Log.v (getTag (category), formatLogMessage (getCallerElement (), m));
      } catch (Throwable th) {}
  }

  public static void logWarn (final int category, final Object ...extra) {
      if (isLoggable (2, category))
          try {
          String [] messages = buildChunkedMessages (null, extra);
          for (String m : messages)
              Log.w (getTag (category), formatLogMessage (getCallerElement (), m));
      } catch (Throwable th) {}
  }


public static <T> String arrayToString (final T []t)
{
      final StringBuilder sb = new StringBuilder ();
      if (null == t) sb.append ((Object) null);
      else {
         sb.append ('[');
         // Every element is followed by a comma, so {1, 2} gives "[1,2,]"; a null array gives
         // "null".
         for (T o  : t ) sb.append (o).append (',');
         sb.append (']');
      }
      return sb.toString ();
}

	private static String getTag (int category) {
        return "";
    }

  public static boolean isLoggable (final int mask, final int category) {
        return false;
    }

  private static final String simpleClassName (final String name) {
      final int i = name.lastIndexOf ('.');
        // "com.lorlavia.app.utils.Logger" becomes "Logger". A name without a dot is returned
        // whole, and nested classes keep their $ suffix.
        return ((i > 0) ? name.substring (i + 1) : name);
	}

  }
