/*
 * Optionally compresses byte arrays with zlib or gzip streams chosen by keyword at construction,
 * and keeps running totals of what it handled. The constructor resolves the keyword to an
 * OutputStream class and caches its single-argument constructor; compress wraps a fresh in-memory
 * buffer on each call, and getMethod reports the method compress would apply to the same array.
 * reportStats logs the totals and the output-to-input ratios.
 */
package cta.archiver;

import com.sri.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.text.NumberFormat;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

public class BlobCompressor extends Logger {

  // CTA specific types

  public static final String  BLOB_COMPRESS_NONE_KW = "none";
  public static final String  BLOB_COMPRESS_ZLIB_KW = "zlib";
  public static final String  BLOB_COMPRESS_GZIP_KW = "gzip";

  public static final String  BLOB_COMPRESS_METHODS = BLOB_COMPRESS_NONE_KW + ", " +
        BLOB_COMPRESS_ZLIB_KW + ", " +
        BLOB_COMPRESS_GZIP_KW;

  private String     compressMethod;
  private int     compressThreshold;

  private long totalBlobs;
  private long compressedBlobs;
  private long totalInBytes;
  private long totalOutBytes;
  private long totalInBytesC;
  private long totalOutBytesC;

  Constructor compOSConstructor;

  public BlobCompressor(String method, int threshold) throws Exception {

    // Lowercased first, so "GZIP" or "Zlib" is accepted; any keyword other than the three throws,
    // which the caller must handle.
    compressMethod = method.toLowerCase();
    compressThreshold = threshold;

    compOSConstructor = null;
    totalBlobs = 0;
    compressedBlobs = 0;
    totalInBytes = 0;
    totalOutBytes = 0;
    totalInBytesC = 0;
    totalOutBytesC = 0;

    Class compOSClass = null;

    if (compressMethod.equals(BLOB_COMPRESS_NONE_KW)) {
      compOSClass = null;
    } else {
      if (compressMethod.equals(BLOB_COMPRESS_ZLIB_KW)) {
        compOSClass = DeflaterOutputStream.class;
     } else {
        if (compressMethod.equals(BLOB_COMPRESS_GZIP_KW)) {
          compOSClass = GZIPOutputStream.class;
        } else {
          logError("Unrecognized compression type: " + compressMethod);
          throw new UnsupportedOperationException(
                  "unrecognized compression type: " +
                  compressMethod);
        }
      }
    }

    // For "none" no constructor is cached, and that null is what makes compress and getMethod pass
    // every array through.
    if (compOSClass != null) {
      Class[] paramTypes = new Class[] {OutputStream.class};
      compOSConstructor = compOSClass.getConstructor(paramTypes);
    }

  }

  public String getMethod(byte [] b) {
    String method = BLOB_COMPRESS_NONE_KW;
    if (b != null) {
      // Same test as compress: with a threshold of 512, a 511-byte array reports "none" and a
      // 512-byte one reports the configured method.
      if ((compOSConstructor != null) && (b.length >= compressThreshold)) {
        method = compressMethod;
      }
    }
    return method;
  }

  public byte [] compress(byte [] b) {
    byte [] compressedB;
    // A null array gives null and is not counted in any total.
    if (b == null) {
      compressedB = null;
    } else {
      if ((compOSConstructor != null) && (b.length >= compressThreshold)) {
        try {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          Object [] params = new Object[] {baos};
          OutputStream compOS = (OutputStream) compOSConstructor.newInstance(params);
          compOS.write(b,0,b.length);
          // Closing the compressing stream before toByteArray writes out the final block and, for
          // gzip, the trailer; without it the buffer would be incomplete.
          compOS.close();
          compressedB = baos.toByteArray();
        } catch (Exception e) {
          logError(e);
          // On error, null is returned and no totals change.
          return null;
        }
        totalBlobs += 1;
        totalInBytes += b.length;
        totalOutBytes += compressedB.length;
        compressedBlobs += 1;
        totalInBytesC += b.length;
        totalOutBytesC += compressedB.length;
      } else {
        // Below the threshold or with no method, the same array is returned and counted in the net
        // totals only.
        compressedB = b;
        totalBlobs += 1;
        totalInBytes += b.length;
        totalOutBytes += b.length;
      }
    }
    return compressedB;
  }    

  public void reportStats(int level) {
    // Ratios are output over input, so lower means stronger compression: 1000 bytes in and 400 out
    // gives 0.4, shown as "40%". With no input the ratio shows as 0%. The net ratio covers every
    // counted blob, the average only compressed ones.
    Double cPercentNet =
      new Double((totalInBytes > 0) ? totalOutBytes*1.0 / totalInBytes : 0.0);
    Double cPercent =
      new Double((totalInBytesC > 0) ? totalOutBytesC*1.0 / totalInBytesC : 0.0);
    NumberFormat percentFormatter = NumberFormat.getPercentInstance();
    String cPercentNetStr = percentFormatter.format(cPercentNet);
    String cPercentStr = percentFormatter.format(cPercent);
    log(level,
        "Total input blobs:             " + totalBlobs);
    log(level,
        "Total input bytes:             " + totalInBytes);
    log(level,
        "Total output bytes:            " + totalOutBytes);
    log(level,
        "Total net compression ratio:   " + cPercentNetStr);
    log(level,
        "Total input blobs compressed:  " + compressedBlobs);
    log(level,
        "Total input bytes compressed:  " + totalInBytesC);
    log(level,
        "Total compressed output bytes: " + totalOutBytesC);
    log(level,
        "Average compression ratio:     " + cPercentStr);
  }
}
