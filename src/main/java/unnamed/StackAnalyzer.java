package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One entry in the LocalVariableTable.
 */
public class StackAnalyzer {
	private int startPc;
	private int length;
	private int nameIndex;
	private int descriptorIndex;
	private int index;

	StackAnalyzer(DataInputStream d) throws IOException {
		// Field order follows the LocalVariableTable entry layout, and write emits the fields in
		// the same order.
		startPc = d.readUnsignedShort();
		length = d.readUnsignedShort();
		nameIndex = d.readUnsignedShort();
		descriptorIndex = d.readUnsignedShort();
		index = d.readUnsignedShort();
	}

	public final void write(DataOutputStream dos) throws IOException {
		dos.writeShort(startPc);
		dos.writeShort(length);
		dos.writeShort(nameIndex);
		dos.writeShort(descriptorIndex);
		dos.writeShort(index);
	}

	public StackAnalyzer() {
	}
	
	/**
	 * Returns the deepest operand stack seen while walking from offset. It throws Error when
	 * depths disagree or a jump lands inside an instruction.
	 */
	public static int computeMaxStack(int [] code, int offset, ClassFile classFile) {
	    int deltaTable[] = new int[code.length];
	    for ( int x = 0; x < deltaTable.length; x++ ) deltaTable[x] = Integer.MIN_VALUE;
	    int depthTable[] = new int[code.length];
	    for ( int x = 0; x < depthTable.length; x++ ) depthTable[x] = Integer.MIN_VALUE;
	    
	    // build work map
	    try {
		    for ( int x = 0; x < depthTable.length; x+=Opcodes.instructionLength(code,x) ) {
		        int dynamicDelta = 0, opcode = Opcodes.opcodeAt(code, x);
		        // opcodeAt gives 48879 for field and invoke instructions, whose delta comes from
		        // the referenced descriptor.
		        if ( opcode == 48879 ) {
		            // Field access and invoke instructions have a stack effect that depends on the referenced descriptor
		            int refIndex;
		            switch ( code[x] ) {
		            	case 178: // getstatic
		            	case 179: // putstatic
		            	case 181: // putfield
		            	case 180: // getfield
		            	    refIndex = (code[x+1]<<8)|code[x+2];
		            	    dynamicDelta = classFile.getDescriptorSlots(classFile.getFieldDescriptorAt(refIndex)); break;
		            		
		            	case 185: // invokeinterface
		            	case 184: // invokestatic
		            	case 183: // invokespecial
		            	case 182: // invokevirtual
		            		refIndex = (code[x+1]<<8)|code[x+2];
		                	dynamicDelta = classFile.getStackDelta(classFile.getMethodDescriptorAt(refIndex)); break;
		                	
		            	default: throw new IllegalStateException();
		            }
		            // Turns the slot count into a net delta: invokes other than invokestatic also
		            // pop the receiver, getfield pops the object ref, putfield pops the value and
		            // the ref.
		            switch ( code[x] ) {
		            	case 182: 
		            	case 183: 
		            	case 185: dynamicDelta = -dynamicDelta - 1; break;
		            	case 184: dynamicDelta = -dynamicDelta; break;
		            	case 180: --dynamicDelta; break;
		            	case 181: dynamicDelta = -dynamicDelta - 1; break;
		            	case 178: break;
		            	case 179: dynamicDelta = -dynamicDelta; break;
		            	default: dynamicDelta = 0; break;
		            }
		            opcode = dynamicDelta;
		        }
		        // Offsets inside operands keep MIN_VALUE, so a jump there is caught below.
		        deltaTable[x] = opcode;
		    }
	    } catch ( Exception e ) { 
	    	// the table ends at the first instruction that cannot be decoded
	    }
	    
	    int maxDepth = 0, stackDepth = 0;
	    // depthTable[x] is the depth after instruction x runs; revisiting x must give the same
	    // value.
	    for ( int x = offset; x < depthTable.length; x = x + Opcodes.instructionLength(code,x) ) {
	        int offs = Opcodes.jumpOffset(code,x); // 0 if the instruction does not jump
	        if ( deltaTable[x] == Integer.MIN_VALUE ) throw new Error("Invalid offset, not an opcode");
	        stackDepth += deltaTable[x]; 
	        
	        if ( depthTable[x] != Integer.MIN_VALUE && stackDepth != depthTable[x] ) throw new Error("Stack Depth Mismatch");
	        depthTable[x] = stackDepth;
	        
	        maxDepth = Math.max(maxDepth, stackDepth);
	        
	        // Check to see if the current position is a jump
	        if ( Opcodes.isBranch(code[x]) ) {
	            // Set the deeper stack depth path
	            if ( deltaTable[x+offs] == Integer.MIN_VALUE ) throw new Error("No valid opcode at jump offset");
	            if ( depthTable[x+offs] != Integer.MIN_VALUE && depthTable[x+offs] != stackDepth + deltaTable[x+offs] ) throw new Error("Stack Irregularity In Jump");
	            // The target's entry is set to the depth after the target runs, to match the
	            // meaning of depthTable.
	            depthTable[x + offs] = stackDepth + deltaTable[x+offs];
	        }
	        else if ( offs != 0 ) {
	            // Set the deeper stack depth path
	            if ( deltaTable[x+offs] == Integer.MIN_VALUE ) throw new Error("No valid opcode at jump offset");
	            if ( depthTable[x+offs] != Integer.MIN_VALUE && depthTable[x+offs] != stackDepth + deltaTable[x+offs] ) throw new Error("Stack Irregularity In Jump");
	            depthTable[x + offs] = stackDepth + deltaTable[x+offs];
	            
	            // Skip to the next instruction with a known stack depth
	            int nx = x + Opcodes.instructionLength(code, x);
	            while ( nx < depthTable.length && depthTable[nx] == Integer.MIN_VALUE ) nx = nx + Opcodes.instructionLength(code, nx);
	            // A jump with no later known depth ends the scan.
	            if ( nx >= depthTable.length ) break;
	            // The for-loop then steps past nx, whose after-depth is already known, so scanning
	            // resumes at the instruction after it.
	            x = nx;
	            stackDepth = depthTable[nx];
	        } else if ( Opcodes.isTerminal(code[x]) ) {
	            // Skip to the next instruction with a known stack depth
		        int nx = x + Opcodes.instructionLength(code,x);
		        while ( nx < depthTable.length && depthTable[nx] == Integer.MIN_VALUE ) nx += Opcodes.instructionLength(code,nx);
		        // A terminal instruction with no later known depth ends the scan.
		        if ( nx >= depthTable.length ) break;
	            x = nx;
	            stackDepth = depthTable[nx];
	        }
	    }
	    return maxDepth;
	}	
}
