package cta.anonymizer;

import com.sri.util.OrderedVector;
import com.sri.util.OrderedVectorMerge;

import java.util.Comparator;
import java.util.Map;

/**
 * @description A persistent Vector of Maps. Unlike the parent OrderedVector,
 *              this is used to hold a list of Map objects to ensure
 *              aggregation of incoming messages prior to
 *              anonymization.
 */

public class AggregationGroup extends OrderedVector {
   public static final String RCS_id = "$Id: AggregationGroup.java,v 1.7 2007/02/08 17:59:26 mwfong Exp $";
   private static final long serialVersionUID = 1L;

   /**
    * Default constructor.
    */

   public AggregationGroup() {
      // Neither an order nor a merger is set, so merge and get, which rely on compare, need an
      // order set later.
      this(null, null);
   }

   /**
    * Constructor. Creates a vector that automatically orders itself given the
    * provided order Comparator. The same object is also used by the parent
    * OrderedVector to merge matching elements.
    * 
    * @param order
    *           The comparator to use for ordering the elements of the vector;
    *           must also implement OrderedVectorMerge
    */

   public AggregationGroup(Comparator order) {
      // The same object serves as both comparator and merger. A Comparator that does not implement
      // OrderedVectorMerge throws ClassCastException here; a null order passes through the cast as
      // null.
      super(order, (OrderedVectorMerge)order);
   }

   /**
    * Constructor. Creates a vector that automatically orders itself given the
    * provided order Comparator. Also indicates to the parent OrderedVector how
    * to merge matching elements.
    * 
    * @param order
    *           The comparator to use for ordering the elements of the vector
    * @param merger
    *           The object to use for merging elements in the vector
    */

   public AggregationGroup(Comparator order, OrderedVectorMerge merger) {
      super(order, merger);
   }

   /**
    * Merge the specified element with a similar element in this array (if one
    * exists). Note:
    * <code>{@link OrderedVector#compare}</code> needs to be set to allow
    * for some basic ordering of elements in the Vector to speed up this process.
    * 
    * @param element
    *           the map to be "integrated" into this group
    * @return the (modified) map that was just merged
    */

   public synchronized Map merge(Map element) {
      return (Map) super.merge(element);
   }

   /**
    * Retrieve the list element that is similar to the specified element.
    * <code>{@link OrderedVector#compare}</code> needs to be set
    * before this function is called.
    * 
    * @param element
    *           The map to compare with elements in the vector
    * @return the reference to element in this vector if one exists; null if
    *         none is found
    */

   public synchronized Map get(Map element) {
      return (Map) super.get(element);
   }

   /**
    * Merge the incoming AggregationGroup with this one. The group objects will
    * be inserted in a sorted fashion according to the parent's current
    * <code>{@link OrderedVector#compare}</code> attribute.
    * 
    * @param group
    *           the AggregationGroup to merge into this group
    */

   public synchronized void merge(AggregationGroup group) {
      // The size is read once, so merging a group into itself walks only the elements present at
      // the start.
      int len = group.size();
      for (int i = 0; i < len; i++)
         this.merge((Map) group.get(i));
      return;
   }

   /** @deprecated */
   public synchronized boolean add(Object element) {
      // Plain add would skip the ordering and merging, so it is refused; only merge(Map) inserts.
      not_supported("add (Object element)");
      return false;
   }

   /** @deprecated */
   public synchronized Object merge(Object element) {
      // Overrides the untyped merge so that only Map elements, through merge(Map), can enter the
      // group.
      not_supported("merge (Object element)");
      return null;
   }
}
//end of file
