// Stand-in written from this project's callers (cta.anonymizer.AnonSymbolExprFactory): makes the
// symbols that ExprParser meets, holds the parsed expression and evaluates it.
package com.sri.util.expression;

public class SymbolExprFactory implements ExprConstants {
   /** The expression the parser read last; null when there is none or it failed. */
   protected AbstractExpr _abstractExpr;

   public SymbolExprFactory() {
      _abstractExpr = null;
   }

   /**
    * Called by the parser for each identifier. This base knows no declarations, so the symbol is
    * undeclared; subclasses keep a table of declared symbols.
    */
   public SymbolExpr newSymbol(String symName) {
      return new SymbolExpr(ETypeNone, ECodeUndeclared, symName);
   }

   /** Reports a syntax or declaration error. */
   public void yyerror(String msg) {
      System.err.println("Error: " + msg);
   }

   /** 1 when the parsed expression is true with the values loaded into its symbols, else 0. */
   public int evaluate() {
      if (_abstractExpr != null && AbstractExpr.IsTrue(_abstractExpr.value()))
         return 1;
      return 0;
   }
}
