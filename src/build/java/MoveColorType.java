import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Build step after Debian's aapt. The hand-written R.java gives color the type id 0x01, which aapt v1
 * keeps for attr, so res/values/public.xml gives color the type id 0x07 and this step moves it to 0x01
 * in the resource package: the type's chunks, its name in the type string pool, and every reference.
 * Usage: java MoveColorType.java target/resources.ap_
 */
public class MoveColorType {
    static final int FROM = 0x07;
    static final int TO = 0x01;

    public static void main(String[] args) throws IOException {
        Path apk = Path.of(args[0]);
        Path out = Path.of(args[0] + ".tmp");
        try (ZipFile in = new ZipFile(apk.toFile());
             ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(out))) {
            for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                byte[] data;
                try (InputStream s = in.getInputStream(entry)) {
                    data = s.readAllBytes();
                }
                ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                if (entry.getName().equals("resources.arsc")) {
                    moveType(b);
                }
                if (entry.getName().equals("resources.arsc") || entry.getName().endsWith(".xml")) {
                    moveReferences(b);
                }
                ZipEntry copy = new ZipEntry(entry.getName());
                copy.setMethod(entry.getMethod());
                if (entry.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    copy.setSize(data.length);
                    copy.setCompressedSize(data.length);
                    copy.setCrc(crc.getValue());
                }
                zip.putNextEntry(copy);
                zip.write(data);
                zip.closeEntry();
            }
        }
        Files.move(out, apk, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Renumbers the type chunks of the package and swaps the two names in its type string pool. */
    static void moveType(ByteBuffer b) {
        int pkg = b.getShort(2) & 0xffff;
        pkg += b.getInt(pkg + 4); // skips the global string pool
        int typeStrings = pkg + b.getInt(pkg + 268);
        int offsets = typeStrings + (b.getShort(typeStrings + 2) & 0xffff);
        int from = b.getInt(offsets + 4 * (FROM - 1));
        b.putInt(offsets + 4 * (FROM - 1), b.getInt(offsets + 4 * (TO - 1)));
        b.putInt(offsets + 4 * (TO - 1), from);
        int end = pkg + b.getInt(pkg + 4);
        for (int chunk = pkg + (b.getShort(pkg + 2) & 0xffff); chunk < end; chunk += b.getInt(chunk + 4)) {
            int type = b.getShort(chunk) & 0xffff;
            if ((type == 0x0201 || type == 0x0202) && b.get(chunk + 8) == FROM) {
                b.put(chunk + 8, (byte) TO);
            }
        }
    }

    /** Points each reference value (size 8, type 0x01) to a resource of the moved type at its new id. */
    static void moveReferences(ByteBuffer b) {
        for (int i = 0; i + 8 <= b.limit(); i++) {
            if (b.getShort(i) == 8 && b.get(i + 2) == 0 && b.get(i + 3) == 1
                    && b.get(i + 7) == 0x7f && b.get(i + 6) == FROM) {
                b.put(i + 6, (byte) TO);
            }
        }
    }
}
