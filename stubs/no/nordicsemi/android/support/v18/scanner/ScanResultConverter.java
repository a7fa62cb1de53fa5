/*
 * Stand-in for the scanner library's package-private conversion of a platform scan result (the
 * one a PendingIntent scan delivers) into the library's ScanResult. The served scanner 1.6.0 has
 * it only as a package-private method, so this small class sits in the library's package to reach
 * ScanRecord.parseFromBytes.
 */
package no.nordicsemi.android.support.v18.scanner;

public final class ScanResultConverter {

    private ScanResultConverter() {
    }

    public static ScanResult fromNative(android.bluetooth.le.ScanResult result) {
        if (result == null) {
            return null;
        }
        android.bluetooth.le.ScanRecord record = result.getScanRecord();
        return new ScanResult(result.getDevice(),
                record != null ? ScanRecord.parseFromBytes(record.getBytes()) : null,
                result.getRssi(), result.getTimestampNanos());
    }
}
