package cta.example;

import com.sri.mps.MPSRetObjInterface;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The host-side service that a NetEventFactory's "requires" attribute names: its object is the
 * map from each child element's name to its text, the template field values.
 */
public class FieldValues implements MPSRetObjInterface {
   protected Map values = new Hashtable();

   public FieldValues(Node node) {
      List children = Pipeline.Children(node);
      for (int i = 0; i < children.size(); i++) {
         Element child = (Element) children.get(i);
         // A repeated child name keeps the last child's text. The text is trimmed, so whitespace
         // around a value in the config is dropped.
         values.put(child.getTagName(), child.getTextContent().trim());
      }
   }

   public boolean isGood() {
      return true;
   }

   public Object getObject() {
      return values;
   }
}
