/*
 * Exception carrying a compiler message, optionally tagged with the token where it arose. The
 * two-argument constructor appends the token's text, or its number, or its type character, and
 * then the token's line. The three-argument constructor builds a type-mismatch message in that
 * same form.
 */
package org.raltenex.pascal;

import unnamed.Lexer;

class CompileError extends Exception {
   CompileError(String error, Lexer loc) {
      super(describe(error, loc));
   }

   private static String describe(String error, Lexer loc) {
      StringBuffer s = (new StringBuffer()).append(error).append(" возле ");
      String term;
      // A token with no text is shown by its number. If that number prints as "0.0", as with null
      // text and number 0, the type code cast to a char is shown instead.
      if((term = loc.text) == null) {
         term = Double.toString(loc.number);
      }

      if(term.equals("0.0")) {
         term = String.valueOf((char)loc.type);
      }

      s.append(term).append(" на линии ").append(loc.line);
      return s.toString();
   }

   CompileError(String error) {
      super(error);
   }

   public CompileError(String t, String s, Lexer l) {
      this("Несовместимые типы: \'" + t + "\' -> \'" + s + "\'", l);
   }
}
