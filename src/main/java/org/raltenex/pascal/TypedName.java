package org.raltenex.pascal;

/**
 * Named value whose equality and hash use only the name, so two entries with equal names are
 * taken as the same key.
 */
final class TypedName {
   private String name;
   private String type;
   private String value;

   public TypedName(String name, String type, String value) {
      this.name = name;
      this.type = type;
      this.value = value;
   }

   public final String toString() {
      return this.value;
   }

   public final boolean equals(Object obj) {
      if(obj == null) {
         return false;
      } else if(this.getClass() != obj.getClass()) {
         return false;
      } else {
         TypedName other = (TypedName)obj;
         if((this.name == null)?other.name != null:!this.name.equals(other.name)) {
            return false;
         } else {
            return true;
         }
      }
   }

   public final int hashCode() {
      int hash = 7;
      hash = 59 * hash + (this.name != null?this.name.hashCode():0);
      return hash;
   }

   /**
    * Returns the type code, not the name.
    */
   public final String getType() {
      return this.type;
   }

   public final String getValue() {
      return this.value;
   }
}
