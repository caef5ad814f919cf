// Stand-in written from this project's callers (cta.anonymizer.AnonSymbolExpr*): a named symbol of
// a typed logical expression, whose value a subclass loads into the r* registers.
package com.sri.util.expression;

import java.net.InetAddress;
import java.util.Date;

/**
 * A symbol leaf. Before each evaluation the owner calls {@link #canEvaluate(boolean)} and, when it
 * returns true, loads the value register that fits exprCode: rString (string), rLong (int and the
 * other integer codes; non-zero for boolean), rDouble (real), rIPAddr (ip) or rDate (date).
 */
public class SymbolExpr extends AbstractExpr {
   public byte exprType;
   public byte exprCode;
   protected String symName;

   protected String rString;
   protected long rLong;
   protected double rDouble;
   protected InetAddress rIPAddr;
   protected Date rDate;

   private boolean hasValue = false;

   protected SymbolExpr(byte exprType, byte exprCode, String symName) {
      this.exprType = exprType;
      this.exprCode = exprCode;
      this.symName = symName;
      this.exprResType = exprType;
   }

   /** Expression code to type: 1 string, 2 and 5 number, 3 ip, 4 date, 6 boolean, else 0. */
   public static byte CodeToType(byte exprCode) {
      switch (exprCode) {
         case ECodeString:
            return ETypeString;
         case ECodeReal:
         case ECodeInt:
            return ETypeNumber;
         case ECodeIP:
            return ETypeIP;
         case ECodeDate:
            return ETypeDate;
         case ECodeBoolean:
            return ETypeBoolean;
         default:
            return ETypeNone;
      }
   }

   /** Type name (int, real, string, date, ip, boolean; without case) to code; 0 for others. */
   public static byte TypeNameToCode(String typeName) {
      String[] names = {"string", "real", "ip", "date", "int", "boolean"};
      for (int i = 0; i < names.length; i++) {
         if (names[i].equalsIgnoreCase(typeName))
            return (byte) (i + 1);
      }
      return ECodeUndeclared;
   }

   /** Name of a type (an exprResType). */
   public static String TypeString(byte type) {
      switch (type) {
         case ETypeString:
            return "string";
         case ETypeNumber:
            return "number";
         case ETypeIP:
            return "ip";
         case ETypeDate:
            return "date";
         case ETypeBoolean:
            return "boolean";
         default:
            return "none";
      }
   }

   /** Name of this symbol's code. */
   public String codeString() {
      switch (exprCode) {
         case ECodeString:
            return "string";
         case ECodeReal:
            return "real";
         case ECodeIP:
            return "ip";
         case ECodeDate:
            return "date";
         case ECodeInt:
            return "int";
         case ECodeBoolean:
            return "boolean";
         default:
            return "undeclared";
      }
   }

   /**
    * Records whether a value is there to be loaded for the coming evaluation and returns it; a
    * comparison with a symbol without a value is false.
    */
   public boolean canEvaluate(boolean valueExists) {
      hasValue = valueExists;
      return valueExists;
   }

   public void validate() throws Exception {
      if (exprType == ETypeNone)
         throw new Exception("'" + symName + "' is undeclared.");
      exprResType = exprType;
   }

   public AbstractExpr simplify() {
      return this;
   }

   Object value() {
      if (!hasValue)
         return null;
      switch (exprType) {
         case ETypeString:
            return rString;
         case ETypeNumber:
            if (exprCode == ECodeReal)
               return Double.valueOf(rDouble);
            return Long.valueOf(rLong);
         case ETypeIP:
            return rIPAddr;
         case ETypeDate:
            return rDate;
         case ETypeBoolean:
            return Boolean.valueOf(rLong != 0);
         default:
            return null;
      }
   }

   public String toString() {
      return symName;
   }
}
