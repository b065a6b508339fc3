/*
 * Table of callable routines keyed by signature text such as "writeln(I)V", each holding the
 * bytecode text emitted at a call. The constructor pre-registers write and writeln for String,
 * int, char and float, plus an argument-free writeln. User routines enter through registerMarker,
 * and register enforces the forward-declaration rule. Lookups try the exact key first, then a key
 * with parameter types widened to the registered forms.
 */
package org.raltenex.pascal;

import java.util.Hashtable;

import unnamed.MemberRef;
import unnamed.ObjectArrayList;
import unnamed.Sequence;

public final class ProcedureTable {
   /**
    * Maps a full header (name, parameter types, return type) to its Routine; keys are used exactly
    * as given.
    */
   private Hashtable procedures = new Hashtable();

   public ProcedureTable() {
      try {
         // Each snippet expects the argument already on the stack: getstatic pushes System.out
         // above it, and swap places the receiver under the argument for invokevirtual.
         this.registerCode("writeln(Ljava/lang/String;)V", "getstatic java/lang/System/out Ljava/io/PrintStream;\nswap\ninvokevirtual java/io/PrintStream/println(Ljava/lang/String;)V");
         this.registerCode("writeln(I)V", "getstatic java/lang/System/out Ljava/io/PrintStream;\nswap\ninvokevirtual java/io/PrintStream/println(I)V");
         this.registerCode("writeln(C)V", "getstatic java/lang/System/out Ljava/io/PrintStream;\nswap\ninvokevirtual java/io/PrintStream/println(C)V");
         // Pascal real maps to F, so the value is printed with println(F).
         this.registerCode("writeln(F)V", "getstatic java/lang/System/out Ljava/io/PrintStream;\nswap\ninvokevirtual java/io/PrintStream/println(F)V");
         this.registerCode("write(Ljava/lang/String;)V", "getstatic java/lang/System/out Ljava/io/PrintStream;\nswap\ninvokevirtual java/io/PrintStream/print(Ljava/lang/String;)V");
         this.registerCode("write(I)V", "getstatic java/lang/System/out Ljava/io/PrintStream;\nswap\ninvokevirtual java/io/PrintStream/print(I)V");
         this.registerCode("write(C)V", "getstatic java/lang/System/out Ljava/io/PrintStream;\nswap\ninvokevirtual java/io/PrintStream/print(C)V");
         this.registerCode("write(F)V", "getstatic java/lang/System/out Ljava/io/PrintStream;\nswap\ninvokevirtual java/io/PrintStream/print(F)V");
         // No argument is on the stack, so no swap is needed.
         this.registerCode("writeln()V", "getstatic java/lang/System/out Ljava/io/PrintStream;\ninvokevirtual java/io/PrintStream/println()V");
      } catch (CompileError e) {
         e.printStackTrace();
      }

   }

   public final String getReturnType(String id) throws CompileError {
      return this.findProcedure(id).getReturnType();
   }

   /**
    * Example: "writeln(D)V" is not found directly, D is widened to F, and "writeln(F)V" is found.
    * "write([I)V" becomes "write(Ljava/lang/Object;)V", which the constructor does not register,
    * so that lookup throws.
    */
   private Routine findProcedure(String id) throws CompileError {
      Routine readProc;
      if((readProc = (Routine)this.procedures.get(id)) == null) {
         // Retry with the parameter types widened to the registered forms
         int paramStart = id.indexOf('(') + 1;
         int paramEnd = id.lastIndexOf(')');
         // The substring holds no parentheses, so parseParamTypes starts at index 0 and ends at
         // its length.
         String[] types = parseParamTypes(id.substring(paramStart, paramEnd));

         for(int i = 0; i < types.length; ++i) {
            // Types that typeWidth ranks below I, other than F, become I; String is kept, and
            // every other class or array type becomes Object.
            if(PascalCompiler.typeWidth(types[i]) < PascalCompiler.typeWidth("I") && !types[i].equals("F")) {
               types[i] = "I";
            } else if(types[i].equals("D")) {
               types[i] = "F";
            } else if (types[i].startsWith("[") || types[i].startsWith("L") && !types[i].equals("Ljava/lang/String;")) {
               types[i] = "Ljava/lang/Object;";
            }
         }

         String joined = MemberRef.join("", types);
         // The key is rebuilt as the text up to '(', the joined types, and the text from ')'
         // onward.
         readProc = (Routine)this.procedures.get(id.substring(0, paramStart) + joined + id.substring(paramEnd, id.length()));
      }

      if(readProc == null) {
         throw new CompileError("Процедура или функция " + id + " не найдены");
      } else {
         return readProc;
      }
   }

   /**
    * Hashtable.put stores p and returns any earlier routine under the same header. A repeat is
    * accepted only when the earlier one was forward and p is not; in that case the earlier one's
    * forward flag is cleared. Any other repeat, such as two bodies or a forward after a body,
    * throws.
    */
   final void register(Routine p) throws CompileError {
      Routine existing;
      if((existing = (Routine)this.procedures.put(p.getHeader(), p)) != null) {
         if(!existing.isForward() || p.isForward()) {
            throw new CompileError("Переопределение функции " + p.getHeader());
         }

         existing.clearForward(false);
      }

   }

   final boolean contains(String id) {
      return this.procedures.containsKey(id);
   }

   /**
    * Splits a descriptor into one type code per parameter, ignoring the return type. For example,
    * "(I[Ljava/lang/String;C)V" gives "I", "[Ljava/lang/String;" and "C". Without ')' the text
    * runs to its end.
    */
   static String[] parseParamTypes(String descriptor) {
      int paramStart = (descriptor = descriptor.trim()).indexOf('(') + 1;
      int paramEnd;
      if((paramEnd = descriptor.lastIndexOf(')')) < 0) {
         paramEnd = descriptor.length();
      }

      String str = descriptor.substring(paramStart, paramEnd);
      Sequence results = new ObjectArrayList();
      StringBuffer token = new StringBuffer();

      for(paramStart = 0; paramStart < str.length(); ++paramStart) {
         token.delete(0, token.length());
         switch(str.charAt(paramStart)) {
         // An array's brackets and its element type make one token; an element class goes on
         // to the 'L' case.
         case '[':
            // Adds one '[' per array dimension and leaves the index on the element type, so "[[I"
            // gives the token "[[I".
            while(true) {
               token.append('[');
               ++paramStart;
               if(str.charAt(paramStart) != '[') {
                  break;
               }
            }

            if(str.charAt(paramStart) != 'L') {
               token.append(str.charAt(paramStart));
               break;
            }
         case 'L':
            // Collects the class name from 'L' up to and including ';'; the index is then stepped
            // back so the loop increment lands after ';'.
            token.append('L');
            // The post-increment tests a character and then moves past it, so ';' is appended
            // before the loop exits one step beyond it.
            while(str.charAt(paramStart++) != ';') {
               token.append(str.charAt(paramStart));
            }

            --paramStart;
            break;
         default:
            token.append(str.charAt(paramStart));
         }

         // Every pass adds exactly one token, so the array length equals the number of parameters.
         results.add(token.toString());
      }

      String[] param = new String[results.size()];
      results.toArray(param);
      return param;
   }

   final String getCallCode(String id) throws CompileError {
      return this.findProcedure(id).getCallCode();
   }

   /**
    * Registers a non-forward routine with fixed bytecode; a second registration of the same header
    * throws.
    */
   final void registerCode(String name, String bytecode) throws CompileError {
      this.register(new Routine(name, bytecode));
   }

   /**
    * A forward marker followed by a non-forward marker for the same header passes register's
    * check.
    */
   final void registerMarker(String header, boolean forward) throws CompileError {
      // Calls made before the body is compiled get the invokestatic the body is compiled to.
      this.register(new Routine(header, "invokestatic FW/" + header, forward));
   }
}
