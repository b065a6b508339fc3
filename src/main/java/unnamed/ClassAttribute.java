/*
 * Defines the common base for class-file attributes and a static factory that reads one attribute
 * from a stream. readAttribute reads a two-byte constant pool index, requires that entry's tag to
 * be 1 (UTF8), and picks a concrete subclass by the name string. That subclass's constructor reads
 * the rest of the attribute from the same stream, and write emits it back out.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
  *  ClassAttribute is the super class of all attributes found in
  *  classes.
  */

public abstract class ClassAttribute
{

  

   /**
     *  Writes this Attribute to some data stream.
     *  Must be overridden by subclasses.
     *
     */
   public abstract void write(DataOutputStream dos) throws IOException;


   /**
     *  Reads an attribute whose name is a UTF8 constant pool entry;
     *  returns null if the name entry is of another type.
     */
   public static ClassAttribute readAttribute(DataInputStream dis, ConstantEntry[] cp) throws IOException
   {
      int attname_idx;
      int attname_typ;
      String attname;


      attname_idx = dis.readUnsignedShort();
      // An index past the end of cp throws ArrayIndexOutOfBoundsException rather than returning
      // null.
      attname_typ = cp[attname_idx].getTag();

      if (attname_typ==1) {
         attname = ((Utf8Constant) cp[attname_idx]).getValue();
         if (attname.equals("SourceFile")) {
            // Each constructor gets the already consumed name index and reads its own attribute
            // body from dis.
            return new SourceFileAttribute(dis, attname_idx);
         }
         if (attname.equals("ConstantValue") ) {
            return new ConstantValueAttribute(dis, attname_idx);
         }
         if (attname.equals("Code") ) {
            // Only the Code attribute is also handed the constant pool.
            return new CodeAttribute(dis, attname_idx, cp);
         }
         if (attname.equals("StackMapTable") ) {
            return new StackMapTableAttribute(dis, attname_idx);
         }  
         if (attname.equals("Exceptions") ) {
            return new ExceptionsAttribute(dis, attname_idx);
         }  
         if (attname.equals("InnerClasses") ) {
            return new InnerClassesAttribute(dis, attname_idx);
         }  
         if (attname.equals("EnclosingMethod") ) {
            return new EnclosingMethodAttribute(dis, attname_idx);
         }  
         if (attname.equals("Synthetic") ) {
            return new SyntheticAttribute(dis, attname_idx);
         }  
         if (attname.equals("Signature") ) {
            return new SignatureAttribute(dis, attname_idx);
         }  
         if (attname.equals("LineNumberTable") ) {
            return new LineNumberTableAttribute(dis, attname_idx);
         }  
         if (attname.equals("LocalVariableTable") ) {
            return new LocalVariableTableAttribute(dis, attname_idx);
         }  
         if (attname.equals("Deprecated") ) {
            return new DeprecatedAttribute(dis, attname_idx);
         }  

         // Names matching none of the checks above become UnknownAttribute; the comparisons are
         // case-sensitive.
         return new UnknownAttribute(dis, attname_idx);
      }

      // Only the two name bytes have been consumed at this point, so the stream is left at the
      // attribute body.
      return null;
   }

}
