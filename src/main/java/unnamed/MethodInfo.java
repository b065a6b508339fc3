/*
 * Reads and writes a class-file method record: access flags, name and descriptor indices, then its
 * attributes, each read through ClassAttribute.readAttribute against the constant pool. linkTo
 * hands code to the first CodeAttribute found. The class also carries static stream helpers that
 * copy bytes or gather all chars in 1024-element chunks.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

public class MethodInfo {

    public MethodInfo(DataInputStream d, ConstantEntry constants[]) throws IOException {
        accessFlags = d.readUnsignedShort();
        nameIndex = d.readUnsignedShort();
        descriptorIndex = d.readUnsignedShort();
        attributeCount = d.readUnsignedShort();
        // attributes is sized by attributeCount, which write later uses as its loop bound.
        attributes = new ClassAttribute[attributeCount];
        for(int i = 0; i < attributeCount; i++)
            attributes[i] = ClassAttribute.readAttribute(d, constants);
        
    }

    public final void write(DataOutputStream d) throws IOException {
        d.writeShort(accessFlags);
        d.writeShort(nameIndex);
        d.writeShort(descriptorIndex);
        d.writeShort(attributeCount);
        for(int i = 0; i < attributeCount; i++)
            attributes[i].write(d);

    }

    /**
     * flags and count are unused. The access flags are fixed to 9 (public static), and only attrs[0]
     * counts, so attrs needs at least one element.
     */
    public MethodInfo(int flags, int name, int descriptor, int count, ClassAttribute attrs[]) {
        accessFlags = 9;
        nameIndex = name;
        descriptorIndex = descriptor;
        attributeCount = 1;
        attributes = attrs;
    }

    public final void linkTo(int code[], int length, ClassFile classfile) {
        ClassFile.countArgSlots(classfile.getUtf8At(descriptorIndex));
        // Only the first CodeAttribute receives the code; any later ones are left alone.
        for(int j = 0; j < attributeCount; j++) {
            if(!(attributes[j] instanceof CodeAttribute))
                continue;
            ((CodeAttribute) attributes[j]).linkTo(code, length);
            break;
        }

    }

    public MethodInfo() {
    }

    public static void copyStream(InputStream inputstream, OutputStream outputstream) {
        try {
            byte buffer[] = new byte[1024];
            // Stops without copying if skip(0) returns a negative count; otherwise copying ends at
            // the first read returning 0 or -1.
            if(inputstream.skip(0L) < 0)
                return;
            int read;
            while((read = inputstream.read(buffer)) > 0)
                outputstream.write(buffer, 0, read);
        } catch(Throwable t) {
            // Any exception, checked or not, leaves through sneakyThrow unchanged, so callers may
            // receive an undeclared IOException.
            throw sneakyThrow(t);
        }
    }

    public static char[] readChars(Reader reader) throws IOException {
        StringBufferWriter writer = new StringBufferWriter();
        char buffer[] = new char[1024];
        if(reader.skip(0L) >= 0) {
            int read;
            while((read = reader.read(buffer)) > 0)
                writer.write(buffer, 0, read);
        }
        // An empty reader yields an empty array.
        return writer.toString().toCharArray();
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown as is; the
        // RuntimeException return type only lets callers write throw in front of the call.
        throw (T) thrown;
    }

    private int accessFlags;
    public int nameIndex;
    public int descriptorIndex;
    public int attributeCount;
    public ClassAttribute attributes[];

}
