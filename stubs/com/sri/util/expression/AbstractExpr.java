// Stand-in written from this project's callers (cta.anonymizer.AnonSymbolExpr*): the base of the
// typed logical expression tree built by ExprParser.
package com.sri.util.expression;

/**
 * A node of a parsed expression. {@link #validate()} checks it and sets {@link #exprResType};
 * {@link #simplify()} folds constants; {@link #toString()} prints it fully parenthesized.
 */
public abstract class AbstractExpr implements ExprConstants {
   /** Result type (one of the ETypeXXX values); ETypeNone until validated. */
   public byte exprResType = ETypeNone;

   /** Checks declarations and operand types, and sets exprResType; throws with a readable message. */
   public abstract void validate() throws Exception;

   /** Folds constants, simplifying the operands in place; returns this or the folded expression. */
   public abstract AbstractExpr simplify();

   /**
    * The current value: String, Long, Double, InetAddress, Date or Boolean, or null for a symbol
    * without a value.
    */
   abstract Object value();

   static boolean IsTrue(Object value) {
      return Boolean.TRUE.equals(value);
   }
}
