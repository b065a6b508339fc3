/*
 * IOException subtype with an optional reason, caught wherever IOException is.
 */
package unnamed;

import java.io.IOException;

public final class ClassFormatException extends IOException {
   public 
      ClassFormatException()
   {
   }

   public 
      ClassFormatException(String reason)
   {
      super(reason);
   }

}
