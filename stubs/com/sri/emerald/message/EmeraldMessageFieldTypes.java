// Stand-in written from this project's callers: the field type codes of the outside message
// library.
package com.sri.emerald.message;

/**
 * Field type codes ({@link EmeraldMessageField#fType}) and the value form each one holds.
 */
public interface EmeraldMessageFieldTypes {
   /** Not yet typed: {@link EmeraldMessageField#setValue} infers the type. */
   byte eTypeUntyped = -1;
   /** Present without a value. */
   byte eTypeNull = 0;
   /** Integer. */
   byte eTypeInt = 5;
   /** Long. */
   byte eTypeLong = 6;
   /** EmeraldTimeStamp. */
   byte eTypeTimeStamp = 9;
   /** EmeraldIPAddr. */
   byte eTypeIPAddr = 10;
   /** EmeraldMessageField[] or a Vector of EmeraldMessageField. */
   byte eTypeFieldArray = 12;
   /** EmeraldCharArray. */
   byte eTypeCharArray = 13;
   /** EmeraldCharArray[]. */
   byte eTypeCharArrayArray = 14;
   /** short[], one byte (0..255) per element. */
   byte eTypeByteArray = 16;
}
