/*
 * Holds one routine's signature and local scope: a normalised header, its call code, return-type
 * text and forward flag. It also keeps tables of variable types and nested procedures keyed by
 * lowercased names. Because of this, lookups ignore case. A duplicate variable or a missing one
 * raises CompileError.
 */
package org.raltenex.pascal;

import java.util.Hashtable;

/**
 * Identity is the header alone, so routines with the same lowercased name and parameter list are
 * equal whatever their call code, return type or forward flag.
 */
final class Routine {
    /**
     * Maps each lowercased variable name to its type string.
     */
    private Hashtable variables = new Hashtable();
    /**
     * Maps each lowercased procedure header to its TypeDescriptor.
     */
    private Hashtable procedures = new Hashtable();
    private String header;
    private String callCode;
    private String returnType;
    private boolean forward;


    Routine(String routineHeader, String callCode, boolean isForward) {
        // The header must contain '(' and ')'. For "Sum(II)I", ')' is at 6, so indexOfRight is 7,
        // and '(' is at 3. That yields the header "sum(II)" and the return type "I".
        int indexOfRight = routineHeader.lastIndexOf(')') + 1;
        int indexOfLeft = routineHeader.lastIndexOf('(');

        //имя в нижнем регистре, список параметров без изменений
        this.header = routineHeader.substring(0, indexOfLeft).toLowerCase()
                + routineHeader.substring(indexOfLeft, indexOfRight);

        this.callCode = callCode;

        //всё после закрывающей скобки
        this.returnType = routineHeader.substring(indexOfRight);
        this.forward = isForward;
    }

    Routine(String routineHeader, String callCode) {
        this(routineHeader, callCode, false);
    }

    public final boolean isForward() {
        return forward;
    }

    final String getReturnType() {
        return returnType;
    }

    public final String getCallCode() {
        return callCode;
    }

    public final boolean equals(Object other) {
        if (other == null) return false;
        if (this.getClass() != other.getClass()) return false;
        final Routine routine = (Routine) other;
        if ((this.header == null) ? (routine.header != null) : !this.header.equals(routine.header)) return false;
        return true;
    }

    public final int hashCode() {
        int hash = 3;
        // The hash comes from the header alone, which keeps it consistent with equals().
        hash = 53 * hash + (header != null ? this.header.hashCode() : 0);
        return hash;
    }

    final void addVariable(String name, String type) throws CompileError {
        // put() stores the new type before the check, so the duplicate's type is already in the
        // table when the error is thrown.
        Object oldVariable = variables.put(name.toLowerCase(), type);
        if (oldVariable != null)
            throw new CompileError("Переопределение переменной " + name + " в функции " + header);
    }

    final String getVariable(String name) throws CompileError {
        String type = (String) variables.get(name.toLowerCase());
        if (type == null)
            throw new CompileError("Переменная " + name + " не найдена в функции " + header);
        // Any type starting with "I" is returned as plain "I", so a stored "Ifoo" comes back as
        // "I".
        if (type.startsWith("I"))
            type = "I";
        return type;
    }

    final String getHeader() {
        return header;
    }

    final void addProcedure(String header, TypeDescriptor type) {
        procedures.put(header.toLowerCase(), type);
    }

    final boolean hasVariable(String name) {
        return variables.containsKey(name.toLowerCase());
    }

    /**
     * The argument is ignored, and forward is always set to false.
     */
    final void clearForward(boolean value) {
        this.forward = false;
    }
}
