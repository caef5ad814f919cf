package cta.anonymizer;

import com.sri.util.GeneralCompare;
import com.sri.util.OrderedVector;
import com.sri.util.OrderedVectorMerge;

import cta.CTAField;
import cta.anonymizer.values.IntValue;

import java.util.Comparator;
import java.util.Map;

/**
 * @description A persistent Vector of {@link CTAField} objects that are
 *              automatically merged as they appear when added. This class is
 *              used to hold CTAField objects to ensure aggregation of incoming
 *              messages prior to anonymization. Unlike other
 *              {@link OrderedVector} objects, the AggregationVector only
 *              maintains one (1) {@link cta.CTAField} object per similar
 *              object, counting merged objects in an incident count attribute.
 */

public class AggregationVector
   extends OrderedVector
   implements Comparator, OrderedVectorMerge {

   private static final long serialVersionUID = 8441276021877198359L;
   public static final String RCS_id = "$Id: AggregationVector.java,v 1.4 2007/02/08 17:59:26 mwfong Exp $";
   public static final String incident_count_default = "incident_count";
   protected AnonPolicy policy;
   /**
    * Name of the attribute on each CTAField that holds how many similar fields were folded into
    * it.
    */
   protected String incident_count;

   /**
    * Default constructor.
    */

   public AggregationVector() {
      this(null, incident_count_default);
   }

   /**
    * Constructor. Sets the policy used when comparing fields and the name of
    * the attribute holding the merge count.
    */

   public AggregationVector(AnonPolicy policy, String incident_count) {
      this.policy = policy;
      this.incident_count = incident_count;
      // The vector is its own comparator and merger. This goes through super because the
      // overriding set_order here refuses every call.
      super.set_order(this, this);
   }

   /**
    * Merge the specified element with a similar element in this array (if one
    * exists). Note:
    * <code>{@link OrderedVector#compare}</code> needs to be set to allow
    * for some basic ordering of elements in the Vector to speed up this process.
    * 
    * @param element
    *           the two objects are compared; if matching, they are merged
    * @return the element just added/merged (or just the element if it wasn't
    *         merged)
    */

   public synchronized CTAField merge(CTAField element) {
      return (CTAField) super.merge(element);
   }

   /**
    * Merges all similar elements in this AggregationVector with those in the
    * specified AggregationVector.
    * 
    * @param vector
    *           The AggregationVector to merge into this aggregation vector.
    */

   public synchronized void merge(AggregationVector vector) {
      // The size is read once, so merging a vector into itself walks only the elements present at
      // the start.
      int len = vector.size();
      for (int i = 0; i < len; i++)
         merge((CTAField) vector.get(i));
      return;
   }

   /**
    * Retrieve the list element that is similar to the specified element.
    * <code>{@link OrderedVector#compare}</code> needs to be set
    * before this function is called.
    * 
    * @param element
    *           The object to compare with elements in the vector
    * @return the reference to element in this vector if one exists; null if
    *         none is found
    */

   public synchronized CTAField get(CTAField element) {
      return (CTAField) super.get(element);
   }

   /**
    * Compares two CTAField objects using this vector's policy. See
    * {@link #Compare(CTAField, CTAField, AnonPolicy)}.
    *
    * @param o1
    * @param o2
    * @return the result of {@link GeneralCompare#Compare(Object, Object)} on
    *         the values of the two fields
    */

   public synchronized int compare(Object o1, Object o2) {
      // Fields are ordered by their policy-applied values, so two raw values that anonymize to the
      // same result count as the same element and get merged.
      return Compare((CTAField) o1, (CTAField) o2, policy);
   }

   /**
    * Retrieves the total number of incidents merged within this one.
    * 
    * @return the value of this incident's merge count.
    */

   public synchronized int get_merge_count(Map map) {
      return GetMergeCount(map, this.incident_count);
   }

   /**
    * Adds how_much to the merge count stored in message.
    * 
    * @param message
    *           the attributes holding the merge count
    * @param how_much
    *           the amount to add
    */

   public synchronized void add_to_count(Map message, int how_much) {
      AddToCount(message, this.incident_count, how_much);
   }

   /**
    * Method used to merge two similar elements.
    * 
    * @param oList
    *           The element from the current list to be merged
    * @param oAdd
    *           The new element to merge into the list
    * @return the resulting combined object reference
    */

   public Object merge_objects(Object oList, Object oAdd) {
      CTAField ctaList = (CTAField) oList;
      CTAField ctaAdd = (CTAField) oAdd;
      // The count of the incoming field is added to the kept one. A field with no counter counts
      // as 1, so merging two fresh fields gives 2.
      this.add_to_count(ctaList.attributes, this.get_merge_count(ctaAdd.attributes));
      // The element already in the list survives; the incoming field's value and other attributes
      // are dropped.
      return oList;
   }

   /**
    * Compares the values of two CTAField objects, after applying the policy,
    * using {@link GeneralCompare#Compare(Object, Object)}.
    *
    * @param cta1
    * @param cta2
    * @param policy
    *           the policy to apply to AnonField values; may be null
    * @return the result of {@link GeneralCompare#Compare(Object, Object)} on
    *         the two field values
    */

   public static int Compare(CTAField cta1, CTAField cta2, AnonPolicy policy) {
      Object val1 = GetFieldValue(cta1, policy);
      Object val2 = GetFieldValue(cta2, policy);

      return GeneralCompare.Compare(val1, val2);
   }

   /**
    * Retrieves value for field, with the option of executing the specified
    * policy.
    *
    * @param field
    *           the field whose value is returned; if it is an AnonField the
    *           policy is applied to it
    * @param policy
    *           the policy to be applied to the field; if set to null, the
    *           raw value of the field is returned
    *
    * @return the anonymized version of this field, as indicated by policy;
    *         null if the policy is to remove the field
    */

   public static Object GetFieldValue(CTAField field, AnonPolicy policy) {
      if (field == null)
         return null;

      // The policy applies only to AnonField; a plain CTAField is compared by its raw value even
      // when a policy is given.
      if (policy != null && field instanceof AnonField) {
         AnonField af = (AnonField) field;
         return af.apply(policy);
      }
      return field.value;
   }

   /**
    * Retrieves the merge count stored under field_name in map; 1 if none is
    * stored.
    */

   public static int GetMergeCount(Map map, String field_name) {
      Object count_field = map.get(field_name);

      if (count_field == null)
         return 1;

      if (count_field instanceof CTAField) {
         CTAField ctaf = (CTAField) count_field;
         if (ctaf.value == null ||
                 !ctaf.value.getClass().equals(IntValue.class))
            return 1;
         return ((IntValue) ctaf.value).value;
      } else if (count_field instanceof Number)
         return ((Number) count_field).intValue();

      return 1;
   }

   /**
    * Adds how_much to the merge count stored under field_name in message,
    * creating the counter if needed.
    * 
    * @return the value of this incident's merge count.
    */

   public static int AddToCount(Map message, String field_name, int how_much) {
      Object count_field = message.get(field_name);
      // A missing or non-IntValue counter counts as 1, to which how_much is added.
      int count = 1 + how_much;

      if (count_field == null) {
         MakeCounter(message, field_name, count);
      } else if (count_field instanceof CTAField) {
         CTAField ctaf = (CTAField) count_field;
         if (ctaf.value != null &&
                 ctaf.value.getClass().equals(IntValue.class)) {
            IntValue iv = (IntValue) ctaf.value;
            // A count below 1 is reset to 1 rather than incremented.
            if (iv.value < 1)
               iv.value = 1;
            else if (iv.value < Integer.MAX_VALUE - how_much)
               iv.value += how_much;
            else
               iv.value = Integer.MAX_VALUE;
            count = iv.value;
         } else {
            ctaf.value = new IntValue(count);
         }
      } else {
         if (count_field instanceof Number) {
            count = ((Number) count_field).intValue();
            // A negative Number resets to 1, but a Number of 0 is incremented, unlike the IntValue
            // branch where values below 1 all reset.
            if (count < 0)
               count = 1;
            else if (count < Integer.MAX_VALUE - how_much)
               count += how_much;
            else
               count = Integer.MAX_VALUE;
         }
         // A Number counter is replaced with a CTAField wrapping an IntValue, so later updates
         // take the IntValue path.
         MakeCounter(message, field_name, count);
      }
      return count;
   }

   /**
    * Creates the incident's merge count attribute.
    * 
    * @param list
    *           the attributes to hold the counter
    * @param field_name
    *           the name of the counter
    * @param count
    *           the initial count
    */

   public static void MakeCounter(Map list, String field_name, int count) {
      // The counter is stored as a CTAField keyed by its own name, matching what GetMergeCount and
      // AddToCount look for.
      list.put(field_name, new CTAField(field_name, new IntValue(count)));
   }

   /**
    * Not supported; the ordering of this vector is fixed.
    * 
    * @param order
    *           The comparator to use for ordering the elements of the vector
    * @param merger
    *           The object to use for merging elements in the vector
    * 
    * @deprecated
    */

   public synchronized void set_order(java.util.Comparator order, OrderedVectorMerge merger) {
      // The order is fixed to this object by the constructor; changing it would break the
      // invariant of one merged element per similar field.
      not_supported("set_order (Comparator order, OrderedVectorMerge merger)");
   }

   /** @deprecated */
   public synchronized boolean add(Object element) {
      not_supported("add (Object element)");
      return false;
   }

   /** @deprecated */
   public synchronized Object merge(Object element) {
      not_supported("merge (Object element)");
      return null;
   }
}
//end of file
