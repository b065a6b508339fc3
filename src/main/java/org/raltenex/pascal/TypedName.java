package org.raltenex.pascal;

/**
 * Named value whose equality and hash use only the owner, so two entries with equal owners are
 * taken as the same key.
 */
final class TypedName {
   private String owner;
   private String name;
   private String label;

   public TypedName(String ownerName, String instanceName, String ownerType) {
      this.owner = ownerName;
      this.name = instanceName;
      this.label = ownerType;
   }

   public final String toString() {
      return this.label;
   }

   public final boolean equals(Object obj) {
      if(obj == null) {
         return false;
      } else if(this.getClass() != obj.getClass()) {
         return false;
      } else {
         TypedName other = (TypedName)obj;
         if((this.owner == null)?other.owner != null:!this.owner.equals(other.owner)) {
            return false;
         } else {
            return true;
         }
      }
   }

   public final int hashCode() {
      int hash = 7;
      hash = 59 * hash + (this.owner != null?this.owner.hashCode():0);
      return hash;
   }

   /**
    * Returns the instance name, not the owner.
    */
   public final String getOwner() {
      return this.name;
   }

   public final String getLabel() {
      return this.label;
   }
}
