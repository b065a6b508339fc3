/*
 * Attribute body holding a 16-bit count followed by that many ExceptionEntry records, parsed after
 * the BaseAttribute header and written back in the same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class InnerClassesAttribute extends BaseAttribute {

    InnerClassesAttribute(DataInputStream d, int i) throws IOException {
        super(d, i);
        count = d.readUnsignedShort();
        entries = new ExceptionEntry[count];
        for(int j = 0; j < count; j++)
            entries[j] = new ExceptionEntry(d);

    }

    public final void write(DataOutputStream d) throws IOException {
        super.write(d);
        d.writeShort(count);
        // Writes count entries, which equals the array length set by the constructor.
        for(int i = 0; i < count; i++)
            entries[i].write(d);

    }

    private int count;
    private ExceptionEntry entries[];
}
