// Stand-in written from this project's callers: the NetEvent kind of the outside message
// library, whose template follows EmeraldNetEventFields.
package com.sri.emerald.message;

public class EmeraldNetEvent extends EmeraldEvent implements EmeraldNetEventFields {
   public EmeraldNetEvent() {
      super(NewTemplate());
   }

   /** The NetEvent template: every field typed, none present. */
   static EmeraldMessage NewTemplate() {
      EmeraldMessageField[] fields = new EmeraldMessageField[NetEventNumFields];
      for (int i = 0; i < fields.length; ++i) {
         fields[i] = new EmeraldMessageField(NetEventFieldNames[i], NetEventFieldTypes[i]);
      }
      return new EmeraldMessage(NetEventMessageID, fields);
   }
}
