package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
  *  Represents a code attribute: max stack, max locals, the bytecode, the
  *  exception table and the nested attributes. Its length is counted
  *  again on write, since the code can be replaced.
  */
final public class CodeAttribute extends BaseAttribute
{
   int maxStack;
   int maxLocals;
   private int codeLength;
   private int[] code; // unsigned byte values
   private int exceptionCount;
   private ExceptionEntry[] exceptions;
   private int attributeCount;
   private ClassAttribute[] attributes;

   /**
    * An empty code attribute for a new method; linkTo and setExceptions fill it.
    */
   public CodeAttribute(int attname_idx) {
      super(attname_idx);
      code = new int[0];
      exceptions = new ExceptionEntry[0];
      attributes = new ClassAttribute[0];
   }

   /**
    * Fields come in class-file order. Nested attributes go through the same dispatcher as
    * top-level ones, with the pool passed along.
    */
   CodeAttribute(DataInputStream dis, int attname_idx, ConstantEntry[] cp) throws IOException {
      super(dis, attname_idx);
      maxStack = dis.readUnsignedShort();
      maxLocals = dis.readUnsignedShort();
      codeLength = dis.readInt();
      code = new int[codeLength];
      for (int i = 0; i < codeLength; i++)
         code[i] = dis.readUnsignedByte();
      exceptionCount = dis.readUnsignedShort();
      exceptions = new ExceptionEntry[exceptionCount];
      for (int i = 0; i < exceptionCount; i++)
         exceptions[i] = new ExceptionEntry(dis);
      attributeCount = dis.readUnsignedShort();
      attributes = new ClassAttribute[attributeCount];
      for (int i = 0; i < attributeCount; i++)
         attributes[i] = ClassAttribute.readAttribute(dis, cp);
   }

   /**
    * Replaces the code with the first length values of code. The nested attributes (line
    * numbers, local variables, stack maps) describe offsets of the old code, so they are
    * dropped.
    */
   final void linkTo(int[] code, int length) {
      // The array is kept, not copied. Only its first length values are written, so it may be
      // larger.
      this.code = code;
      codeLength = length;
      // write goes by attributeCount, so the old attributes array stays but is no longer written.
      attributeCount = 0;
   }

   /**
    * Replaces the exception table with the first count entries. An entry whose range is
    * empty protects nothing (the Assembler's all-zero placeholder means no handler) and
    * would fail verification, so it is left out.
    */
   final void setExceptions(ExceptionEntry[] entries, int count, ClassFile classFile) {
      // Sized for all entries; only the first exceptionCount are kept and written.
      exceptions = new ExceptionEntry[count];
      exceptionCount = 0;
      for (int i = 0; i < count; i++) {
         if (entries[i].startPc < entries[i].endPc)
            exceptions[exceptionCount++] = entries[i];
      }
   }

   /**
    * Writes the body to a buffer first, so the header carries its real length.
    */
   public final void write(DataOutputStream dos) throws IOException {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream body = new DataOutputStream(buffer);
      body.writeShort(maxStack);
      body.writeShort(maxLocals);
      body.writeInt(codeLength);
      for (int i = 0; i < codeLength; i++)
         body.writeByte(code[i]);
      body.writeShort(exceptionCount);
      for (int i = 0; i < exceptionCount; i++)
         exceptions[i].write(body);
      body.writeShort(attributeCount);
      for (int i = 0; i < attributeCount; i++)
         attributes[i].write(body);
      // Must be set before super.write, which puts it into the header.
      length = buffer.size();
      super.write(dos);
      buffer.writeTo(dos);
   }
}
