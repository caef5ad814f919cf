// Stand-in written from this project's callers: one (possibly nested) typed field of a message
// of the outside message library.
package com.sri.emerald.message;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * A named field: type code {@link #fType} (see {@link EmeraldMessageFieldTypes}), its
 * {@link #value} in that type's form, and whether it is present in the message.
 */
public class EmeraldMessageField implements EmeraldMessageFieldTypes, Comparable<EmeraldMessageField> {
   private static final byte[] TypeCodes = {
      eTypeUntyped, eTypeNull, eTypeInt, eTypeLong, eTypeTimeStamp, eTypeIPAddr,
      eTypeFieldArray, eTypeCharArray, eTypeCharArrayArray, eTypeByteArray };
   private static final String[] TypeNames = {
      "untyped", "eTypeNull", "eTypeInt", "eTypeLong", "eTypeTimeStamp", "eTypeIPAddr",
      "eTypeFieldArray", "eTypeCharArray", "eTypeCharArrayArray", "eTypeByteArray" };

   public String name;
   public byte fType;
   public Object value;
   public boolean isPresent;

   public EmeraldMessageField(String name, byte fType) {
      this.name = name;
      this.fType = fType;
   }

   /** The name of a type code, e.g. "eTypeFieldArray" for 12. */
   public static String TypeString(byte type) {
      for (int i = 0; i < TypeCodes.length; ++i) {
         if (TypeCodes[i] == type) {
            return TypeNames[i];
         }
      }
      return "type " + type;
   }

   /** The type code of a name given by {@link #TypeString} (case ignored). */
   public static byte TypeFromString(String typeName) {
      for (int i = 0; i < TypeNames.length; ++i) {
         if (TypeNames[i].equalsIgnoreCase(typeName.trim())) {
            return TypeCodes[i];
         }
      }
      throw new IllegalArgumentException("Unknown field type: " + typeName);
   }

   /**
    * Stores obj in this field's value form and marks the field present. An untyped field takes
    * the type that obj suggests. Throws (leaving the field as it was) for what does not convert.
    */
   public void setValue(Object obj) throws Exception {
      byte type = (fType == eTypeUntyped) ? InferType(obj) : fType;
      value = Convert(type, obj);
      fType = type;
      isPresent = true;
   }

   static byte InferType(Object obj) {
      if (obj == null) {
         return eTypeNull;
      }
      if (obj instanceof Long) {
         return eTypeLong;
      }
      if (obj instanceof Integer || obj instanceof Short || obj instanceof Byte) {
         return eTypeInt;
      }
      if (obj instanceof EmeraldTimeStamp) {
         return eTypeTimeStamp;
      }
      if (obj instanceof EmeraldIPAddr || obj instanceof InetAddress) {
         return eTypeIPAddr;
      }
      if (obj instanceof String || obj instanceof EmeraldCharArray) {
         return eTypeCharArray;
      }
      if (obj instanceof byte[] || obj instanceof short[]) {
         return eTypeByteArray;
      }
      if (obj instanceof String[] || obj instanceof EmeraldCharArray[]) {
         return eTypeCharArrayArray;
      }
      if (obj instanceof EmeraldMessageField[]) {
         return eTypeFieldArray;
      }
      if (obj instanceof List) {
         List list = (List) obj;
         Object first = list.isEmpty() ? null : list.get(0);
         if (first instanceof Number) {
            return eTypeByteArray;
         }
         if (first instanceof String || first instanceof EmeraldCharArray) {
            return eTypeCharArrayArray;
         }
         return eTypeFieldArray;
      }
      throw new IllegalArgumentException("No field type for " + obj.getClass().getName());
   }

   static Object Convert(byte type, Object obj) throws Exception {
      Object[] items = (obj instanceof List) ? ((List) obj).toArray()
         : (obj instanceof Object[]) ? (Object[]) obj : null;
      switch (type) {
      case eTypeNull:
         if (obj == null) {
            return null;
         }
         break;
      case eTypeInt:
         if (obj instanceof Number || obj instanceof String || obj instanceof EmeraldCharArray) {
            return Integer.valueOf((int) ToLong(obj));
         }
         break;
      case eTypeLong:
         if (obj instanceof Number || obj instanceof String || obj instanceof EmeraldCharArray) {
            return Long.valueOf(ToLong(obj));
         }
         break;
      case eTypeTimeStamp:
         if (obj instanceof EmeraldTimeStamp) {
            return obj;
         }
         if (obj instanceof Number) {
            return new EmeraldTimeStamp(((Number) obj).longValue());
         }
         break;
      case eTypeIPAddr:
         if (obj instanceof EmeraldIPAddr) {
            return obj;
         }
         if (obj != null) {
            return new EmeraldIPAddr(obj);
         }
         break;
      case eTypeFieldArray:
         if (items != null) {
            EmeraldMessageField[] fields = new EmeraldMessageField[items.length];
            for (int i = 0; i < items.length; ++i) {
               if (!(items[i] instanceof EmeraldMessageField)) {
                  throw new IllegalArgumentException("Not a field: " + items[i]);
               }
               fields[i] = (EmeraldMessageField) items[i];
            }
            return fields;
         }
         break;
      case eTypeCharArray:
         if (obj instanceof String || obj instanceof byte[] || obj instanceof EmeraldCharArray) {
            return ToCharArray(obj);
         }
         break;
      case eTypeCharArrayArray:
         if (obj instanceof String || obj instanceof EmeraldCharArray) {
            items = new Object[] { obj };
         }
         if (items != null) {
            EmeraldCharArray[] strings = new EmeraldCharArray[items.length];
            for (int i = 0; i < items.length; ++i) {
               strings[i] = ToCharArray(items[i]);
            }
            return strings;
         }
         break;
      case eTypeByteArray:
         if (obj instanceof short[]) {
            return ((short[]) obj).clone();
         }
         if (obj instanceof byte[]) {
            byte[] bytes = (byte[]) obj;
            short[] shorts = new short[bytes.length];
            for (int i = 0; i < bytes.length; ++i) {
               shorts[i] = (short) (bytes[i] & 0xff);
            }
            return shorts;
         }
         // A String holds the numbers separated by white space or commas, e.g. "1 2 3 4".
         if (obj instanceof String) {
            String text = ((String) obj).trim();
            items = text.length() == 0 ? new Object[0] : text.split("[\\s,]+");
         }
         if (items != null) {
            short[] shorts = new short[items.length];
            for (int i = 0; i < items.length; ++i) {
               shorts[i] = (short) ToLong(items[i]);
            }
            return shorts;
         }
         break;
      }
      throw new IllegalArgumentException("Cannot store "
         + (obj == null ? "null" : obj.getClass().getName() + "(" + obj + ")")
         + " in a field of type " + TypeString(type));
   }

   static long ToLong(Object obj) {
      if (obj instanceof Number) {
         return ((Number) obj).longValue();
      }
      if (obj instanceof String || obj instanceof EmeraldCharArray) {
         return Long.parseLong(obj.toString().trim());
      }
      throw new IllegalArgumentException("Not a number: " + obj);
   }

   static EmeraldCharArray ToCharArray(Object obj) {
      if (obj instanceof EmeraldCharArray) {
         return (EmeraldCharArray) obj;
      }
      if (obj instanceof byte[]) {
         return new EmeraldCharArray(new String((byte[]) obj, StandardCharsets.UTF_8));
      }
      if (obj instanceof String) {
         return new EmeraldCharArray((String) obj);
      }
      throw new IllegalArgumentException("Not a string: " + obj);
   }

   /** The sub-fields of a field array (empty for any other field). */
   List SubFields() {
      if (value instanceof EmeraldMessageField[]) {
         return Arrays.asList((EmeraldMessageField[]) value);
      }
      if (value instanceof List) {
         return (List) value;
      }
      return Collections.EMPTY_LIST;
   }

   /** The direct sub-field with that name, or null. */
   public EmeraldMessageField findField(String fieldName) {
      List fields = SubFields();
      for (int i = 0; i < fields.size(); ++i) {
         EmeraldMessageField field = (EmeraldMessageField) fields.get(i);
         if (field != null && fieldName.equals(field.name)) {
            return field;
         }
      }
      return null;
   }

   /** The Number value of the named direct sub-field, or null. */
   public Number getFieldNumber(String fieldName) {
      EmeraldMessageField field = findField(fieldName);
      return field == null ? null : field.getNumber();
   }

   /**
    * The live Vector of sub-fields of this field array; the value becomes that Vector (created
    * when there is none) and the field is marked present.
    */
   public Vector getFieldVector() {
      if (fType != eTypeFieldArray) {
         throw new IllegalStateException(toString(false) + " is not a field array");
      }
      if (!(value instanceof Vector)) {
         value = new Vector(SubFields());
      }
      isPresent = true;
      return (Vector) value;
   }

   /** The value if it is a Number, else null. */
   public Number getNumber() {
      return (value instanceof Number) ? (Number) value : null;
   }

   /** The value's string form, or null. */
   public String getString() {
      return value == null ? null : value.toString();
   }

   /** A deep copy: nested fields and arrays are copied, immutable values shared. */
   EmeraldMessageField Copy() {
      EmeraldMessageField copy = new EmeraldMessageField(name, fType);
      copy.isPresent = isPresent;
      if (value instanceof EmeraldMessageField[] || value instanceof List) {
         List fields = SubFields();
         EmeraldMessageField[] copies = new EmeraldMessageField[fields.size()];
         for (int i = 0; i < copies.length; ++i) {
            EmeraldMessageField field = (EmeraldMessageField) fields.get(i);
            copies[i] = (field == null) ? null : field.Copy();
         }
         copy.value = (value instanceof List) ? new Vector(Arrays.asList(copies)) : copies;
      } else if (value instanceof short[]) {
         copy.value = ((short[]) value).clone();
      } else if (value instanceof Object[]) {
         copy.value = ((Object[]) value).clone();
      } else {
         copy.value = value;
      }
      return copy;
   }

   static String ValueString(Object obj) {
      if (obj instanceof short[]) {
         return Arrays.toString((short[]) obj);
      }
      if (obj instanceof Object[]) {
         return Arrays.toString((Object[]) obj);
      }
      return String.valueOf(obj);
   }

   /** By name, type, presence, then value (0 when all are equal). */
   public int compareTo(EmeraldMessageField other) {
      int c = name.compareTo(other.name);
      if (c == 0) {
         c = fType - other.fType;
      }
      if (c == 0) {
         c = (isPresent ? 1 : 0) - (other.isPresent ? 1 : 0);
      }
      if (c == 0 && (value == null || other.value == null)) {
         c = (value == null ? 0 : 1) - (other.value == null ? 0 : 1);
      } else if (c == 0 && value instanceof Number && other.value instanceof Number) {
         c = Long.compare(((Number) value).longValue(), ((Number) other.value).longValue());
      } else if (c == 0) {
         c = ValueString(value).compareTo(ValueString(other.value));
      }
      return c;
   }

   /** Name and type name; verbose adds the value (or "not present"). */
   public String toString(boolean verbose) {
      String text = name + " (" + TypeString(fType) + ")";
      if (verbose) {
         text += isPresent ? " = " + ValueString(value) : " not present";
      }
      return text;
   }

   public String toString() {
      return toString(true);
   }
}
