// Stand-in written from this project's callers: the registry of message templates of the outside
// message library, keyed by message ID and field count.
package com.sri.emerald.message;

import java.util.ArrayList;
import java.util.List;

public class EmeraldTemplateRegistry {
   /** The registry shared by all modules. */
   public static final EmeraldTemplateRegistry GlobalRegistry = new EmeraldTemplateRegistry();

   private final List<EmeraldMessage> templates = new ArrayList<EmeraldMessage>();

   /** Adds a template, replacing one with the same message ID and field count. */
   public synchronized void addTemplate(EmeraldMessage template) {
      for (int i = 0; i < templates.size(); ++i) {
         EmeraldMessage old = templates.get(i);
         if (old.messageID == template.messageID && old.numFields() == template.numFields()) {
            templates.set(i, template);
            return;
         }
      }
      templates.add(template);
   }

   public synchronized int size() {
      return templates.size();
   }

   public synchronized EmeraldMessage get(int index) {
      return templates.get(index);
   }

   /** The field counts of the templates with that message ID, comma-joined, or null if none. */
   public synchronized String findTemplateList(long messageID) {
      String list = null;
      for (int i = 0; i < templates.size(); ++i) {
         EmeraldMessage template = templates.get(i);
         if (template.messageID == messageID) {
            list = (list == null ? "" : list + ",") + template.numFields();
         }
      }
      return list;
   }

   /** The template with that message ID and field count, or null. */
   public synchronized EmeraldMessage findTemplate(long messageID, int numFields) {
      for (int i = 0; i < templates.size(); ++i) {
         EmeraldMessage template = templates.get(i);
         if (template.messageID == messageID && template.numFields() == numFields) {
            return template;
         }
      }
      return null;
   }
}
