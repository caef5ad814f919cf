// Stand-in written from this project's callers (cta.anonymizer.AnonSymbolExpr*): the '&&' and '||'
// nodes of a typed logical expression.
package com.sri.util.expression;

class LogicExpr extends AbstractExpr {
   final boolean isOr;
   AbstractExpr left;
   AbstractExpr right;

   LogicExpr(boolean isOr, AbstractExpr left, AbstractExpr right) {
      this.isOr = isOr;
      this.left = left;
      this.right = right;
   }

   public void validate() throws Exception {
      left.validate();
      right.validate();
      if (left.exprResType != ETypeBoolean || right.exprResType != ETypeBoolean)
         throw new Exception("Type mismatch: '" + opString() + "' needs boolean operands, got "
                 + SymbolExpr.TypeString(left.exprResType) + " and "
                 + SymbolExpr.TypeString(right.exprResType) + " in " + this);
      exprResType = ETypeBoolean;
   }

   /** A constant operand decides the result (true || x, false && x) or drops out (true && x). */
   public AbstractExpr simplify() {
      left = left.simplify();
      right = right.simplify();
      if (isBoolConst(left))
         return IsTrue(left.value()) == isOr ? left : right;
      if (isBoolConst(right))
         return IsTrue(right.value()) == isOr ? right : left;
      return this;
   }

   private static boolean isBoolConst(AbstractExpr e) {
      return e instanceof ConstExpr && ((ConstExpr) e).constValue instanceof Boolean;
   }

   Object value() {
      boolean result;
      if (isOr)
         result = IsTrue(left.value()) || IsTrue(right.value());
      else
         result = IsTrue(left.value()) && IsTrue(right.value());
      return Boolean.valueOf(result);
   }

   private String opString() {
      return isOr ? "||" : "&&";
   }

   public String toString() {
      return "(" + left + " " + opString() + " " + right + ")";
   }
}
