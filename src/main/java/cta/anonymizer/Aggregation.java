package cta.anonymizer;

import com.sri.mps.MPSModule;
import com.sri.mps.MPSServiceProxy;
import com.sri.mps.MPSSignal;
import com.sri.mps.MPSSignal_Finished;
import com.sri.util.GeneralCompare;
import com.sri.util.Histogram;
import com.sri.util.LocalizedText;
import com.sri.util.Logger;
import com.sri.util.OrderedVectorMerge;
import com.sri.util.ReferenceVector;
import com.sri.util.Utilities;
import com.sri.util.XMLSupport;

import cta.CTAField;
import cta.anonymizer.values.IntValue;
import cta.anonymizer.values.LongValue;

import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Node;

/** Performs pairwise message merging by rules.<BR>
*	See cta.anonymizer.AggregationGroup for details of grouping keys.
*
*/
public class Aggregation extends MPSModule implements Comparator, OrderedVectorMerge {
	public static final String	RCS_id = "$Id: Aggregation.java,v 1.32 2007/03/08 20:20:57 devel Exp $";

/** Configuration XMLTag default_policy. */	
	public static final String	default_policy_XMLTag		= "Default_Policy";
/** Configuration default_policy default nullable text. */
	public static final String	default_policy_text		= "The default policy to apply to all unqualified fields.  Optional, default: none.";

/** Configuration XMLTag event_end_field. */	
	public static final String 	event_end_field_XMLTag		= "Event_End_Field";
/** Configuration event_end_field default value. */	
	public static final String 	event_end_field_default		= "alert_end";
/** Configuration event_end_field text. */
	public static final String 	event_end_field_text		= "The timestamp field name to locate the ending time-stamp of the event.  Optional, default: \"alert_end\".";

/** Configuration XMLTag event_start_field. */	
	public static final String	event_start_field_XMLTag	= "Event_Start_Field";
/** Configuration event_start_field default value. */	
	public static final String	event_start_field_default	= "alert_start";
/** Configuration event_start_field text. */
	public static final String	event_start_field_text		= "The timestamp field name to locate the starting time-stamp of the event.  Optional, default: \"alert_start\".";

/** Configuration XMLTag hist. */	
	public static final String	hist_XMLTag					= "Merge_Count_Histogram";
/** Configuration hist default text. */
	public static final String	hist_text					= "Tracks the merge counts of released messages in a histogram.  Optional, default: no histogram reported.";

/** Configuration XMLTag incident_count. */	
	public static final String 	incident_count_XMLTag		= "Incident_Count";
/** Configuration incident_count default value. */
	public static final String 	incident_count_default		= "incident_count";
/** Configuration incident_count default text. */
	public static final String 	incident_count_text			= "The field name for the incident count.  Optional, default: incident_count.";

/** Configuration XMLTag library_size. */
	public static final String 	library_size_XMLTag			= "Library_Size";
/** Configuration library_size default value. */		
	public static final int		library_size_default		= 1000;
/** Configuration library_size minimum value. */		
	public static final int		library_size_min			= 0;
/** Configuration library_size default text. */
	public static final String 	library_size_text			= "The maximum number of entries to hold for pending aggregation.  Optional, default: 1000.";

/** Configuration XMLTag maximum_incident_count. */		
	public static final String	maximum_incident_count_XMLTag		= "Maximum_Incident_Count";
/** Configuration maximum_incident_count default value. */		
	public static final int		maximum_incident_count_default		= 1000;
/** Configuration maximum_incident_count minimum value. */		
	public static final int		maximum_incident_count_min			= 0;
/** Configuration maximum_incident_count default text. */	
	public static final String 	maximum_incident_count_text			= "The maximum number of merges for any given aggregation event.  A zero value allows an unbounded number of merges.  Optional, default: 1000.";

/** Configuration XMLTag maximum_incident_duration. */		
	public static final String	maximum_incident_duration_XMLTag	= "Maximum_Incident_Duration";
/** Configuration maximum_incident_duration default value. */		
	public static final long	maximum_incident_duration_default	= 2 * 3600000;
/** Configuration maximum_incident_duration minimum value. */		
	public static final long	maximum_incident_duration_min		= 0;
/** Configuration maximum_incident_duration default text. */		
	public static final String 	maximum_incident_duration_text		= "The maximum time range of merges for any given aggregation event.  Any merge resulting in a time-range (end - begin) larger than this value will emit the alert from the library.  A zero value allows an unbounded time range (i.e., no limit imposed).  Optional, default: 7200000.";

/**	Configuration XMLTag merge_list. */
	public static final String	merge_list_XMLTag			= "Merge_List";
/** Configuration merge_list text. */		
	public static final String merge_list_text				= "A list of merge rules.  Each rule is a single XML tag entry (Node) whose content (children Nodes) is ignored.  " +
		"The XML tag name specifies the message's field name to which the rule applies.  " +
		"The \"type\" attribute determines the rule's function: key, gkey, value, maximum, minimum, or remove (default is value).  " +
		"Additional type-dependent optional attributes include \"policy\", \"group\", and \"rename\".  " +
		"At least one merge rule is required.";


/**	Configuration XMLTag oldest_flush. */
	public static final String	oldest_flush_XMLTag			= "Oldest_Flush";
/** Configuration oldest_flush default value. */		
	public static final int		oldest_flush_default		= 500;
/** Configuration oldest_flush default text. */
	public static final String	oldest_flush_text			= "The number of incident entries to flush on a \"flush_oldest\" signal.  Optional, default: 500.";

/**	Configuration XMLTag percent_flush. */
	public static final String	percent_flush_XMLTag		= "Percent_Flush";
/** Configuration percent_flush default value. */		
	public static final int		percent_flush_default		= 50;
/** Configuration percent_flush minimum value. */		
	public static final int		percent_flush_min			= 1;
/** Configuration percent_flush maximum value. */		
	public static final int		percent_flush_max			= 99;
/** Configuration percent_flush default text. */
	public static final String	percent_flush_text			= "The percent (1-99) of the current library of incident entries to flush on a \"flush_percent\" signal.  Optional, default: 50.";

/**	Configuration XMLTag size_flush. */
	public static final String	size_flush_XMLTag			= "Size_Flush";
/** Configuration size_flush default value. */		
	public static final int		size_flush_default			= 500;
/** Configuration size_flush default text. */
	public static final String	size_flush_text				= "The number of incident entries to keep in the library on a \"flush_size\" signal.  Optional, default: 500.";


/** Access class to field anonymization policy. */	
	public class FieldModifier {
/** The policy name. */
		public String policy_name;
/** The anonymization policy module. */
		public AnonPolicy policy;

/** Constructor (FieldModifier). */
		public FieldModifier(String policy_name) {
			this(policy_name, GetAnonPolicy(policy_name));
		}

/** Constructor (FieldModifier). */
		public FieldModifier(String policy_name, AnonPolicy policy) {
			this.policy_name = policy_name;
			this.policy = policy;
		}
	}

/** Field to dump many-to-one merging. */
	public static final String	MergeFieldType_key = "key";
/** Field for group key. */
	public static final String	MergeFieldType_gkey = "gkey";
/** Field to simply overwrite. */
	public static final String	MergeFieldType_value = "value";
/** Field to use maximum values for. */
	public static final String	MergeFieldType_max = "maximum";
/** Field to use minimum values for. */	
	public static final String	MergeFieldType_min = "minimum";
/** Field to remove from messages. */	
	public static final String	MergeFieldType_remove = "remove";
/** Be-inclusive list of merge types. */	
	public static final String[] MergeFieldTypes = {
		MergeFieldType_key, MergeFieldType_gkey, MergeFieldType_value, MergeFieldType_max, MergeFieldType_min,
		MergeFieldType_remove
	};

/** Merge rules. */
	public class MergeField {
/** Field name. */
		public String name;
/** Aggregation field name. */
		public String rename;
/** Source path of the field. */
		public Path path;
/*/	Group path. */ 
		public Path group;
/** Merge type. */
		public String type;
/** Value modifier, null for no modification. */
		public FieldModifier modifier;
/** If true, preserve original field. */
		public boolean copy;
	
		/**
		 * Parses one merge rule from an XML node and registers it with its group path, source path
		 * or the root list. The "type" attribute selects the behaviour; a "copy" attribute keeps
		 * the source field and stores the copy under the copy name. Throws when the attribute set
		 * is inconsistent.
		 */
		public MergeField(Node node) throws Exception {
			String copy_name = XMLSupport.GetAttribute(node, "copy");
			copy = copy_name != null;
			group = GetPath(node, "group");
			modifier = GetFieldModifier(XMLSupport.GetAttribute(node, "policy"));
			name = node.getNodeName();
			path = GetPath(node, "path");
			rename = XMLSupport.GetAttribute(node, "rename");
			type = XMLSupport.GetAttribute(node, "type", MergeFieldTypes, MergeFieldType_value);
			// The type checks here and below compare by identity, so they only match when type is
			// the same instance as one of the MergeFieldType constants.
			if (type == MergeFieldType_gkey) {
				if ( group == null )
					throw InvalidAttributes(node);
				// A gkey orders entries within its group and is kept apart from the ordinary group
				// fields.
				group.add_gkey(this);
			} else if (type != MergeFieldType_remove ) {
				if ( group != null )
					group.add_mf(this);
				else if ( path != null )
					path.add_mf(this);
				else
					add_root_mf(this);
			}
			// When no rename is given, rename is the same instance as name. The identity checks
			// further on ("rename == name") rely on this to tell a defaulted rename from an
			// explicit one.
			if ( rename == null )
				rename = name;
			// Copy and rename cannot both be set. With copy, the preserved original keeps its name
			// and the copy is stored under the copy attribute's value.
			if ( copy ) {
				if ( rename == name )
					rename = copy_name;
				else
					throw InvalidAttributes(node);
			}
			if ( invalid() )
				throw InvalidAttributes(node);
		}
	
		public synchronized String toString() {
			String retVal = getClass().getName() + "@" + hashCode() + ": <" + name + ",type=\"" + type + "\"";
			if ( modifier != null )
				retVal += ",policy=\"" + modifier.policy_name + "\"";
			if ( path != null )
				retVal += ",path=" + path.pathString();
			if ( group != null )
				retVal += ",group=" + group.pathString();
			if ( rename != name ) {
				if ( copy )
					retVal += ",copy=\"" + rename + "\"";
				else
					retVal += ",rename=\"" + rename + "\"";
			}
			retVal += "/>";
			return retVal;
		}
	
		/**
		 * A rule is invalid in three cases. A remove rule carries any other attribute. A gkey has
		 * no group. A key lies under a path or group that already holds a gkey.
		 */
		public boolean invalid() {
			if ( type == MergeFieldType_remove ) {
				if ( copy || ( group != null ) || ( modifier != null ) || ( rename != name ) )
					return true;
			} else if ( type == MergeFieldType_gkey ) {
				if ( group == null )
					return true;
			} else if ( type == MergeFieldType_key ) {
				if ( path != null && path.gkeyInPath() )
					return true;
				if ( group != null && group.gkeyInPath() )
					return true;
			}
			return false;
		}
	
		public synchronized boolean is_type(String type) {
			return this.type == type;
		}
	
		public synchronized AnonPolicy get_policy() {
			if ( modifier != null )
				return modifier.policy;
			if ( default_policy != null )
				return default_policy.policy;
			return null;
		}
	
/** Locate field in Map by name. */
		public synchronized Object getByName(Map map) {
			Object retVal = null;
			try {
				Map submap = map;
				if ( path != null )
					submap = path.findSubmap(map);
				if ( submap != null )
					retVal = submap.get(name);
			} catch (Throwable t) {}
			return retVal;
		}
	
/** Locate field in Map by aggregation name. */
		public synchronized Object getByRename(Map map) {
			Object retVal = null;
			try {
				Map submap = map;
				if ( group != null )
					submap = group.findSubmap(map);
				if ( submap != null )
					retVal = submap.get(rename);
			} catch (Throwable t) {}
			return retVal;
		}
	
		/**
		 * Tries the source name first and falls back to the aggregation name. This lets the same
		 * rule read both a raw message and one that has already been processed by apply().
		 */
		public synchronized Object get(Map map) {
			Object retVal = getByName(map);
			if ( retVal == null )
				retVal = getByRename(map);
			return retVal;
		}
	
/** Return the policy adjusted object value. */
		public synchronized Object adjustValue(Object retVal) {
			if ( retVal != null ) {
				if ( retVal instanceof AnonField ) {
					AnonField field = (AnonField) retVal;
					retVal = field.apply(get_policy());
				} else if ( retVal instanceof CTAField ) {
					CTAField field = (CTAField) retVal;
					retVal = field.value;
				}
			}
			return retVal;
		}
	
/** Locate field in Map by rename, return policy adjusted. */
		public synchronized Object getRenameValue(Map map) {
			return adjustValue(map.get(rename));
		}

/** Locate field in Map, return policy adjusted. */
		public synchronized Object getValue(Map map) {
			return adjustValue(get(map));
		}
	
/** Compare field in 2 maps, using key or gkey. */
		public synchronized int compare(Map map1, Map map2) {
			return GeneralCompare.Compare(getValue(map1), getValue(map2));
		}
	
/** Apply merge rule to given message; remove and copy the field (possibly to new name) as needed. */
		public synchronized void apply(Map map) {
			Map submap = map;
			if ( path != null )
				submap = path.findSubmap(map);
			if ( submap == null )
				return;
			if ( type == MergeFieldType_remove ) {
				submap.remove(name);
				return;
			}
			Object value = submap.get(name);
			if ( value == null )
				return;
			// The original stays in place only when copy is set. A deep clone is used so the two
			// locations never share a mutable value.
			if ( copy )
				value = Utilities.DeepClone(value);
			else
				submap.remove(name);
			Map to_map = submap;
			// This call may create the group path, and it may put a temporary submap in place of
			// an AggregationGroup. That submap is folded in later by insertSubgroup().
			if ( group != null )
				to_map = group.getSubmap(map);
			CTAField cta_value;

			// An existing CTAField is reused and only renamed, so attributes it already carries
			// are kept.
			if ( value instanceof CTAField ) {
				cta_value = (CTAField) value;
				cta_value.key = rename;
			} else {
				cta_value = new CTAField(rename, value);
				value = cta_value;
			}
			
		//	Initialize incident counting attributes.
			add_to_count(cta_value.attributes, 0);
			to_map.put(rename, value);
		}
	}

/**	Specify the end of event-time-stamp field name. */
	public String				event_end_field = event_end_field_default;

/**	Specify the beginning of event -time-stamp field name. */
	public String				event_start_field = event_start_field_default;

/**	Specify the incident count field name. */
	public String				incident_count = incident_count_default;

	/**
	 * One node of a grouping path through nested message maps. Paths are shared, so each distinct
	 * element list has exactly one Path. Each Path links to the Path for its prefix with the last
	 * element dropped.
	 */
	public class Path implements Comparator, OrderedVectorMerge {
/** Holds the path elements. */
		public String[] path;
/** Path consists of mergeFields. */
		public Vector mergeFields;
/** Path consists of gkeys. */
		public Vector gkeys = null;
/** Last element text. */
		public String last_element;
/*/	Group parent. */ 
		public Path parent;
/**	Temporary group for sub-group merge. */
		public AggregationGroup temp_group;
/** Temporary map for subgroup merge. */		
		public Map temp_submap;
	
		/**
		 * The path array must hold at least one element.
		 */
		public Path(String[] path) {
			last_element = path[path.length - 1];
			mergeFields = null;
			parent = null;
			this.path = path;
			temp_group = null;
			temp_submap = null;
		}
	
		public synchronized String pathString() {
			return PathString(path);
		}
	
		public synchronized String toString() {
			String retVal = getClass().getName() + "@" + hashCode() + ": (path=" + pathString();
			if( gkeys != null )
				retVal += " gkeys=" + gkeys.size();
			if ( mergeFields != null )
				retVal += " mergeFields=" + mergeFields.size();
			retVal += ")";
			return retVal;
		}
	
		/**
		 * True if this path or any of its ancestors holds a gkey. Key rules under such a path are
		 * invalid.
		 */
		public synchronized boolean gkeyInPath() {
			boolean retVal = ( gkeys != null );
			if ( parent != null && ( ! retVal ) )
				retVal = parent.gkeyInPath();
			return retVal;
		}
	
		public synchronized void add_gkey(MergeField mf) {
			if ( gkeys == null ) {
				gkeys = new Vector();
				gkeys.add(mf);
			} else {
				if ( ! gkeys.contains(mf))
					gkeys.add(mf);
			}
		}
	
		public synchronized void add_mf(MergeField mf) {
			if ( mergeFields == null ) {
				mergeFields = new Vector();
				mergeFields.add(mf);
			} else {
				if ( ! mergeFields.contains(mf))
					mergeFields.add(mf);
			}
		}
	
		public synchronized MergeField find_mf(String name) {
			MergeField mf = FindMergeFieldByRename(mergeFields, name);
			if ( mf == null )
				mf = FindMergeFieldByRename(gkeys, name);
			return mf;
		}
	
/** Locate submap in group path, this variant does not create a partial group path. */
		public synchronized Map findSubmap(Map map) {
			return getSubmap(map, true);
		}
	
/** Return the submap specified by path.
	*	Will create the specified path as required.  Do *not* use this on a target-path
	*	that involves a gkey field!
	*/
		public synchronized Map getSubmap(Map map) {
			return getSubmap(map, false);
		}

/** Return the submap specified by path. */
		public synchronized Map getSubmap(Map map, boolean just_looking) {
			Map parent_map = map;
			if ( parent != null )
				parent_map = parent.getSubmap(map, just_looking);
			if (parent_map == null)
				return null;
			Object value = parent_map.get(last_element);
			// An AggregationGroup cannot be written into directly. Instead, fields are collected
			// in temp_submap, and insertSubgroup() later merges that submap into the group as one
			// entry.
			if ( value != null && value instanceof AggregationGroup ) {
				if ( just_looking )
					return null;
				temp_group = (AggregationGroup) value;
				// The group is re-pointed to this path for ordering whenever a different
				// comparator is set.
				if ( temp_group.get_order() != this )
					temp_group.set_order(this, this);
				if ( temp_submap == null )
					temp_submap = new Hashtable();
				return temp_submap;
			}
			// A missing element, or one that is not a map, is replaced. Only paths that carry
			// gkeys get an AggregationGroup; all other paths get a plain map.
			if ( value == null || ! ( value instanceof Map ) ) {
				if ( just_looking )
					return null;
				value = new Hashtable();
				if ( gkeys != null ) {
					temp_group = new AggregationGroup(this);
					parent_map.put(last_element, temp_group);
					temp_submap = (Map) value;
				} else
					parent_map.put(last_element, value);
			}
			return (Map) value;
		}
		
/** Compare 2 maps, using gkey list of mfs. */
		public synchronized int compare(Object o1, Object o2) {
			Map map1 = (Map) o1;
			Map map2 = (Map) o2;
			int len = 0;
			if ( gkeys != null )
				len = gkeys.size();
			for (int i = 0; i < len; i++ ) {
				MergeField mf = (MergeField) gkeys.get(i);
				Object comp1 = mf.getRenameValue(map1);
				Object comp2 = mf.getRenameValue(map2);
				int result = GeneralCompare.Compare(comp1, comp2);
				if ( result != 0 )
					return result;
			}
			return 0;
		}
	
/** Merge objects of this path. */
		public synchronized Object merge_objects(Object oList, Object oAdd) {
			Map mapList = (Map) oList;
			Map mapAdd = (Map) oAdd;
			merge_maps(mapList, mapAdd, path);
			return oList;
		}
	
/** Insert temporary subgroup into parent group path. */
		public synchronized void insertSubgroup() {
			if ( temp_group != null && temp_submap != null )
				temp_group.merge(temp_submap);
			temp_group = null;
			temp_submap = null;
		}
	}

/** Statistical sample source. */
	public Histogram 				hist = null;

/** Merge list, fields to aggregate. */
	public MergeField[] 			merge_list = null;

/** Default policy. */
	public FieldModifier			default_policy = null;

/** Stored generation count for post termination reporting. */
	protected long					generated_count = 0;

/** Allows stop-merge-by-elapsed-time. */	
	public long						maximum_incident_duration = maximum_incident_duration_default;

/** Allows cut-off of incident aggregation. */
	public int						maximum_incident_count = maximum_incident_count_default;

/** Maximum incident library size before forcing flush_oldest(). */
	public int						library_size = library_size_default;

/** Flush oldest set size. */
	public int						oldest_flush = oldest_flush_default;

/** Flush percentage. */
	public int						percent_flush = percent_flush_default;

/** Flush size. */
	public int						size_flush = size_flush_default;

/** Library of groups. */
	protected AggregationGroup		library = new AggregationGroup(this);

/** Library ordered by age. */
	protected ReferenceVector		library_vec = new ReferenceVector();

/** 
	* A list of all paths.  Detects all duplicates, and orders by path length so that
	* parents come before their children.
	*/
	protected Vector				path_list = null;
 
/** Group root path root mergeFields. */
	protected Vector				root_mergeFields = null;

/** Alternate constructor. */
	protected Aggregation() {
		super();
	}

	/** main constructor. */
	public Aggregation(Node init_node) {
		this();
		processInitNode(init_node);
	//	Report merge_list.
		for ( int i = 0; i < merge_list.length; i++ ) {
			if (merge_list[i].invalid())
				Logger.LogError(this + invalid_rule_text + merge_list[i]);
			else
				Logger.LogInformative(this + rule_text + merge_list[i]);
		}
		if ( path_list != null ) {
			int len = path_list.size();
			for ( int i = 0; i < len; i++ ) {
				Path path = (Path) path_list.get(i);
				Logger.LogInformative(this + path_text + path);
			}
		}
		if ((hist != null)&&(!hist.get_is_valid()))
			hist = null;
	}

	//	Override to verify that we have merge rules.
	public synchronized boolean isGood() {
		boolean retVal = super.isGood() && ( merge_list != null ) && ( merge_list.length > 0 );
		if ( retVal ) {
			for ( int i = 0; i < merge_list.length; i++ ) {
				if ( merge_list[i].invalid() ) {
					retVal = false;
					break;
				}
			}
		}
		return retVal;
	}
 
/** Merge a message, released message is a pass-by (field removal effects). */
	public synchronized Vector process(Map message) {
		Vector retVal = new Vector();
		if ( message != null ) {
			Map copy = copy_message(message, retVal);
			if ( copy != null ) {
				// The library returns either the copy itself, when no matching entry exists, or
				// the existing entry with the copy merged into it.
				Map result = library.merge(copy);
			//	Only add to dispatch if hit count limit.
				if ( check_count(result) ) {
					if ( result != copy ) {
					//	Only delete the copy in library if we are dispatching the 
					//	library object (we allocate the copy). 
						library_vec.remove_reference(result);
					}
					library.remove_reference(result);
					retVal.add(result);
				} else {
				//	Keep result in the library, ordered by age.
					if ( result != copy ) {
					//	Move copy to the end of lists (order by age).
						library_vec.remove_reference(result);
					} 
					library_vec.add(result);
				//	Now, manage the library.
					if ( library_size > 0 ) 
						flush_oldest(retVal, library.size() - library_size);
				}				
			}
		} 
		generated_count += retVal.size();
		if ( hist != null )
			record_counts(retVal);
		return retVal;
	}
	
/** Return the generated count for post termination report. */
	public long get_generated_count() {
		return generated_count;
	}

/** returns library size */
	public int get_library_size() {
		return library.size();
	}

/** returns current incident count of library */
	public long get_library_incident_count() {
		long 		ret_val = 0;
		Iterator	iter;
		Object		obj;

		// Synchronizes on library itself instead of this, so this method does not wait for the
		// module lock.
		synchronized (library) {
			iter = library.iterator();
			while (iter.hasNext()) {
				obj = iter.next();
				if (obj != null) {
					if (obj instanceof Map)
						ret_val += get_merge_count((Map) obj);
				}
			}
		}
		return ret_val;
	}

/** Flush function. */
	public synchronized Vector process(MPSSignal_Finished finished) {
		Vector retVal = new Vector();
		Logger.LogSignificant(this + finished1_text + library.size() + finished2_text + generated_count + finished3_text);
		flush(retVal);
		generated_count += retVal.size();
		retVal.add(finished);
		if ( hist != null ) {
			record_counts(retVal);
			hist.log_it("Merge count: ");
		}
		return retVal;
	}
	
/** Flush function. */
	public synchronized Vector process(MPSSignal sig) {
		Vector retVal = new Vector();
		int size_was = library.size();
		if (sig.what.equals("flush")) {
			flush(retVal);
		} else if (sig.what.equals("flush_oldest")) {
			flush_oldest(retVal, oldest_flush);
		} else if (sig.what.equals("flush_percent")) {
			flush_percent(retVal, percent_flush);
		} else if (sig.what.equals("flush_size")) {
			flush_to_size(retVal, size_flush);
		}
		int num_flush = retVal.size();
		logSignificant(this + ": " + sig.what + sig1_text + size_was + sig2_text + generated_count +
			sig3_text + num_flush);
		if ( num_flush > 0 ) {
			generated_count += num_flush;
			if ( hist != null )
				record_counts(retVal);
		}
		retVal.add(sig);
		return retVal;
	}

/** Copy and process message for pending library merge. */
	protected synchronized Map copy_message(Map message, Vector dispatched) {
	//	Deep copy so as to not write over the caller's map.
		Map copy = DeepClone(message);
		// Rule order matters: every rule reads from the message as left by the rules before it.
		for ( int i = 0; i < merge_list.length; i++ )
			merge_list[i].apply(copy);
		if ( path_list != null ) {
			// Iterates from longest to shortest path, so nested subgroups are merged into their
			// parent submaps before the parent is inserted.
			for ( int i = path_list.size() - 1; i >= 0; i-- ) {
				Path path = (Path) path_list.get(i);
				path.insertSubgroup();
			}
		}
	//	check count, and return copy if count is okay.
		if ( check_count(copy) ) {
			dispatched.add(copy);
			return null;
		}
		return copy;
	}

/** Enter "count" of each message into statistics channel. */
	protected synchronized void record_counts(Vector list) {
		int len = list.size();
		for ( int i = 0; i < len; i++ ) {
			Object element = list.get(i);
			if ( element instanceof Map ) {
				Map map = (Map) element;
				hist.add_data(get_merge_count(map));
			}
		}
	}
	
/** Extract library data and send forward. */
	protected synchronized void flush(Vector list) {
		// Releases every entry in library iteration order, not by age.
		list.addAll(library);
		library.clear();
		library_vec.clear();
	}

/** Remove the oldest entries from library and dispatch them. */
	protected synchronized void flush_oldest(Vector list, int count) {
		if( count > 0 ) {
			int vec_size = library_vec.size();
			if ( count > vec_size )
				count = vec_size;
			if (count > 0) {
				// The range end is inclusive. For example, a count of 3 takes entries 0 through 2,
				// which are the three oldest.
				library_vec.remove(0, count - 1, list);
				library.remove_references(list);
			}
		}
	}

/** Remove the oldest 1-99 percent of library. */
	protected synchronized void flush_percent(Vector list, int percent) {
		// Percentages below 1 do nothing, and percentages above 99 flush the whole library.
		if (percent < 1)
			return;
		if (percent > 99) {
			flush(list);
			return;
		}
		int lib_size = library_vec.size();
		if (lib_size > 0) {
			// Integer division rounds down, with a minimum of one entry. For example, 7 entries at
			// 50 percent gives 3; 1 entry at 50 percent gives 0, which is raised to 1.
			int count = (lib_size * percent) / 100;
			if (count < 1)
				count = 1;
			flush_oldest(list, count);
		}
	}

/** Remove the oldest entries from library to shorten library to count length. */
	protected synchronized void flush_to_size(Vector list, int count) {
		// A target of zero or less empties the library.
		if (count <= 0) {
			flush(list);
			return;
		}
		int vec_size = library_vec.size();
		if (vec_size > count) {
			// For example, 800 entries with a target of 500 release the 300 oldest.
			int num = vec_size - count;
			flush_oldest(list, num);
		}
	}

/** Return the merge count. */
	protected int get_merge_count(Map map) {
		return AggregationVector.GetMergeCount(map, incident_count);
	}

/** Apply count function. */
	public synchronized boolean check_count(Map message) {
	//	Check on maximum_incident_count.
		boolean retVal = add_to_count(message, 0);
	//	Check on maximum_incident_duration.
		if ( ! retVal ) {
			if ( maximum_incident_duration > 0 ) {
				long event_end      = get_timestamp(message, event_end_field);
				long event_start    = get_timestamp(message, event_start_field);
				long duration;
				// When either timestamp is missing or not positive (get_timestamp returns -1 in
				// that case), the duration limit is skipped. For example, an end of 10,000,000 and
				// a start of 2,000,000 gives 8,000,000, which reaches the default limit of
				// 7,200,000.
				if ((event_end > 0)&&(event_start > 0)) {
					duration = event_end - event_start;
					retVal = duration >= maximum_incident_duration;
					if( retVal )
						logTrivial("Message exceeds duration: " + duration, message);
				}
			}
		}
		return retVal;
	}

/** Load the timestamp value. */
	long get_timestamp(Map message, String key_field) {
		long retVal = -1L;

		Object value = message.get(key_field);

		if ( value != null && value instanceof CTAField )
			value = ((CTAField) value).value;
		if ( value != null ) {
			if ( value instanceof LongValue )
				retVal = ((LongValue) value).value;
			else if ( value instanceof Date )
				retVal = ((Date) value).getTime();
		}
		return retVal;
	}

/** Add to count and return result of limit check. */
	public synchronized boolean add_to_count(Map message, int how_much) {
		int count = AggregationVector.AddToCount(message, incident_count, how_much);
		return ( maximum_incident_count > 0 ) && ( maximum_incident_count <= count );
	}

/**
*	Return the merge comparison (sort) value between the values of the 2 element objects.
*	Only message-valued, marked key fields are compared.  If the result
*	is 0, the ordering values are identical.
*/
	public synchronized int compare(Object o1, Object o2) {
		Map map1 = (Map) o1;
		Map map2 = (Map) o2;

	//	Compare using all key rules, in order.
		for (int i = 0; i < merge_list.length; i++ ) {
			if (merge_list[i].is_type(MergeFieldType_key)) {
				int comp = merge_list[i].compare(map1, map2);
				if (comp != 0) return comp;
			}
		}
		return 0;
	}

/** Merge the objects specified by the paths. */	
	public Object merge_objects(Object oList, Object oAdd) {
		merge_maps((Map) oList, (Map) oAdd, new String[0]);
		return oList;
	}

/** Merge the two maps. */	
	public void merge_maps(Map mList, Map mAdd, String[] path_in) {
		// The path array gets one extra slot for the current key. It is overwritten on every
		// entry, so callees must not keep a reference to it.
		String[] path = null;

		if ( path_in != null ) {
			path = new String[path_in.length + 1];
			for (int i = 0; i < path_in.length; i++ )
				path[i] = path_in[i];
		}
		
		Iterator iter = mAdd.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			Object key = entry.getKey();
			if ( path != null )
				path[path_in.length] = key.toString();
			Object value = merge_objects(mList.get(key), entry.getValue(), path);
			mList.put(key, value);
		}
	}
	
/** Merge the objects specified by the paths.  Merges may be corrupting. */
	public Object merge_objects(Object oList, Object oAdd, String[] path) {
		if ( oList == null )
			return oAdd;
		if ( oAdd == null )
			return oList;
	//	Determine type.
		if ( oList instanceof Map && oAdd instanceof Map ) {
			merge_maps((Map) oList, (Map) oAdd, path);
			return oList;
		}
		if ( oList instanceof AggregationGroup && oAdd instanceof AggregationGroup ) {
			AggregationGroup mList = (AggregationGroup) oList;
			AggregationGroup mAdd = (AggregationGroup) oAdd;
			mList.merge(mAdd);
			return oList;
		}

		String field_name = null;
		MergeField mf = null;
		int cp_len = 0;
		// The last path element is the field name, and the elements before it identify the Path. A
		// length of 1 means the field is at the root of the message.
		if (( path != null ) ) {
			cp_len = path.length - 1;
			if (cp_len >= 0)
				field_name = path[cp_len];
		}

		if ( cp_len > 0 ) {
			Path p = FindPath(path, cp_len);
			if ( p != null )
				mf = p.find_mf(field_name);
			else
				Logger.LogWarning(this + path_not_found_text + PathString(path, cp_len));
		} else if ( cp_len == 0 )
			mf = FindMergeFieldByRename(root_mergeFields, field_name);

		if ( oList instanceof AggregationVector ) {
			AggregationVector vList = (AggregationVector) oList;
			if ( oAdd instanceof AggregationVector )
				vList.merge((AggregationVector) oAdd);
			else
				vList.merge(getCTAField(oAdd, field_name));
			return oList;
		}

		CTAField ctaList = getCTAField(oList, field_name);
		CTAField ctaAdd = getCTAField(oAdd, field_name);
		
		// Incident count fields are summed rather than collected. For example, counts of 3 and 2
		// become 5 on the list-side value.
		if (incident_count.equals(ctaList.key) && incident_count.equals(ctaAdd.key)) {
			IntValue vList = (IntValue) ctaList.value;
			IntValue vAdd = (IntValue) ctaAdd.value;
			vList.value += vAdd.value;
			return ctaList;
		}
		
	//	Field type overrides.
		if ( mf != null ) {
			// Key fields are equal by construction, so only the merge count of the added field is
			// carried over.
			if ( mf.type == MergeFieldType_key ) {
				add_to_count(ctaList.attributes, get_merge_count(ctaAdd.attributes));
				return ctaList;
			}
			// The policy-adjusted values are compared. The winning field is kept, and the count of
			// the losing field is added to it.
			if ( ( mf.type == MergeFieldType_max ) || ( mf.type == MergeFieldType_min ) ) {
				Object valList = mf.adjustValue(ctaList);
				Object valAdd = mf.adjustValue(oAdd);
				int compare = GeneralCompare.Compare(valList, valAdd);
				CTAField ctaRet = ctaList;
				CTAField ctaOBE = ctaAdd;
				if ( ( mf.type == MergeFieldType_min ) && ( compare > 0 ) ) {
					ctaRet = ctaAdd;
					ctaOBE = ctaList;
				}
				if ( ( mf.type == MergeFieldType_max ) && ( compare < 0 ) ) {
					ctaRet = ctaAdd;
					ctaOBE = ctaList;
				}
		//	Use ctaRet to preserve the original keyname.
				add_to_count(ctaRet.attributes, get_merge_count(ctaOBE.attributes));
				return ctaRet;
			}
		}
	//	Check type and compatibility.
		Object valList = getFieldValue(ctaList, mf);
		Object valAdd = getFieldValue(ctaAdd, mf);
		int compare = GeneralCompare.Compare(valList, valAdd);

	//	Easy, objects are _equal_.
		if (compare == 0) {
			add_to_count(ctaList.attributes, get_merge_count(ctaAdd.attributes));
			return ctaList;
		}

	//	Ok, we've got to worry a suitable AggregationVector collector is used.
		AggregationVector vList = newAggregationVector(mf);
		vList.merge(ctaList);
		vList.merge(ctaAdd);
		return vList;
	}

/** Return "o" as a CTAField or an AnonField (which derive from CTAField). */
	public static CTAField getCTAField(Object o, String name) {
		CTAField retVal;
		if ( o instanceof CTAField )
			retVal = (CTAField) o;
		else
			retVal = new AnonField(name, o);
		return retVal;
	}

/** Search the list of MergeFields for the one that matches */
	public static MergeField FindMergeFieldByRename(Vector list, String name) {
		if ( list != null ) {
			int len = list.size();
			for (int i = 0; i < len; i++ ) {
				MergeField mf = (MergeField) list.get(i);
				if (mf.rename.equals(name))
					return mf;
			}
		}
		return null;
	}
	
/** Add field to list of root mergeFields. */
	protected synchronized void add_root_mf(MergeField mf) {
		if ( root_mergeFields == null ) {
			root_mergeFields = new Vector();
			root_mergeFields.add(mf);
		} else if ( ! root_mergeFields.contains(mf) )
			root_mergeFields.add(mf);
	}

/** Return the policy adjusted value. */
	public synchronized Object getFieldValue(CTAField field, MergeField mf) {
		if ( mf != null )
			return mf.adjustValue(field);
		if ( ( default_policy != null ) && ( field instanceof AnonField ) ) {
			AnonField af = (AnonField) field;
			return af.apply(default_policy.policy);
		}
		return field.value;
	}

/** Return the appropriate AggregationVector for the mergeField. */
	public synchronized AggregationVector newAggregationVector(MergeField mf) {
		AnonPolicy policy = null;
		if ( mf != null )
			policy = mf.get_policy();
		else if ( default_policy != null )
			policy = default_policy.policy;
		return new AggregationVector(policy, incident_count);
	}
	
/** Utility constructor of AnonPolicy. */
	public static AnonPolicy GetAnonPolicy(String policy_name) {
		// A policy that cannot be found, or that is not an AnonPolicy, is logged and yields null.
		try {
			return (AnonPolicy) MPSServiceProxy.GetServiceModule(policy_name);
		} catch (Throwable t) {
			Logger.LogError(policy_not_found_text + policy_name);
			Logger.LogError(t);
		}	
		return null;
	}

/** Convert the Node text to a FieldModifier instance. */
	public FieldModifier FieldModifierFactory(Node node) throws Exception {
		return new FieldModifier(GetStringNodeValue(node));
	}

/** Return a FieldModifier for the named policy, or null if the name or policy is missing. */
	public FieldModifier GetFieldModifier(String policy_name) {
		if (policy_name != null) {
			AnonPolicy policy = GetAnonPolicy(policy_name);
			if (policy != null)
				return new FieldModifier(policy_name, policy);
		}
		return null;
	}
	
/** Return string copy of the path. */
	public static String PathString(String[] path) {
		return PathString(path, path.length);
	}

/** Return string copy of the path, but only len elements. */
	public static String PathString(String[] path, int len) {
		// The element count is capped at the array length. Zero elements give an empty quoted
		// string.
		String retVal = "\"";
		if ( len > path.length )
			len = path.length;
		if ( len > 0 ) {
			retVal += path[0];
			for (int i = 1; i < len; i++ )
				retVal += " " + path[i];
		}
		return retVal + "\"";
	}

/** Create a path, linking it to its (possibly new) parent path. */
	public synchronized Path MakePath(String[] path) {
		// Creates or reuses the parent path first, so every prefix of a path is also in path_list.
		Path retVal = new Path(path);
		if ( path.length > 1 ) {
			int n = path.length - 1;
			String[] subpath = new String[n];
			for (int i = 0; i < n; i++ )
				subpath[i] = path[i];
			retVal.parent = GetPath(subpath);
		}
		return retVal;
	}

/** Locate an existing path, null if not found. */
	public synchronized Path FindPath(String[] path) {
		return FindPath(path, path.length);
	}

/** Locate an existing path matching the first len elements, null if not found. */
	public synchronized Path FindPath(String[] path, int len) {
		// Matches only paths whose length is exactly len and whose first len elements are equal to
		// the given ones.
		if ( path_list != null && path != null ) {
			if ( len > path.length )
				len = path.length;
			int len_list = path_list.size();
			for (int i = 0; i < len_list; i++ ) {
				Path retVal = (Path) path_list.get(i);
			//	path_list is ordered by length, so no later entry can match.
				if ( len < retVal.path.length )
					break;
				if ( len == retVal.path.length ) {
					boolean matched = true;
					for (int ii = 0; ii < len; ii++ ) {
						if ( ! path[ii].equals(retVal.path[ii]) ) {
							matched = false;
							break;
						}
					}
					if ( matched )
						return retVal;
				}
			}
			return null;
		}
		return null;
	}

/** Locate a path, creating and inserting it (ordered by length) if not found. */
	public synchronized Path GetPath(String[] path) {
		if ( path_list == null ) {
			path_list = new Vector();
			Path retVal = MakePath(path);
			path_list.add(retVal);
			return retVal;
		}
		int len = path_list.size();
		for (int i = 0; i < len; i++ ) {
			Path retVal = (Path) path_list.get(i);
			// Inserting before the first longer entry keeps path_list sorted by length.
			if ( path.length < retVal.path.length ) {
				retVal = MakePath(path);
				path_list.add(i, retVal);
				return retVal;
			}
			if ( path.length == retVal.path.length ) {
				boolean matched = true;
				for (int ii = 0; ii < path.length; ii++ ) {
					if ( ! path[ii].equals(retVal.path[ii]) ) {
						matched = false;
						break;
					}
				}
				if ( matched )
					return retVal;
			}
		}
		Path retVal = MakePath(path);
		path_list.add(retVal);
		return retVal;
	}

/** Return the path named by the whitespace separated node attribute, null if absent. */
	public synchronized Path GetPath(Node node, String attribute) {
		String value = GetAttribute(node, attribute);
		if ( value == null )
			return null;
		// Path elements in the attribute are separated by whitespace.
		String[] path = value.split("\\s+");
		if ( path != null && path.length != 0 )
			return GetPath(path);
		return null;
	}

/** Return the exception for an invalid merge rule node. */
	public static Exception InvalidAttributes(Node node) {
		return new Exception(invalid_attributes_text + GetStringNodeValue(node, 4));
	}

/** Convert the Node to a MergeField instance. */
	public MergeField MergeFieldFactory(Node node) throws Exception {
		return new MergeField(node);
	}

/** Exception string invalid merge rule. */
	protected static final String invalid_rule_text = ": " + LocalizedText.Get("invalid_rule_text", "Invalid merge rule") + ": ";
/** Exception string merge rule. */
	protected static final String rule_text = ": " + LocalizedText.Get("rule_text", "Merge rule") + ": ";
/** Exception string path. */
	protected static final String path_text	= ": " + LocalizedText.Get("path_text", "Group path") + ": ";
/** Exception string path not found. */
	protected static final String path_not_found_text = ": " + LocalizedText.Get("path_not_found_text", "Path not found") + ": ";
/** Exception string policy name not found. */
	protected static final String policy_not_found_text = LocalizedText.Get("policy_not_found_text", "Anonymization policy not found") + ": ";
/** Log text. */
	protected static final String finished1_text = ": " + LocalizedText.Get("finished1_text", "On termination, library has") + " ";
	protected static final String finished2_text = " " + LocalizedText.Get("finished2_text", "messages, previously sent") + " ";
	protected static final String finished3_text = " " + LocalizedText.Get("finished3_text", "messages") + ".";
	protected static final String invalid_attributes_text = LocalizedText.Get("invalid_attributes_text", "Invalid attribute set") + ": ";
	protected static final String sig1_text = " " + LocalizedText.Get("sig1_text", "signal, library size") + " ";
	protected static final String sig2_text = ", " + LocalizedText.Get("sig2_text", "previously sent") + " ";
	protected static final String sig3_text = ", " + LocalizedText.Get("sig3_text", "flushed") + " ";
}
