package cta.anonymizer;

import com.sri.util.Utilities;

import cta.CTAField;

import java.util.Map;

/**
 * @description The AnonField object differs from the {@link cta.CTAField}
 *              objects that it extends in that it also attempts to keep track
 *              of the anonymization action/results associated with applying
 *              the field's anonymization policy (if any) using
 *              <code>{@link #apply(AnonPolicy) apply}</code>.
 */

public class AnonField extends CTAField {
   public static final String version_string = "$Id: AnonField.java,v 1.17 2007/02/08 17:59:26 mwfong Exp $";

   // Array of 3 objects [value, action, policy] from the most recently applied
   // policy that resulted in a non-KEEP action. Once a REMOVE action has been
   // recorded it is no longer replaced. [see apply()]

   private Object[] _lastValue;  // _lastValue[] = [value, int:action, policy]

   protected AnonField() {
      super();
      _lastValue = null;
   }

   /**
    * Constructs a new AnonField by specifying the field's key or name, and its value.
    * 
    * @param key  the key or name of the field or attribute
    * @param value  the value of the field or attribute
    */

   public AnonField(String key, Object value) {
      super(key, value);
      // Initial state is action 0 (keep) with no policy, so getValue returns the raw value until
      // some policy does something other than keep.
      this._lastValue  = new Object[] {
         /*value=*/value,
         /*action=*/new Integer(0),
         /*policy=*/null
      };
   }

   /**
    * Applies specified AnonPolicy on this field.
    * 
    * @param policy
    *           the AnonPolicy to be applied to the field
    * 
    * @return the anonymized value of this field, as indicated by policy;
    *         returns null if the policy is to "remove".
    */

   public synchronized java.lang.Object apply(AnonPolicy policy) {
      if (policy != null) {
         // Results are cached in the attributes map keyed by the policy object, so each policy is
         // evaluated at most once per field.
         Object[] anonymity   = (Object[])super.attributes.get(policy);

         if (anonymity == null) {
            // Apply policy & store the anonymity results
            anonymity = new Object[] {
               /*value=*/policy.getValue(super.value, super.key),
               /*action=*/new Integer(policy.getAction(super.value, super.key)),
               /*policy=*/policy
            };

            super.attributes.put(policy, anonymity);
         }

         int policyAction     = ((Integer)anonymity[1]).intValue();
         int effectiveAction  = ((Integer)this._lastValue[1]).intValue();

         // 2 = remove, 0 = keep
         if (policyAction == 2)
            anonymity[0] = null;  // set to null

         if (effectiveAction != 2
             && policyAction != 0)
         {

            this._lastValue   = anonymity;

         }


         return anonymity[0];
      }

      // A null policy returns the raw value and leaves the recorded result unchanged.
      return super.value;
   }

   /**
    * Retrieves the most recent value of this field.
    * 
    * @return the value from the previous call to
    *         <code>{@link #apply(AnonPolicy)}</code>; if the policy was
    *         to remove the field and not retain its value, then null is returned.
    */

   public synchronized java.lang.Object getValue() {
      return this._lastValue[0];
   }

   /**
    * Retrieves the AnonPolicy associated with the most recent call to
    * <code>{@link #apply(AnonPolicy)}</code> that resulted in a non-KEEP action.
    * 
    * @return the AnonPolicy associated with the most recent {@link  #apply(AnonPolicy)}
    */

   public synchronized AnonPolicy getPolicy() {
      return (AnonPolicy)this._lastValue[2];
   }

   /**
    * Retrieves the action associated with the last anonymized value returned
    * from this attribute.
    * 
    * @return the action (0 = keep, 2 = remove, or another policy action)
    *         associated with the last anonymized value returned.
    */

   public synchronized int getAction() {
      Integer lastAction = (Integer)this._lastValue[1];
      return lastAction.intValue();
   }

   /**
    * Performs a deep copy of the field value, attributes and last result.
    * 
    * @param ref_map  map of already cloned objects to their clones
    */

   protected void deep_copy(Map ref_map) {
      super.deep_copy(ref_map);
      // Cloned after attributes through the same ref_map, so _lastValue keeps pointing at the same
      // cached array in the clone.
      _lastValue = (Object[])Utilities.DeepClone(_lastValue, ref_map);
   }
}
//end of file
