// Stand-in written from this project's callers (cta.anonymizer.AnonSymbolExpr*): a constant of a
// typed logical expression (a literal or a folded result).
package com.sri.util.expression;

import java.net.InetAddress;

class ConstExpr extends AbstractExpr {
   final Object constValue;

   /** value is a String, Long, Double, InetAddress or Boolean. */
   ConstExpr(Object value) {
      constValue = value;
      if (value instanceof String)
         exprResType = ETypeString;
      else if (value instanceof Number)
         exprResType = ETypeNumber;
      else if (value instanceof InetAddress)
         exprResType = ETypeIP;
      else
         exprResType = ETypeBoolean;
   }

   public void validate() {
   }

   public AbstractExpr simplify() {
      return this;
   }

   Object value() {
      return constValue;
   }

   public String toString() {
      if (constValue instanceof String)
         return "\"" + constValue + "\"";
      if (constValue instanceof InetAddress)
         return ((InetAddress) constValue).getHostAddress();
      return String.valueOf(constValue);
   }
}
