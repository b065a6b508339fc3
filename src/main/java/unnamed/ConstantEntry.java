package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Super class of the constant pool entries; each writes its own tag byte first.
 */
public abstract class ConstantEntry {

    /**
     * The constant pool tag of the entry, e.g. 1 for Utf8 or 7 for Class.
     */
    public abstract int getTag();

    /**
     * Must write the tag byte first, then the entry's data in class-file layout.
     */
    public abstract void write(DataOutputStream d) throws IOException;
}
