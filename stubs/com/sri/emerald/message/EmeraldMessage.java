// Stand-in written from this project's callers: a message of the outside message library (a
// message ID, a header timestamp and an array of typed fields).
package com.sri.emerald.message;

import java.util.Arrays;
import java.util.List;

public class EmeraldMessage {
   public long messageID;
   public EmeraldMessageField[] fields;
   public EmeraldTimeStamp timestamp = new EmeraldTimeStamp(0L, 0L);

   public EmeraldMessage(long messageID, EmeraldMessageField[] fields) {
      this.messageID = messageID;
      this.fields = fields;
   }

   public int numFields() {
      return fields == null ? 0 : fields.length;
   }

   /** The top-level field with that name, or null. */
   public EmeraldMessageField findField(String name) {
      for (int i = 0; i < numFields(); ++i) {
         if (fields[i] != null && name.equals(fields[i].name)) {
            return fields[i];
         }
      }
      return null;
   }

   /** The first field with that name at any depth (depth first, in field order), or null. */
   public EmeraldMessageField findSubField(String name) {
      return fields == null ? null : FindSubField(Arrays.asList(fields), name);
   }

   static EmeraldMessageField FindSubField(List fieldList, String name) {
      for (int i = 0; i < fieldList.size(); ++i) {
         EmeraldMessageField field = (EmeraldMessageField) fieldList.get(i);
         if (field == null) {
            continue;
         }
         if (name.equals(field.name)) {
            return field;
         }
         EmeraldMessageField found = FindSubField(field.SubFields(), name);
         if (found != null) {
            return found;
         }
      }
      return null;
   }

   /** A copy that shares no field (nor field array) with this message. */
   public EmeraldMessage deepCopy() {
      EmeraldMessageField[] copies = null;
      if (fields != null) {
         copies = new EmeraldMessageField[fields.length];
         for (int i = 0; i < fields.length; ++i) {
            copies[i] = (fields[i] == null) ? null : fields[i].Copy();
         }
      }
      EmeraldMessage copy = new EmeraldMessage(messageID, copies);
      copy.timestamp = timestamp;
      return copy;
   }

   public String headerInfo() {
      return "ID=" + messageID + " (0x" + Long.toHexString(messageID) + ") fields="
         + numFields() + " time=" + timestamp;
   }

   /** Header and the present fields, on one line. */
   public String toString() {
      StringBuilder text = new StringBuilder("EmeraldMessage " + headerInfo() + ":");
      for (int i = 0; i < numFields(); ++i) {
         if (fields[i] != null && fields[i].isPresent) {
            text.append(" [").append(i).append("] ").append(fields[i]).append(";");
         }
      }
      return text.toString();
   }
}
