package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class represents a Java Class file in its entirety.  It can be read,
 * manipulated, and written.
 */
public final class ClassFile extends ProgressReporter
{
    /**
     * Fields mirror the class file layout in the order read and write handle them; each count is
     * kept separately from its array length.
     */
    private int magic;
    private int minorVersion;
    private int majorVersion;
    private int constantPoolCount;
    private ConstantEntry[] constantPool;
    private int accessFlags;
    private int thisClass;
    private int superClass;
    private int interfacesCount;
    private int[] interfaces;
    private int fieldsCount;
    private FieldInfo[] fields;
    private int methodsCount;
    private MethodInfo[] methods;
    private int attributesCount;
    private ClassAttribute[] attributes;

    public final void read(DataInputStream input) throws IOException
    {
        this.magic = input.readInt();
        step();report("Readed Magic");
        this.minorVersion = input.readUnsignedShort();
        this.majorVersion = input.readUnsignedShort();
        step();report("Readed Version");        
        this.constantPoolCount = input.readUnsignedShort();
        // Sized for the largest count an unsigned short allows, so addConstant can append past the
        // read entries without growing the array; slot 0 stays null.
        this.constantPool = new ConstantEntry[65536];//Max Constants
        // Starts at 1 because pool index 0 is never used; constantPoolCount is one more than the
        // last used index.
        for (int i = 1; i < constantPoolCount; ++i) {
            ConstantEntry entry = null;
            // A tag with no case leaves entry null, so that slot stays null and later writes or
            // lookups over it will fail.
            switch (input.readUnsignedByte()) {
                case 7: // CONSTANT_Class
                    entry = new ConstantClass(input);
                    break;
                case 9: // CONSTANT_Fieldref
                    entry = new FieldRefConstant(input);
                    break;
                case 10: // CONSTANT_Methodref
                    entry = new MethodRefConstant(input);
                    break;
                case 11: // CONSTANT_InterfaceMethodref
                    entry = new InterfaceMethodRefConstant(input);
                    break;
                case 8: // CONSTANT_String
                    entry = new StringConstant(input);
                    break;
                case 3: // CONSTANT_Integer
                    entry = new IntegerConstant(input);
                    break;
                case 4: // CONSTANT_Float
                    entry = new FloatConstant(input);
                    break;
                case 5: // CONSTANT_Long
                    entry = new ConstantLong(input);
                    break;
                case 6: // CONSTANT_Double
                    entry = new DoubleConstant(input);
                    break;
                case 12: // CONSTANT_NameAndType
                    entry = new NameAndTypeConstant(input);
                    break;
                case 1: // CONSTANT_Utf8
                    entry = new Utf8Constant(input);
                    break;
                case 15: // CONSTANT_MethodHandle
                    entry = new RawConstant(15, input, 3);
                    break;
                case 16: // CONSTANT_MethodType
                    entry = new RawConstant(16, input, 2);
                    break;
                case 18: // CONSTANT_InvokeDynamic
                    entry = new RawConstant(18, input, 4);
                    break;
            }
            // Reports before storing, so the progress message shows the entry even when it is
            // null.
            step();report("Readed cpInfo "+entry);
            constantPool[i] = entry;
            /* Longs and Doubles take up two spaces in the constant pool.
               The second space is filled with the element from the
               preceeding slot. */
            if (constantPool[i] instanceof DoubleConstant
                || constantPool[i] instanceof ConstantLong)
                constantPool[++i] = constantPool[i - 1];
        }
        step();report("Readed ConstantPool");
        
        // The order of these reads must match the class file layout exactly; reordering shifts
        // every later field.
        this.accessFlags = input.readUnsignedShort();
        step();report("Readed Access");
        this.thisClass = input.readUnsignedShort();
        step();report("Readed This");
        this.superClass = input.readUnsignedShort();
        step();report("Readed Super");
        readInterfaces(input);
        step();report("Readed Interfaces");
        // Fields, methods and attributes are passed the pool so they can resolve their own name
        // indices while reading.
        readFields(input, constantPool);
        step();report("Readed Fields");
        readMethods(input, constantPool);
        step();report("Readed Methods");
        readAttributes(input, constantPool);
        step();report("Readed Attributes");
        
        // A null report marks the end of the read.
        step();report(null);
    }

    /**
     * Writes in the same order read consumes, so an unmodified read followed by write reproduces
     * the same layout.
     */
    public final void write(DataOutputStream output) throws IOException
    {
        output.writeInt(this.magic);
        step();report("Writed Magic");
        output.writeShort(this.minorVersion);
        output.writeShort(this.majorVersion);
        step();report("Writed Version");        
        // Uses the current count, so constants added by addConstant are written too.
        output.writeShort(this.constantPoolCount);
        // Every slot from 1 to count minus 1 must be non-null except the second half of a long or
        // double, which is skipped here.
        for (int i = 1; i < constantPoolCount; ++i) {
            constantPool[i].write(output);
            step();report("Writed cpInfo "+constantPool[i]);
            //Longs and Doubles take up two spaces in the constant pool.
            if (constantPool[i] instanceof DoubleConstant
                || constantPool[i] instanceof ConstantLong)
                ++i;
        }
        step();report("Writed Constant pool");
        output.writeShort(this.accessFlags);
        step();report("Writed Access flags");
        output.writeShort(this.thisClass);
        step();report("Writed This");
        output.writeShort(this.superClass);
        step();report("Writed Super");
        writeInterfaces(output);
        step();report("Writed Interfaces");
        writeFields(output);
        step();report("Writed Fields");
        writeMethods(output);
        step();report("Writed Methods");
        writeAttributes(output);
        step();report(null);
    }
    
    /**
     * The code length passed on is always the full array length.
     */
    public final void setMethodCode(int index, int[] code) {
        MethodInfo method = methods[index];
    	step();report("setMethodCode("+index+",code);");
        method.linkTo(code, code.length,this);
    }
    /**
     * Only the first Code attribute of the method is changed; a method without one is left
     * untouched.
     */
    public final void setMethodExceptions(int index,ExceptionEntry[] exceptions) {
    	MethodInfo method = methods[index];
    	for (int a=0; a < method.attributeCount; a++) {
    		if (method.attributes[a] instanceof CodeAttribute) {
    			((CodeAttribute)method.attributes[a]).setExceptions(exceptions, exceptions.length,this);
    			return;
    		}
    	}
    }

    public final int getMethodCount()
    {
        return (methodsCount);
    }
    public final String getMethodName(int methodIndex)
    {
        MethodInfo method = methods[methodIndex];
        return getUtf8At(method.nameIndex);
    }
    public final String getMethodDescriptor(int methodIndex)
    {
        MethodInfo method = methods[methodIndex];
        return (getUtf8At(method.descriptorIndex).replace('/', '.'));
    }    
    /**
     * Replaces the Utf8 entry in place rather than appending, so every other entry that shares
     * that name index also sees the new name.
     */
    public final void setThisClassName(String name)
    {
        if (constantPool[thisClass].getTag() != 7)
            throw(new Error("thisClass points to non-class constant pool entry"));
        int index = ((ConstantClass) constantPool[thisClass]).nameIndex();
        if (constantPool[index].getTag() != 1)
            throw(new Error("thisClass constant pool entry points to non-utf8 constant pool entry"));
        // Converts dotted names to the internal slash form, e.g. a.b.C becomes a/b/C.
        constantPool[index] = new Utf8Constant(name.replace('.', '/'));
    }

    /**
     * Adds a constant to the constant pool and returns the index of the constant within the pool.
     * Supports all primitive wrappers (including String), constant pool entries, class names,
     * and field and method refs.
     *
     * @param obj The object to add to the constant pool.
     * @return Index of the added object in the constant pool.
     */
    public final int addConstant(Object obj)
    {
        ConstantEntry constant;
        // Composite constants add their parts first, recursively, so the indices they hold already
        // exist before the constant itself is stored.
        if (obj instanceof FieldSpec) {
            FieldSpec fSpec = (FieldSpec) obj;
            String fieldType = toTypeSignature(fSpec.type);
        	int nameIndex = addConstant(new Utf8Constant(fSpec.name));
        	int typeIndex = addConstant(new Utf8Constant(fieldType));
            int nameAndType = addConstant(new NameAndTypeConstant(nameIndex,typeIndex));
            // The owner goes through the ConstantName branch, adding a Class entry and its Utf8
            // name.
            int classIndex = addConstant(fSpec.owner);
            constant = new FieldRefConstant(classIndex,nameAndType);
        } else if (obj instanceof ConstantMethodRef) {
            ConstantMethodRef methodRef = (ConstantMethodRef) obj;
            //Describe method type into string.
            StringBuffer descriptorBuf = new StringBuffer("(");
            ConstantName[] methodParams = methodRef.parameterTypes;
            if (methodParams != null) {
                for (int i = 0; i < methodParams.length; i++) {
                    descriptorBuf.append(toTypeSignature(methodParams[i]));
                }
            }
            descriptorBuf.append(")");
            descriptorBuf.append(toTypeSignature(methodRef.returnType));
            String descriptorStr = descriptorBuf.toString();
            int nameIndex = addConstant(new Utf8Constant(methodRef.name));
            int typeIndex = addConstant(new Utf8Constant(descriptorStr));
            int nameAndTypeRef = addConstant(new NameAndTypeConstant(nameIndex, typeIndex));
            int classIndex = addConstant(methodRef.owner);
            // Interface owners need an InterfaceMethodref tag instead of a Methodref.
            if (methodRef.owner.isInterface) {
                constant = new InterfaceMethodRefConstant(classIndex, nameAndTypeRef);
            } else {
                constant = new MethodRefConstant(classIndex, nameAndTypeRef);
            }
        } else if (obj instanceof ConstantName) {
            ConstantName className = (ConstantName) obj;
            int nameNdx = addConstant(new Utf8Constant(className.name.replace('.', '/')));
            constant = new ConstantClass(nameNdx);
        } else if (obj instanceof String) {
            int index = addConstant(new Utf8Constant((String) obj));
            constant = new StringConstant(index);
        } else if (obj instanceof Integer) {
            constant = new IntegerConstant(((Integer) obj).intValue());
        } else if (obj instanceof Float) {
            constant = new FloatConstant(((Float) obj).floatValue());
        } else if (obj instanceof Long) {
            constant = new ConstantLong(((Long) obj).longValue());
        } else if (obj instanceof Double) {
            constant = new DoubleConstant(((Double) obj).doubleValue());
        } else if (obj instanceof ConstantEntry) {
            constant = (ConstantEntry) obj;
        } else {
            throw new IllegalArgumentException("Invalid Class To Add To Constant Pool");
        }
        // If the constant already exists in the pool, return the existing index
        int index = findConstantIndex(constant);
        // Zero cannot be returned since the search starts at 1; -1 means not found.
        if (index > 0) {
            return (index);
        }
        // A long or double fills two slots and both hold the same object, matching what read does;
        // the returned index is the first slot.
        if (constant instanceof DoubleConstant
              || constant instanceof ConstantLong) {
            constantPool[constantPoolCount] = constant;
            constantPool[constantPoolCount + 1] = constant;
            constantPoolCount += 2;
            return (constantPoolCount - 2);
        }
        constantPool[constantPoolCount] = constant;
        ++constantPoolCount;
        return (constantPoolCount - 1);
    }
    
    /**
     * Sets the maximum stack size for a given method in this <code>ClassFile</code>.
     *
     * @param methodIndex Index of the method whose stack size will be set.
     * @param size Maximum operand stack depth of the method, in stack slots.
     */
    public final void setMaxStack(int methodIndex, int size)
    {
        // Updates every Code attribute of the method, not just the first.
        MethodInfo method = methods[methodIndex];
        for (int i = 0; i < method.attributeCount; ++i) {
            if (method.attributes[i] instanceof CodeAttribute)
                ((CodeAttribute) method.attributes[i]).maxStack = size;
        }
    }
    
    /**
     * Sets the maximum number of local variables for a given method in this <code>ClassFile</code>.
     *
     * @param methodIndex Index of the method whose local variable count will be set.
     * @param size Maximum number of local variable slots of the method.
     */
    public final void setMaxLocals(int methodIndex, int size)
    {
        MethodInfo method = methods[methodIndex];
        for (int i = 0; i < method.attributeCount; ++i) {
            if (method.attributes[i] instanceof CodeAttribute)
                ((CodeAttribute) method.attributes[i]).maxLocals = size;
        }
    }

    /**
     * Gets the maximum number of local variables for a given method in this <code>ClassFile</code>.
     *
     * @param methodIndex Index of the method whose local variable count will be returned.
     * @return Maximum locals of the first code attribute of the method, or 0 if it has none.
     */
    public final int getMaxLocals(int methodIndex)
    {
        MethodInfo method = methods[methodIndex];
        for (int i = 0; i < method.attributeCount; ++i) {
            if (method.attributes[i] instanceof CodeAttribute)
            	return ((CodeAttribute) method.attributes[i]).maxLocals;
        }
        return 0;
    }
    
    /**
     * Gets the descriptor from the name-and-type entry of the FieldRefConstant
     * at this index in the constant pool, with '/' replaced by '.'
     */
    protected final String getFieldDescriptorAt(int constantPoolIndex) {
    	// Follows Fieldref to NameAndType to Utf8 and returns the field descriptor from it, not
    	// the owner class name.
    	return ((Utf8Constant)constantPool[
    					((NameAndTypeConstant)constantPool[
    						((FieldRefConstant)constantPool[constantPoolIndex]).getNameAndTypeIndex()
    					]).getDescriptorIndex()
				]).getValue().replace('/','.');
    }
    /**
     * Gets the number of slots taken by a value of the type this descriptor starts with
     */
    protected final int getDescriptorSlots(String descriptorField) {
    	// Only the first character is looked at, so the argument must start with a type code; e.g.
    	// "J" gives 2.
    	return slotSizeOf(descriptorField.charAt(0));
    }
    private static int slotSizeOf(char typeDescriptor) {
        switch(typeDescriptor) {
        case 'V': // void
            return 0;
        case 'B': // byte
        case 'C': // char
        case 'I': // int
        case 'F': // float
        case 'S': // short
        case 'Z': // boolean
        // An array takes one slot whatever its element type.
        case '[': // array
        	//arrays are treated as references
        case 'L': // object/class
            return 1; // object
        case 'D': // double
        case 'J': // long
            return 2;
        // Any other character, including '(' or an empty descriptor, is rejected with an
        // exception.
        default: // shouldn't happen
            throw new IllegalStateException();
        }
    }
    /**
     * Gets the value of the Utf8Constant at this index in the constant pool
     */
    protected final String getUtf8At(int constantPoolIndex) {
    	return ((Utf8Constant)constantPool[constantPoolIndex]).getValue();
    }
    public final void addField(FieldInfo newField)
    {
        // Grows by only one slot each time, so repeated adds copy the array every time.
        if (fields.length <= fieldsCount) {
            FieldInfo[] oldFields = fields;
            fields = new FieldInfo[fieldsCount + 1];
            System.arraycopy(oldFields, 0, fields, 0, fieldsCount);
        }
        fields[fieldsCount++] = newField;
    }
    
    public final int addMethod(MethodInfo newMethod)
    {                
        if (methods.length <= methodsCount) {
            MethodInfo[] oldMethods = methods;
            methods = new MethodInfo[methodsCount + 1];
            System.arraycopy(oldMethods, 0, methods, 0, methodsCount);
        }
        methods[methodsCount++] = newMethod;
        return (methodsCount - 1);
    }
    
    /**
     * Gets the descriptor from the name-and-type entry of the MethodRefConstant
     * at this index in the constant pool, with '/' replaced by '.'
     */
    protected final String getMethodDescriptorAt(int constantPoolIndex) {
    	// Same chain as getFieldDescriptorAt but for a Methodref; the result is the method descriptor,
    	// not the class name.
    	return ((Utf8Constant)constantPool[
    					((NameAndTypeConstant)constantPool[
    						((MethodRefConstant)constantPool[constantPoolIndex]).getNameAndTypeIndex()
    					]).getDescriptorIndex()
				]).getValue().replace('/','.');
    }
    /**
     * Gets the number of stack slots the method will pop off (and possibly also push)
     * the operand stack.
     * method descriptors are in the form: (arg1type[arg2type...])resulttype
     */
    protected final int getStackDelta(String methodDescriptor) {
    	// Result is arguments minus return slots; e.g. (IJ)D gives 3 - 2 = 1, (I)V gives 1.
    	int stackSize=countArgSlots(methodDescriptor);
    	//work out what to do with the return value
    	for (int i=0; i < methodDescriptor.length(); ++i) {
    		char c = methodDescriptor.charAt(i);
    		if (c == ')') {
    			// The return type code is the character right after ')'.
    			return stackSize - slotSizeOf(methodDescriptor.charAt(i+1));
    		}
    	}
    	throw new IllegalStateException("Invalid method descriptor");
    }
    /**
     * Returns the number of stack slots used by args of the specified method.
     * method descriptors are in the form: (arg1type[arg2type...])resulttype
     * @param methodDescriptor descriptor of the method
     * @return number of argument slots
     */
    static int countArgSlots(String methodDescriptor) {
        // Counts slots, not arguments: long and double add 2. E.g. (I[JLjava/lang/String;)V gives
        // 1 + 1 + 1 = 3.
        int arguments = 0;
        int strLen = methodDescriptor.length();
        for (int i = 0; i < strLen; ++i) {
            char c = methodDescriptor.charAt(i);
            switch (c) {
                case '[':
                    char b;
                    // Skips all leading '[' so a multi-dimensional array counts once; its element
                    // type is not counted separately.
                    do {
                        b = methodDescriptor.charAt(++i);
                    } while (b == '[');
                    // For an object element type, skips to the closing ';' so letters in the class
                    // name are not counted as types.
                    if (b == 'L')
                        while (methodDescriptor.charAt(++i) != ';')
                        ;
                    ++arguments;
                    break;
                case 'L':
                    while (methodDescriptor.charAt(++i) != ';')
                    ;
                    ++arguments;
                    break;
                case 'I':
                case 'C':
                case 'S':
                case 'Z':
                case 'B':
                case 'F':
                    ++arguments;
                    break;
                case 'D':
                case 'J':
                    arguments += 2;
                    break;
                case ')':
                    return (arguments);
                // '(' and any other character are ignored.
                default:
                    break;
            }
        }
        // Reached only when no ')' is found.
        throw new IllegalStateException("Invalid method descriptor");
    }
    /**
     * Gets the type signature for the given class/type name, with classes
     * in the internal format.
     */
    private static String toTypeSignature(ConstantName type) {
        String typeName = type.name;
        // Array names are passed through with dots converted; they must already be in descriptor
        // form such as [I.
        if (typeName.indexOf('[')>=0) {
            // Array - already in internal format
            return typeName.replace('.','/');
        }
        if (typeName.equals("B")) {
            return "B"; //byte
        } else if (typeName.equals("C")) {
            return "C"; //char
        } else if (typeName.equals("D")) {
            return "D"; //double
        } else if (typeName.equals("F")) {
            return "F"; //float
        } else if (typeName.equals("I")) {
            return "I"; //int
        } else if (typeName.equals("J")) {
            return "J"; //long
        } else if (typeName.equals("S")) {
            return "S"; //short
        } else if (typeName.equals("Z")) {
            return "Z"; //boolean        
        } else if (typeName.equals("V")) {
            return "V"; //void        
        }
        // class
        return typeName.replace('.','/');
    }
    /**
     * Stops at the first equal entry; a long or double matches its first slot.
     */
    private int findConstantIndex(ConstantEntry constant)
    {
        int result = -1;
        for (int i = 1; i < constantPoolCount; ++i) {
            // Throws if a slot below the count is null, as with an unrecognised tag on read.
            if ((constantPool[i].equals(constant))) {
                result = i;
                break;
            }
        }
        return (result);
    }

    private void readInterfaces(DataInputStream input) throws IOException
    {
        this.interfacesCount = input.readUnsignedShort();
        this.interfaces = new int[interfacesCount];
        for (int i = 0; i < interfacesCount; ++i)
            this.interfaces[i] = input.readUnsignedShort();
    }

    private void writeInterfaces(DataOutputStream output) throws IOException
    {
        output.writeShort(this.interfacesCount);
        for (int i = 0; i < interfacesCount; ++i)
            output.writeShort(this.interfaces[i]);
    }

    private void readFields(DataInputStream input, ConstantEntry[] constantPool) throws IOException
    {
        this.fieldsCount = input.readUnsignedShort();
        fields = new FieldInfo[fieldsCount];
        for (int i = 0; i < fieldsCount; ++i) {
            fields[i] = new FieldInfo(input, constantPool);
            // The field is stored before its name is looked up for the report.
            step();report("Readed Field: "+getUtf8At( fields[i].getNameIndex() ));
        }
    }

    private void writeFields(DataOutputStream output) throws IOException
    {
        output.writeShort(this.fieldsCount);
        for (int i = 0; i < fieldsCount; ++i) {
        	step();report("Writed Field "+fields[i]);
            this.fields[i].write(output);
        }
    }

    private void readMethods(DataInputStream input, ConstantEntry[] constantPool) throws IOException
    {
        this.methodsCount = input.readUnsignedShort();
        methods = new MethodInfo[methodsCount];
        for (int i = 0; i < methodsCount; ++i) {
            methods[i] = new MethodInfo(input, constantPool);
            step();report("Readed Method: "+getMethodName(i) );
        }
    }

    private void writeMethods(DataOutputStream output) throws IOException
    {
        output.writeShort(this.methodsCount);
        for (int i = 0; i < methodsCount; ++i) {
        	step();report("Writed Method "+methods[i]);
            this.methods[i].write(output);
        }
    }

    private void readAttributes(DataInputStream input, ConstantEntry[] constantPool) throws IOException
    {
        this.attributesCount = input.readUnsignedShort();
        attributes = new ClassAttribute[attributesCount];
        for (int i = 0; i < attributesCount; ++i) {
            attributes[i] = ClassAttribute.readAttribute(input, constantPool);
        }
    }

    private void writeAttributes(DataOutputStream output) throws IOException
    {
        output.writeShort(this.attributesCount);
        for (int i = 0; i < attributesCount; ++i)
            attributes[i].write(output);
    }

    /**
     * A method handle, method type or invokedynamic entry, kept as the bytes after its tag so
     * the entries after it read right and it writes back the same.
     */
    private static final class RawConstant extends ConstantEntry
    {
        private final int tag;
        private final byte[] bytes;

        RawConstant(int tag, DataInputStream input, int length) throws IOException
        {
            this.tag = tag;
            this.bytes = new byte[length];
            input.readFully(this.bytes);
        }

        public final int getTag()
        {
            return this.tag;
        }

        public final void write(DataOutputStream output) throws IOException
        {
            output.writeByte(this.tag);
            output.write(this.bytes);
        }
    }
}
