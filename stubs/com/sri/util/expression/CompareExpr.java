// Stand-in written from this project's callers (cta.anonymizer.AnonSymbolExpr*): the comparison
// nodes (== != < <= > >=) of a typed logical expression.
package com.sri.util.expression;

import java.net.InetAddress;

class CompareExpr extends AbstractExpr {
   final String op;
   AbstractExpr left;
   AbstractExpr right;

   CompareExpr(String op, AbstractExpr left, AbstractExpr right) {
      this.op = op;
      this.left = left;
      this.right = right;
   }

   /** Both sides of one type; booleans only with == and !=. */
   private boolean typesFit() {
      byte type = left.exprResType;
      return type != ETypeNone && type == right.exprResType
              && (type != ETypeBoolean || op.equals("==") || op.equals("!="));
   }

   public void validate() throws Exception {
      left.validate();
      right.validate();
      if (!typesFit()) {
         if (left.exprResType == right.exprResType)
            throw new Exception("Type mismatch: '" + op + "' does not apply to "
                    + SymbolExpr.TypeString(left.exprResType) + " values in " + this);
         throw new Exception("Type mismatch: cannot compare "
                 + SymbolExpr.TypeString(left.exprResType) + " with "
                 + SymbolExpr.TypeString(right.exprResType) + " in " + this);
      }
      exprResType = ETypeBoolean;
   }

   public AbstractExpr simplify() {
      left = left.simplify();
      right = right.simplify();
      if (left instanceof ConstExpr && right instanceof ConstExpr && typesFit())
         return new ConstExpr(value());
      return this;
   }

   /** False when either side has no value. */
   Object value() {
      Object a = left.value();
      Object b = right.value();
      if (a == null || b == null)
         return Boolean.FALSE;
      int c = Compare(a, b);
      boolean result;
      if (op.equals("=="))
         result = c == 0;
      else if (op.equals("!="))
         result = c != 0;
      else if (op.equals("<"))
         result = c < 0;
      else if (op.equals("<="))
         result = c <= 0;
      else if (op.equals(">"))
         result = c > 0;
      else
         result = c >= 0;
      return Boolean.valueOf(result);
   }

   /** Numbers by value, addresses by their bytes (unsigned), the rest by compareTo. */
   static int Compare(Object a, Object b) {
      if (a instanceof Long && b instanceof Long)
         return ((Long) a).compareTo((Long) b);
      if (a instanceof Number)
         return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
      if (a instanceof InetAddress) {
         byte[] x = ((InetAddress) a).getAddress();
         byte[] y = ((InetAddress) b).getAddress();
         if (x.length != y.length)
            return x.length - y.length;
         for (int i = 0; i < x.length; i++) {
            int d = (x[i] & 0xff) - (y[i] & 0xff);
            if (d != 0)
               return d;
         }
         return 0;
      }
      return ((Comparable) a).compareTo(b);
   }

   public String toString() {
      return "(" + left + " " + op + " " + right + ")";
   }
}
