/*
 * A constant entry with tag 1 holding one string, read from and written to a stream in the
 * modified UTF-8 form of readUTF and writeUTF. Its hash is computed once in either constructor,
 * and equality compares only the string.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Utf8Constant extends ConstantEntry {
   private final String value;
   private final int hash;

   public Utf8Constant(DataInputStream dis) throws IOException {
      this.value = dis.readUTF();
      // value is final, so the hash is computed once here and hashCode returns it.
      this.hash = this.getClass().hashCode() * 31 ^ this.value.hashCode() * 37;
   }

   public Utf8Constant(String value) {
      this.value = value;
      this.hash = this.getClass().hashCode() * 31 ^ this.value.hashCode() * 37;
   }

   @Override
   public final int getTag() {
      return 1;
   }

   public final String getValue() {
      return this.value;
   }

   @Override
   public final void write(DataOutputStream dos) throws IOException {
      // The tag byte comes first, so write output matches the layout that the stream constructor
      // expects after the tag has been read.
      dos.writeByte(1);
      dos.writeUTF(this.value);
   }

   @Override
   public final int hashCode() {
      return this.hash;
   }

   @Override
   public final boolean equals(Object o) {
      if (o == this) {
         return true;
      } else {
         // A null or non-Utf8Constant argument fails the instanceof test and gives false.
         return !(o instanceof Utf8Constant) ? false : this.value.equals(((Utf8Constant)o).value);
      }
   }

   @Override
   public final String toString() {
      return new StringBuffer().append("UTF8 : value=").append(this.value).toString();
   }
}
