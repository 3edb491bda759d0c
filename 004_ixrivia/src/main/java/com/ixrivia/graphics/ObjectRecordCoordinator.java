package com.ixrivia.graphics;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Splits copied image data into records, such as the structured fields of an AFP object: the
 * copier writes at most getRecordLength() bytes between each beginRecord and endRecord.
 */
public interface ObjectRecordCoordinator {

    /**
     * The most data bytes one record may hold.
     */
    int getRecordLength();

    /**
     * Writes what goes before a record of length data bytes.
     */
    void beginRecord(OutputStream out, int length) throws IOException;

    /**
     * Writes what goes after a record of length data bytes.
     */
    void endRecord(OutputStream out, int length) throws IOException;
}
