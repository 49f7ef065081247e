/* Stand-in for the phone's media framework: the file form that the muxer and extractor stand-ins share. */
package phone;

import android.media.MediaFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A movie as top-level boxes: {@code ftyp}, {@code mdat} with the sample bytes in write order, and
 * {@code moov} with each track's format and end time, the rotation and the sample table.
 */
public final class Container {
    /** One sample: its track, time in microseconds, extractor flags, and place in the file. */
    public static final class Sample {
        public final int track, flags, size;
        public final long time;
        long offset;

        public Sample(int track, long time, int flags, int size) {
            this.track = track;
            this.time = time;
            this.flags = flags;
            this.size = size;
        }
    }

    public final List<MediaFormat> formats = new ArrayList<>();
    /** Each track's end time in microseconds. */
    public final List<Long> ends = new ArrayList<>();
    public final List<Sample> samples = new ArrayList<>();
    public int rotation;
    File file;

    /** Writes the movie, taking each sample's bytes in turn from data. */
    public void write(OutputStream out, byte[] data) throws IOException {
        DataOutputStream box = new DataOutputStream(out);
        box.writeInt(16);
        box.writeBytes("ftypisom");
        box.writeInt(0);
        box.writeInt(8 + data.length);
        box.writeBytes("mdat");
        box.write(data);
        long offset = 16 + 8;
        // In this stub the moov payload is this class's own table of formats and samples, not the
        // mvhd and trak child boxes of a real MP4, so only parse here can read the tracks back.
        ByteArrayOutputStream moov = new ByteArrayOutputStream();
        DataOutputStream table = new DataOutputStream(moov);
        table.writeInt(rotation);
        table.writeInt(formats.size());
        for (int track = 0; track < formats.size(); track++) {
            MediaFormat format = formats.get(track);
            table.writeLong(ends.get(track));
            table.writeInt(format.getKeys().size());
            for (String key : format.getKeys()) {
                table.writeUTF(key);
                int type = format.getValueTypeForKey(key);
                table.writeInt(type);
                switch (type) {
                    case MediaFormat.TYPE_INTEGER: table.writeInt(format.getInteger(key)); break;
                    case MediaFormat.TYPE_LONG: table.writeLong(format.getLong(key)); break;
                    case MediaFormat.TYPE_FLOAT: table.writeFloat(format.getFloat(key)); break;
                    case MediaFormat.TYPE_STRING: table.writeUTF(format.getString(key)); break;
                    case MediaFormat.TYPE_BYTE_BUFFER:
                        ByteBuffer bytes = format.getByteBuffer(key).duplicate();
                        table.writeInt(bytes.remaining());
                        while (bytes.hasRemaining()) table.write(bytes.get());
                        break;
                    default: throw new IOException("Unknown value type of " + key);
                }
            }
        }
        table.writeInt(samples.size());
        for (Sample sample : samples) {
            table.writeInt(sample.track);
            table.writeLong(sample.time);
            table.writeInt(sample.flags);
            table.writeLong(offset);
            table.writeInt(sample.size);
            offset += sample.size;
        }
        box.writeInt(8 + moov.size());
        box.writeBytes("moov");
        moov.writeTo(box);
        box.flush();
    }

    /** Reads a movie written by {@link #write}; anything else is not a movie. */
    public static Container read(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            for (long at = 0; at + 8 <= in.length();) {
                in.seek(at);
                long size = in.readInt() & 0xffffffffL;
                int type = in.readInt();
                // A size field of 1 (a 64-bit size follows) or 0 (the box runs to the end of the
                // file) stops the scan here, whereas ISO base media files allow both.
                if (size < 8 || at + size > in.length()) break;
                if (type == 0x6d6f6f76) { // moov
                    byte[] payload = new byte[(int) size - 8];
                    in.readFully(payload);
                    return parse(new DataInputStream(new ByteArrayInputStream(payload)), file);
                }
                at += size;
            }
        }
        throw new IOException("Failed to instantiate extractor.");
    }

    private static Container parse(DataInputStream table, File file) throws IOException {
        Container movie = new Container();
        movie.file = file;
        movie.rotation = table.readInt();
        for (int tracks = table.readInt(); tracks > 0; tracks--) {
            MediaFormat format = new MediaFormat();
            movie.ends.add(table.readLong());
            for (int keys = table.readInt(); keys > 0; keys--) {
                String key = table.readUTF();
                switch (table.readInt()) {
                    case MediaFormat.TYPE_INTEGER: format.setInteger(key, table.readInt()); break;
                    case MediaFormat.TYPE_LONG: format.setLong(key, table.readLong()); break;
                    case MediaFormat.TYPE_FLOAT: format.setFloat(key, table.readFloat()); break;
                    case MediaFormat.TYPE_STRING: format.setString(key, table.readUTF()); break;
                    default:
                        byte[] bytes = new byte[table.readInt()];
                        table.readFully(bytes);
                        format.setByteBuffer(key, ByteBuffer.wrap(bytes));
                }
            }
            movie.formats.add(format);
        }
        for (int count = table.readInt(); count > 0; count--) {
            int track = table.readInt();
            long time = table.readLong();
            int flags = table.readInt();
            long offset = table.readLong();
            Sample sample = new Sample(track, time, flags, table.readInt());
            sample.offset = offset;
            movie.samples.add(sample);
        }
        return movie;
    }
}
