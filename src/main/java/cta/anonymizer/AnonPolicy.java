package cta.anonymizer;

/**
 * @description An anonymization policy, looked up by name as a service module. For each field
 *              it gives the anonymized value and the action code (0 = keep, 2 = remove, or
 *              another action in the order of
 *              {@link cta.anonymizer.emerald.EmeraldMessageModule#anon_action_name_map_default}).
 */

public interface AnonPolicy {
   /**
    * @return the anonymized value of the field, null when it is removed
    */
   public Object getValue(Object value, String key);

   /**
    * @return the action code applied to the field
    */
   public int getAction(Object value, String key);

   /**
    * @return a code that mixes the seed with the policy, equal for equal policies
    */
   public int hashCode(int seed);
}
//end of file
