/*
 * Field table for one record: field names and the record name are lowercased, so lookups ignore
 * case, and a repeated name or a missing field raises a CompileError that names the record.
 */
package org.raltenex.pascal;

import java.util.Hashtable;

public final class SymbolTable {
   private String name;
   private Hashtable variables = new Hashtable();

   public SymbolTable(String source) {
      this.name = source.toLowerCase();
   }

   public final String getName() {
      return this.name;
   }

   public final void declare(String variable, String type) throws CompileError {
      Object previous;
      if((previous = this.variables.put(variable.toLowerCase(), type)) != null) {
         throw new CompileError("Переопределение переменной " + variable + " в записи " + this.name);
      }
   }

   public final String lookup(String variable) throws CompileError {
      String type;
      if((type = (String)this.variables.get(variable.toLowerCase())) == null) {
         throw new CompileError("Переменная " + variable + " не найдена в записи " + this.name);
      } else {
         return type;
      }
   }
}
