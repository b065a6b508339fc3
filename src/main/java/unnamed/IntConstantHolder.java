/*
 * Final ArrayBase subclass adding only a package-private size constructor.
 */
package unnamed;

public final class IntConstantHolder extends ArrayBase {

   IntConstantHolder(int size) {
      super(size);
   }

}
