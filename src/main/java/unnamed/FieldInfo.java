/*
 * Holds one field entry of a class file: its access flags, its name and descriptor indexes into
 * the constant pool, and its attributes. The stream constructor reads four unsigned 16-bit values
 * and then that many attributes through ClassAttribute.readAttribute. write emits the same values
 * in the same order, so a field read and then written keeps its layout.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

public class FieldInfo
{
  public int accessFlags;
  public int nameIndex;
  public int descriptorIndex;
  private int attributeCount;
  private ClassAttribute[] attributes;
  
  public FieldInfo() {}
  
  /**
   * Returns an enumeration with no elements whose nextElement returns null instead of throwing.
   */
  public static Enumeration emptyEnumeration()
  {
    return new Enumeration()
    {
      public final boolean hasMoreElements()
      {
        return false;
      }
      
      public final Object nextElement()
      {
        return null;
      }
    };
  }
  
  public FieldInfo(DataInputStream in, ConstantEntry[] constants)
    throws IOException
  {
    this.accessFlags = in.readUnsignedShort();
    this.nameIndex = in.readUnsignedShort();
    this.descriptorIndex = in.readUnsignedShort();
    this.attributeCount = in.readUnsignedShort();
    this.attributes = new ClassAttribute[this.attributeCount];
    for (int i = 0; i < this.attributeCount; i++) {
      this.attributes[i] = ClassAttribute.readAttribute(in, constants);
    }
  }
  
  public FieldInfo(int accessFlags, int nameIndex, int descriptorIndex, int attributeCount, ClassAttribute[] attributes)
  {
    this.accessFlags = accessFlags;
    this.nameIndex = nameIndex;
    this.descriptorIndex = descriptorIndex;
    this.attributeCount = attributeCount;
    this.attributes = attributes;
  }
  
  public int getNameIndex()
  {
    return this.nameIndex;
  }
  
  public void write(DataOutputStream out)
    throws IOException
  {
    out.writeShort(this.accessFlags);
    out.writeShort(this.nameIndex);
    out.writeShort(this.descriptorIndex);
    // attributeCount, not the array length, drives both the written count and the loop, so the
    // array must hold at least that many entries.
    out.writeShort(this.attributeCount);
    for (int i = 0; i < this.attributeCount; i++) {
      this.attributes[i].write(out);
    }
  }
}
