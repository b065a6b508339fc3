package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
  *  Constant pool entry referring to a method by its class index and
  *  its name-and-type index.
  */
public class MethodRefConstant extends BaseConstantRef {

   MethodRefConstant(DataInputStream dis) throws IOException {
      super(dis);
   }

   MethodRefConstant(int cl_index, int nameandtype_index) {
      super(cl_index, nameandtype_index);
   }

   /**
    * Tag 10 identifies a method reference entry in the constant pool.
    */
   public int getTag() {
      return 10;
   }

   /**
    * Prints the raw pool indices, not the resolved class or method names.
    */
   public String toString() {
      return "MethodRef : class="+getClassIndex()+" : nameandtype="+getNameAndTypeIndex();
   }
}
