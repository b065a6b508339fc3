/*
 * Constant-pool field reference with tag 9; the class and name-and-type indices live in
 * BaseConstantRef, which reads them from a stream or takes them directly, and toString prints
 * both.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class FieldRefConstant extends BaseConstantRef {

    FieldRefConstant(DataInputStream d) throws IOException {
        super(d);
    }

    FieldRefConstant(int clsIdx, int natIdx) {
        super(clsIdx, natIdx);
    }

    public final int getTag() {
        return 9;
    }

    public final String toString() {
        return (new StringBuffer()).append("FieldRef : class=").append(getClassIndex()).append(" : nameandtype=").append(getNameAndTypeIndex()).toString();
    }
}
