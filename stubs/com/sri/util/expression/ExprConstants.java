// Stand-in written from this project's callers (cta.anonymizer.AnonSymbolExpr*): the expression
// codes and types shared by the typed logical expression classes.
package com.sri.util.expression;

/**
 * Expression codes (what a symbol or constant holds) and the types they check as.
 */
public interface ExprConstants {
   byte ECodeUndeclared = 0;
   byte ECodeString = 1;
   byte ECodeReal = 2;
   byte ECodeIP = 3;
   byte ECodeDate = 4;
   byte ECodeInt = 5;
   byte ECodeBoolean = 6;

   byte ETypeNone = 0;
   byte ETypeString = 1;
   byte ETypeNumber = 2;
   byte ETypeIP = 3;
   byte ETypeDate = 4;
   byte ETypeBoolean = 6;
}
