// Stand-in written from this project's callers: an event kind of the outside message library: a
// template message whose fields can be preset, and a registry holding that template.
package com.sri.emerald.message;

public abstract class EmeraldEvent {
   protected final EmeraldMessage template;
   protected final EmeraldTemplateRegistry registry = new EmeraldTemplateRegistry();

   protected EmeraldEvent(EmeraldMessage template) {
      this.template = template;
      registry.addTemplate(template);
   }

   /**
    * Sets the top-level template field of that name through {@link EmeraldMessageField#setValue}.
    * A type of -1 means the field's own type; another type must equal it. False when there is
    * no such field, the type differs or the value does not convert.
    */
   public synchronized boolean setTemplateField(String name, byte type, Object value) {
      EmeraldMessageField field = template.findField(name);
      if (field == null || (type != EmeraldMessageFieldTypes.eTypeUntyped && type != field.fType)) {
         return false;
      }
      try {
         field.setValue(value);
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /** A new message: a deep copy of the template. */
   public synchronized EmeraldMessage getMessage() {
      return template.deepCopy();
   }

   public EmeraldTemplateRegistry get_registry() {
      return registry;
   }
}
