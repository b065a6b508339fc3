package org.raltenex.pascal;

/**
 * Pairs a field's Java type with its owner name and array length, converting between one-letter
 * JVM type codes and Java type names in both directions.
 */
final class TypeDescriptor {
   private String javaName;
   private int length;
   private String owner;

   /**
    * Primitive codes map to Java keywords; any other code is taken as "L...;" form. The owner and
    * length are stored unchanged.
    */
   TypeDescriptor(String typeName, String ownerName, int arrayLength) {
      if(typeName.equals("Z")) {
         this.javaName = "boolean";
      } else if(typeName.equals("B")) {
         this.javaName = "byte";
      } else if(typeName.equals("S")) {
         this.javaName = "short";
      } else if(typeName.equals("C")) {
         this.javaName = "char";
      } else if(typeName.equals("I")) {
         this.javaName = "int";
      } else if(typeName.equals("F")) {
         this.javaName = "float";
      } else if(typeName.equals("J")) {
         this.javaName = "long";
      } else if(typeName.equals("D")) {
         this.javaName = "double";
      } else {
         // Strips the first and last characters, so "Ljava/lang/String;" is stored as
         // "java/lang/String".
         this.javaName = typeName.substring(1, typeName.length() - 1);
      }

      this.owner = ownerName;
      this.length = arrayLength;
   }

   /**
    * Reverses the constructor's mapping: "int" gives "I", and "java/lang/String" is wrapped back
    * to "Ljava/lang/String;".
    */
   final String getTypeCode() {
      if(this.javaName.equals("boolean")) {
         return "Z";
      } else if(this.javaName.equals("short")) {
         return "S";
      } else if(this.javaName.equals("byte")) {
         return "B";
      } else if(this.javaName.equals("char")) {
         return "C";
      } else if(this.javaName.equals("int")) {
         return "I";
      } else if(this.javaName.equals("float")) {
         return "F";
      } else if(this.javaName.equals("double")) {
         return "D";
      } else {
         return this.javaName.equals("long")?"J":"L" + this.javaName + ";";
      }
   }

   final int getLength() {
      return this.length;
   }

   final String getOwnerName() {
      return this.owner;
   }

   final String getJavaName() {
      return this.javaName;
   }

   /**
    * Lengths are not compared, so arrays and scalars of one type with the same owner are equal.
    */
   public final boolean equals(Object obj) {
      if(obj == null) {
         return false;
      } else if(this.getClass() != obj.getClass()) {
         return false;
      } else {
         TypeDescriptor other = (TypeDescriptor)obj;
         if((this.javaName == null)?other.javaName != null:!this.javaName.equals(other.javaName)) {
            return false;
         } else if((this.owner == null)?other.owner != null:!this.owner.equals(other.owner)) {
            return false;
         } else {
            return true;
         }
      }
   }

   /**
    * Built from the same two fields that equals compares, so equal descriptors get equal hashes.
    */
   public final int hashCode() {
      int hash = 5;
      hash = 83 * hash + (this.javaName != null?this.javaName.hashCode():0);
      hash = 83 * hash + (this.owner != null?this.owner.hashCode():0);
      return hash;
   }
}
