package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.junit.Test;

/** The jar writer's archives, read back by java.util.zip. */
public class ZipWriterTest {
    @Test
    public void storedArchivePastTheWindowReadsBack() throws Exception {
        // Empty, short, and 300 KB mixing text, random bytes and a long run of zeros: more than
        // the 64 KiB window, so stored in several blocks.
        Random random = new Random(5);
        // The third entry's last 100000 bytes stay zero, giving the long run of zeros.
        byte[][] data = { new byte[0], "Hello, hello, hello!".getBytes("UTF-8"), new byte[300000] };
        StringBuffer text = new StringBuffer();
        while (text.length() < 100000) {
            text.append("drawtext('line ").append(random.nextInt(1000)).append("', 5, 5);\n");
        }
        System.arraycopy(text.toString().getBytes("UTF-8"), 0, data[2], 0, 100000);
        for (int i = 100000; i < 200000; i++) {
            data[2][i] = (byte) random.nextInt();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipWriter zip = new ZipWriter(bytes);
        // Level 0 stores the data without compressing it.
        zip.setLevel(0);
        for (int i = 0; i < data.length; i++) {
            zip.putNextEntry(new ZipEntryRecord("dir/entry" + i));
            // Pieces of every size, down to single bytes, as MethodInfo.copyStream and the
            // manifest write them.
            for (int at = 0, n = 1; at < data[i].length; at += n, n = Math.min(n * 7 + 1, data[i].length - at)) {
                if (n == 1) {
                    zip.write(data[i][at]);
                } else {
                    zip.write(data[i], at, n);
                }
            }
            zip.closeEntry();
        }
        zip.close();
        // Level 0 stores: nothing shrinks.
        assertTrue(bytes.size() > 300020);

        // ZipInputStream checks the CRC and sizes of the data descriptors.
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        for (int i = 0; i < data.length; i++) {
            assertEquals("dir/entry" + i, in.getNextEntry().getName());
            assertArrayEquals("entry " + i, data[i], read(in));
        }
        assertNull(in.getNextEntry());

        // ZipFile reads the central directory: offsets, CRC and sizes.
        File file = File.createTempFile("zip", ".jar");
        FileOutputStream out = new FileOutputStream(file);
        bytes.writeTo(out);
        out.close();
        ZipFile archive = new ZipFile(file);
        // In reverse order, so each entry is found through the central directory rather than by
        // reading on.
        for (int i = data.length - 1; i >= 0; i--) {
            ZipEntry entry = archive.getEntry("dir/entry" + i);
            CRC32 crc = new CRC32();
            crc.update(data[i]);
            assertEquals(crc.getValue(), entry.getCrc());
            assertEquals(data[i].length, entry.getSize());
            assertArrayEquals(data[i], read(archive.getInputStream(entry)));
        }
        archive.close();
        file.delete();
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
