/*
 * Extends the library's symbol expressions with port, event and protocol codes and reads values
 * from anonymizer value objects. The constructor derives the type from the code and installs one
 * reader chosen by code. evaluate hands the symbol's value object to that reader, which stores it
 * in the inherited result field matching its type (rString, rLong, rDate or rIPAddr). validate
 * rejects undeclared symbols, and codeString and toString print the type name.
 */
package cta.anonymizer;

import com.sri.util.expression.SymbolExpr;

import cta.anonymizer.values.DateTimeValue;
import cta.anonymizer.values.IPAddrValue;
import cta.anonymizer.values.IntValue;
import cta.anonymizer.values.StringValue;

import java.util.Date;

class AnonSymbolExpr extends SymbolExpr {
   public static final String version_string = "$Id: AnonSymbolExpr.java,v 1.15 2007/02/08 17:59:26 mwfong Exp $";
   protected static final String _PORT_TYP_STR_ = "port";
   protected static final String _EVENT_STR_ = "event";
   protected static final String _PROTO_TYP_STR_ = "protocol";
   protected static final String _SYNTH_TYP_STR_ = "synthetic";

   /**
    * Codes beyond those SymbolExpr defines; _MappedType, setGetValueFunction and codeString each
    * switch on these three.
    */
   public static final byte ECodePortNum = 11;
   public static final byte ECodeEvent = 12;
   public static final byte ECodeProto = 13;

   /**
    * Port, event and protocol codes are extensions beyond the base SymbolExpr codes and all map to
    * ETypeNumber, so they type-check like numbers; IntValue reads them.
    */
   protected static byte _MappedType(byte typeCode) {
      byte type;
      switch (typeCode) {
         case ECodePortNum:
            type = ETypeNumber;
            break;
         case ECodeEvent:
            type = ETypeNumber;
            break;
         case ECodeProto:
            type = ETypeNumber;
            break;
         default:
            type = SymbolExpr.CodeToType(typeCode);
            break;
      }
      return type;
   }

   public static byte TypeNameToCodeType(String typeStr) {
      byte retVal;
      // Names are matched without case. "synthetic" maps straight to ECodeString, the code read as
      // a string value; other names fall back to SymbolExpr.
      if (typeStr.equalsIgnoreCase(_PORT_TYP_STR_))
         retVal = ECodePortNum;
      else if (typeStr.equalsIgnoreCase(_EVENT_STR_))
         retVal = ECodeEvent;
      else if (typeStr.equalsIgnoreCase(_PROTO_TYP_STR_))
         retVal = ECodeProto;
      else if (typeStr.equalsIgnoreCase(_SYNTH_TYP_STR_))
         retVal = ECodeString;
      else
         retVal = SymbolExpr.TypeNameToCode(typeStr);
      return retVal;
   }
   /**
    * The type is computed from the code before super runs; setGetValueFunction reads the exprCode
    * that super stores, so it must come after.
    */
   AnonSymbolExpr(String symName, byte exprCode) {
      super(_MappedType(exprCode), exprCode, symName);
      setGetValueFunction();
   }
   /**
    * Each reader casts anObj to one value class and writes one inherited result field, so a value
    * of another class throws ClassCastException.
    */
   abstract class GetValue {
      abstract void getValue(Object anObj);
   }
   class GetStringValue extends GetValue {
      void getValue(Object anObj) {
         rString = ((StringValue)anObj).value;
      }
   }
   class GetIntValue extends GetValue {
      void getValue(Object anObj) {
         rLong = ((IntValue)anObj).value;
      }
   }
   class GetDateValue extends GetValue {
      void getValue(Object anObj) {
         rDate = (Date)((DateTimeValue)anObj).asObject();
      }
   }
   class GetIPValue extends GetValue {
      void getValue(Object anObj) {
         rIPAddr = ((IPAddrValue)anObj).value.getInetAddress();
      }
   }

   /**
    * ECodeInt and the three extra codes share GetIntValue; any code not listed here leaves
    * getValue null.
    */
   void setGetValueFunction() {
      getValue = null;
      switch (this.exprCode) {
         case ECodeIP:
            getValue = new GetIPValue();
            break;
         case ECodeDate:
            getValue = new GetDateValue();
            break;
         case ECodeString:
            getValue = new GetStringValue();
            break;
         case ECodeInt:
         case ECodePortNum:
         case ECodeEvent:
         case ECodeProto:
            getValue = new GetIntValue();
            break;
         default:
            break;
      }
   }
   /**
    * Symbols that AnonSymbolExprFactory.newSymbol creates with ECodeUndeclared, because no
    * declaration named them, fail here.
    */
   public void validate() throws Exception {
      if (this.exprType == ETypeNone || this.exprCode == ECodeUndeclared)
         throw new Exception("'" + symName + "' is undeclared.");
      return;
   }
   /**
    * In the factory, anObj is the field's raw value from AnonField.apply(null), so its class must
    * match the reader chosen for this code.
    */
   public void evaluate(Object anObj) {
      getValue.getValue(anObj);
   }
   /**
    * The three extra codes print with the same names TypeNameToCodeType accepts; "synthetic"
    * prints as the string code's name from super.
    */
   public String codeString() {
      String retStr;
      switch (this.exprCode) {
         case ECodePortNum:
            retStr = _PORT_TYP_STR_;
            break;
         case ECodeEvent:
            retStr = _EVENT_STR_;
            break;
         case ECodeProto:
            retStr = _PROTO_TYP_STR_;
            break;
         default:
            retStr = super.codeString();
            break;
      }
      return retStr;
   }
   /**
    * A port symbol named src prints as "port:src".
    */
   public String toString() {
      return this.codeString() + ":" + this.symName;
   }
   private GetValue getValue;
}
//end of AnonSymbolExpr.java
