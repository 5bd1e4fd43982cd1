/*
 * Static I/O helpers: copying Intent extras from name/value pairs using their typed overloads,
 * draining a stream into a byte buffer, and reading a whole file into bytes or text.
 */
package com.ixlavex.talkbridge;

import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class IoHelper {
    static final StringBuffer sharedBuffer = new StringBuffer();

    /**
     * Expects params to alternate name and non-null value, e.g. {"count", 3, "label", "x"}; an odd
     * length or a null value throws. Boxed numbers and booleans use their typed putExtra overload,
     * and anything else is stored as its toString.
     */
    public static void putTypedExtras( Intent intent, Object[] params ) {
        for ( int a = 0; a < params.length; a += 2 ) {
            String name = params[a].toString();
            Object val = params[a+1];
            Class cls = val.getClass();

            if ( cls == Integer.class || cls == int.class )
                intent.putExtra(name, (Integer) val);

            else if ( cls == Float.class || cls == float.class )
                intent.putExtra(name, (Float) val);

            else if ( cls == Double.class || cls == double.class )
                intent.putExtra(name, (Double) val);

            else if ( cls == Boolean.class || cls == boolean.class )
                intent.putExtra(name, (Boolean) val);

            else if ( cls == Long.class || cls == long.class )
                intent.putExtra(name, (Long) val);

            else if ( cls == Byte.class || cls == byte.class )
                intent.putExtra(name, (Byte) val);

            else if ( cls == Short.class || cls == short.class )
                intent.putExtra(name, (Short) val);

            else
                intent.putExtra( name, val.toString() );
        }
    }

    static void copyStream(ByteArrayOutputStream destination, InputStream source)
            throws IOException {

        byte[] buffer = new byte[16384];
        int readLen;

        // Reads up to 16 KiB per call until read returns -1; the source is not closed here.
        while ( (readLen = source.read(buffer, 0, buffer.length)) != -1 )
            destination.write(buffer, 0, readLen);

        destination.flush();
    }

    static byte[] readFileBytes(File file) throws IOException {
        long fileLen = file.length();
        if (fileLen > Integer.MAX_VALUE)
            throw new IOException("File is too large!");

        byte[] buffer = new byte[(int) fileLen];
        int readLen = 0;
        int readTotal = 0;

        InputStream inStream = new FileInputStream(file);
        try {
            // A read may return fewer bytes than asked, so the loop keeps filling from readTotal;
            // e.g. a 10-byte file read as 6 then 4 ends with readTotal 10.
            while ( readTotal < buffer.length ) {
                readLen = inStream.read(
                        buffer, readTotal, buffer.length - readTotal
                );

                if (readLen >= 0)
                    readTotal += readLen;
                else
                    break;
            }
        } finally {
            inStream.close();
        }

        // If the stream ended early, say after 6 of 10 bytes, the partial buffer is discarded and
        // an IOException is raised.
        if ( readTotal < buffer.length )
            throw new IOException("Could not completely read file " + file.getName());

        return buffer;
    }

    static String readFileText(File file, String encoding) throws IOException {
        byte[] bytes = readFileBytes(file);
        return new String(bytes, encoding);
    }
}
