package cta.anonymizer;

import com.sri.mps.MPSModule;

import cta.anonymizer.emerald.EmeraldMessageModule;
import cta.anonymizer.values.BinaryValue;
import cta.anonymizer.values.HMACValue;
import cta.anonymizer.values.IPAddrValue;
import cta.anonymizer.values.IntValue;
import cta.anonymizer.values.SHA1Value;
import cta.anonymizer.values.StringValue;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.w3c.dom.Node;

/**
 * @description The anonymization policy service. One rule per field name says what is done
 *              with that field's value; a field without a rule is kept.
 *
 * <pre>
 *   HMAC_Key:  the key of the HMAC action.
 *   Rule_List: one child element per field, named after the field, with the attribute
 *              action = keep, removed, SHA1, HMAC or replaced (and value, the number or text
 *              that replaced puts in place of the field's value).
 * </pre>
 */

public class AnonPolicyModule extends MPSModule implements AnonPolicy {
   public static final String hmac_key_XMLTag = "HMAC_Key";
   public static final String hmac_key_text = "The key of the HMAC action.  Optional.";
   public static final String rule_list_XMLTag = "Rule_List";
   public static final String rule_list_text = "One rule per field: <field action=\"keep|removed|SHA1|HMAC|replaced\" value=\"...\"/>.  Fields without a rule are kept.";

   /** The action names this policy carries out; "keep" is action 0. */
   public static final String[] action_names = { "keep", "removed", "SHA1", "HMAC", "replaced" };

   public String hmac_key = "";
   public Rule[] rule_list = null;

   protected Map rules = new Hashtable();

   /** One field's rule. */
   public class Rule {
      public String field;
      public int action;
      public String value;

      public Rule(Node node) throws Exception {
         field = node.getNodeName();
         // A missing action attribute means keep.
         String name = GetAttribute(node, "action", action_names, action_names[0]);
         // The code is the action's position in the action name map, which names keep "[keep]".
         action = name == action_names[0] ? 0
               : Arrays.asList(EmeraldMessageModule.anon_action_name_map_default).indexOf(name);
         value = GetAttribute(node, "value", "");
         // A later rule for the same field replaces the earlier one here. rule_list still holds
         // both, and both enter hashCode.
         rules.put(field, this);
      }
   }

   protected AnonPolicyModule() {
      super();
   }

   public AnonPolicyModule(Node init_node) {
      this();
      processInitNode(init_node);
   }

   public Rule RuleFactory(Node node) throws Exception {
      return new Rule(node);
   }

   /**
    * A field without a rule gets action 0 and keeps its value.
    */
   public int getAction(Object value, String key) {
      Rule rule = (Rule) rules.get(key);
      return rule == null ? 0 : rule.action;
   }

   public Object getValue(Object value, String key) {
      // Cases 2, 3, 4 and 7 are the map positions that removed, SHA1, HMAC and replaced resolve to
      // in Rule.
      switch (getAction(value, key)) {
      case 2:
         return null;
      // A null key selects plain SHA-1 in digest.
      case 3:
         return new SHA1Value(digest(null, bytes(value)));
      case 4:
         return new HMACValue(digest(hmac_key, bytes(value)));
      case 7:
         String with = ((Rule) rules.get(key)).value;
         // An IntValue keeps its own class through duplicate, so a PortValue stays a PortValue.
         // Text that is not a number throws NumberFormatException. Any other value becomes a
         // StringValue of the rule text.
         if (value instanceof IntValue) {
            IntValue retVal = ((IntValue) value).duplicate();
            retVal.set(Integer.parseInt(with.trim()));
            return retVal;
         }
         return new StringValue(with);
      default:
         return value;
      }
   }

   /**
    * Rule order counts. With seed 1 and no rule_list, the result is 31 * 1 + hmac_key.hashCode().
    */
   public int hashCode(int seed) {
      int retVal = seed;
      for (int i = 0; rule_list != null && i < rule_list.length; i++) {
         retVal = 31 * retVal + rule_list[i].field.hashCode();
         retVal = 31 * retVal + rule_list[i].action;
         retVal = 31 * retVal + rule_list[i].value.hashCode();
      }
      return 31 * retVal + hmac_key.hashCode();
   }

   /** The bytes that SHA1 and HMAC hash: an address's bytes, binary bytes, else the UTF-8 text. */
   protected static byte[] bytes(Object value) {
      // An address is hashed on its raw 4 or 16 bytes, not on its text.
      if (value instanceof IPAddrValue)
         return ((IPAddrValue) value).value.getInetAddress().getAddress();
      if (value instanceof BinaryValue)
         return ((BinaryValue) value).value;
      try {
         return String.valueOf(value).getBytes("UTF-8");
      } catch (java.io.UnsupportedEncodingException e) {
         throw new IllegalStateException(e);
      }
   }

   /** SHA-1 of the bytes, or HmacSHA1 under the key when one is given. */
   protected static byte[] digest(String key, byte[] data) {
      try {
         if (key == null)
            return MessageDigest.getInstance("SHA-1").digest(data);
         Mac mac = Mac.getInstance("HmacSHA1");
         mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
         return mac.doFinal(data);
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }
}
//end of file
