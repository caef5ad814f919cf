// Stand-in written from this project's callers (cta.anonymizer.AnonSymbolExpr*): the '!' node of a
// typed logical expression.
package com.sri.util.expression;

class NotExpr extends AbstractExpr {
   AbstractExpr operand;

   NotExpr(AbstractExpr operand) {
      this.operand = operand;
   }

   public void validate() throws Exception {
      operand.validate();
      if (operand.exprResType != ETypeBoolean)
         throw new Exception("Type mismatch: '!' needs a boolean operand, got "
                 + SymbolExpr.TypeString(operand.exprResType) + " in " + this);
      exprResType = ETypeBoolean;
   }

   public AbstractExpr simplify() {
      operand = operand.simplify();
      if (operand instanceof ConstExpr && ((ConstExpr) operand).constValue instanceof Boolean)
         return new ConstExpr(Boolean.valueOf(!IsTrue(operand.value())));
      return this;
   }

   Object value() {
      return Boolean.valueOf(!IsTrue(operand.value()));
   }

   public String toString() {
      return "(!" + operand + ")";
   }
}
