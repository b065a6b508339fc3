package unnamed;

/**
 * One entry of a ZipWriter archive: the name, and what the central directory repeats once the
 * data is written.
 */
public class ZipEntryRecord
{
    final String name;
    /**
     * All 32 bits of the CRC, negative when the top bit is set.
     */
    int crc;
    long compressedSize;
    long size;
    // Where the local header starts in the archive.
    long offset;

    public ZipEntryRecord(String name) {
        this.name = name;
    }
}
