/*
 * Holds a long constant-pool entry, tag 5, read as eight bytes from a stream or given directly,
 * and written back as the tag byte followed by the eight value bytes. Equality is by value alone,
 * with the hash precomputed at construction.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ConstantLong extends ConstantEntry
{
    private final long value;
    private final int hash;
    
    ConstantLong(final DataInputStream dataInputStream) throws IOException {
        this.value = dataInputStream.readLong();
        // The hash mixes both 32-bit halves, each scaled by its own factor: for 1L<<32 the low
        // half is 0 and the high half 1, so the hash is the class term ^ 41.
        this.hash = (this.getClass().hashCode() * 31 ^ (int)this.value * 37 ^ (int)(this.value >>> 32) * 41);
    }
    
    ConstantLong(final long value) {
        this.value = value;
        this.hash = (this.getClass().hashCode() * 31 ^ (int)this.value * 37 ^ (int)(this.value >>> 32) * 41);
    }
    
    public final int getTag() {
        return 5;
    }
    
    public final void write(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeByte(5);
        dataOutputStream.writeLong(this.value);
    }
    
    public final int hashCode() {
        return this.hash;
    }
    
    public final boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ConstantLong)) {
            return false;
        }
        final ConstantLong constantLong = (ConstantLong) o;
        return this.value == constantLong.value;
    }
    
    public final String toString() {
        return "Long : value=" + this.value;
    }
}
