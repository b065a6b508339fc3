package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Writes a zip archive, such as a jar, whose entries are raw deflate streams. The CRC-32 and sizes
 * of each entry follow its data in a data descriptor; close writes the central directory.
 */
public class ZipWriter extends DeflaterStream
{
    // Bit 3: sizes and CRC in the data descriptor; bit 11: names in UTF-8.
    private static final int FLAGS = 0x0808;
    /**
     * Compression method 8 in the zip format is deflate.
     */
    private static final int DEFLATED = 8;
    // 1980-01-01 00:00 in MS-DOS form, the date every entry carries.
    private static final int DOS_TIME = 0x00210000;

    private final Vector entries = new Vector();
    private final Crc32 crc = new Crc32();
    private ZipEntryRecord entry;
    // Bytes written to out so far.
    private long written;

    public ZipWriter(OutputStream out) {
        super(out, new Deflater());
    }

    public void setLevel(int level) {
        this.deflater.setLevel(level);
    }

    /**
     * Little-endian, as zip needs; OutputStream.write keeps only the low 8 bits of each call.
     */
    private void writeShort(int value) throws IOException {
        this.out.write(value);
        this.out.write(value >> 8);
        this.written += 2;
    }

    private void writeInt(long value) throws IOException {
        // Low half first: 0x04034b50 goes out as 50 4b 03 04.
        writeShort((int)value);
        writeShort((int)(value >> 16));
    }

    private void writeName(byte[] name) throws IOException {
        this.out.write(name);
        this.written += name.length;
    }

    /**
     * Writes the local header; the data written next goes into this entry.
     */
    public void putNextEntry(ZipEntryRecord entry) throws IOException {
        // Opening an entry ends the one still open.
        if (this.entry != null) {
            closeEntry();
        }
        // The length field counts these UTF-8 bytes, not the chars of the name.
        byte[] name = entry.name.getBytes("UTF-8");
        // Taken before the header, which the central directory points at.
        entry.offset = this.written;
        writeInt(0x04034b50L);
        // Version needed to extract 2.0, which deflate requires.
        writeShort(20);
        writeShort(FLAGS);
        writeShort(DEFLATED);
        writeInt(DOS_TIME);
        // CRC and sizes are not known yet: the data descriptor gives them.
        writeInt(0);
        writeInt(0);
        writeInt(0);
        writeShort(name.length);
        // No extra field.
        writeShort(0);
        writeName(name);
        // Each entry's CRC starts fresh.
        this.crc.reset();
        this.entry = entry;
    }

    public void write(byte[] array, int offset, int length) throws IOException {
        // CRC and size cover the bytes before deflating.
        this.crc.update(array, offset, length);
        this.entry.size += length;
        super.write(array, offset, length);
    }

    /**
     * Ends the deflate stream of the entry and writes its data descriptor.
     */
    public void closeEntry() throws IOException {
        // Ends the stream first, so getTotalOut holds the whole compressed size.
        finish();
        this.entry.crc = (int)this.crc.getValue();
        this.entry.compressedSize = this.deflater.getTotalOut();
        // The compressed bytes reached out through the superclass, not writeShort, so they are
        // counted here.
        this.written += this.entry.compressedSize;
        writeInt(0x08074b50L);
        // A negative crc widens to a negative long; writeInt still writes just its low 32 bits.
        writeInt(this.entry.crc);
        writeInt(this.entry.compressedSize);
        writeInt(this.entry.size);
        // Reset before the next entry, whose compressedSize is read from the same deflater.
        this.deflater.reset();
        this.entries.addElement(this.entry);
        this.entry = null;
    }

    /**
     * Closes the open entry, writes the central directory and the end record, and closes out.
     */
    public void close() throws IOException {
        if (this.entry != null) {
            closeEntry();
        }
        // The end record gives this offset as the directory start.
        long start = this.written;
        for (int i = 0; i < this.entries.size(); i++) {
            ZipEntryRecord record = (ZipEntryRecord)this.entries.elementAt(i);
            byte[] name = record.name.getBytes("UTF-8");
            writeInt(0x02014b50L);
            // Version made by, then version needed.
            writeShort(20);
            writeShort(20);
            writeShort(FLAGS);
            writeShort(DEFLATED);
            writeInt(DOS_TIME);
            writeInt(record.crc);
            writeInt(record.compressedSize);
            writeInt(record.size);
            writeShort(name.length);
            // Extra field, comment, disk number, internal and external attributes.
            writeShort(0);
            writeShort(0);
            writeShort(0);
            writeShort(0);
            writeInt(0);
            writeInt(record.offset);
            writeName(name);
        }
        // Directory size: one entry named a.txt takes 46 + 5 = 51 bytes.
        long size = this.written - start;
        writeInt(0x06054b50L);
        // Disk numbers are 0, as the archive is one volume.
        writeShort(0);
        writeShort(0);
        // Entries on this disk, then in total; the same count.
        writeShort(this.entries.size());
        writeShort(this.entries.size());
        writeInt(size);
        writeInt(start);
        // No archive comment.
        writeShort(0);
        this.out.close();
    }
}
