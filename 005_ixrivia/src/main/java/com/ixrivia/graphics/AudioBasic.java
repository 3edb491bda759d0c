/*
 * Checks that a media stream carries the ".snd" signature of audio/basic and copies its bytes out
 * unchanged. parse reads the first four bytes and fails with an ImageFormatException on a mismatch
 * or early end of data; copyData streams the raw bytes, optionally framing each chunk as a record
 * through an ObjectRecordCoordinator.
 */
package com.ixrivia.graphics;

import com.ixrivia.util.SeekableInput;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Audio/basic media.
 */
public class AudioBasic extends Media {

    public AudioBasic() {
        super();
        mimetype = "audio/basic";
    }

    @Override
    public void parse() throws IOException, ImageFormatException {
        // This is set before the signature check, so it is already true even when parse goes on to
        // throw.
        canCopyData = true;

        SeekableInput in = openSeekableImageStream();
        try {
            in.seek(0);
            byte header[] = new byte[4];
            // An EOFException raised by this read is turned into an ImageFormatException below,
            // and the stream is closed in either case.
            in.readFully(header);
            // ".snd" magic number
            if (!(header[0] == 0x2e && header[1] == 0x73 &&
                    header[2] == 0x6e && header[3] == 0x64)) {
                throw new ImageFormatException("Invalid AudioBasic signature in file '"+toDisplayString()+"'");
            }
        } catch (EOFException en) {
            throw new ImageFormatException("Premature end of file or corrupt data in AudioBasic media " +
                    toDisplayString(), mimetype);
        } finally {
            in.close();
        }

        setDimensions();
    }

    @Override
    public void copyData(OutputStream out, ObjectRecordCoordinator recordCoordinator)
            throws IOException, ImageFormatException {

        InputStream in = openImageStream();

        try {
            // The buffer is sized to the coordinator's record length, so no read can exceed one
            // record; each record is begun and ended with the byte count actually read. Without a
            // coordinator the data moves in 8192-byte chunks.
            byte buf[] = new byte[recordCoordinator != null ? recordCoordinator.getRecordLength() : 8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                if (recordCoordinator != null) {
                    recordCoordinator.beginRecord(out, len);
                }
                out.write(buf, 0, len);
                if (recordCoordinator != null) {
                    recordCoordinator.endRecord(out, len);
                }
            }
        } finally {
            in.close();
        }
    }

}
