package cta.anonymizer.emerald;

import com.sri.emerald.message.EmeraldCharArray;
import com.sri.emerald.message.EmeraldIPAddr;
import com.sri.emerald.message.EmeraldMessage;
import com.sri.emerald.message.EmeraldMessageField;
import com.sri.emerald.message.EmeraldMessageFieldTypes;
import com.sri.emerald.message.EmeraldNetEventFields;
import com.sri.emerald.message.EmeraldTemplateRegistry;
import com.sri.emerald.message.EmeraldTimeStamp;
import com.sri.mps.MPSModule;
import com.sri.mps.MPSServiceProxy;
import com.sri.util.IntHash;
import com.sri.util.LocalizedText;
import com.sri.util.Utilities;
import com.sri.util.XMLSupport;

import cta.CTAField;
import cta.anonymizer.AggregationGroup;
import cta.anonymizer.AnonField;
import cta.anonymizer.AnonPolicy;
import cta.anonymizer.values.BinaryValue;
import cta.anonymizer.values.DateTimeValue;
import cta.anonymizer.values.IPAddrValue;
import cta.anonymizer.values.IntValue;
import cta.anonymizer.values.StringValue;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
* This class is used to build messages of type EmeraldMessage from an CTA message.
*
* <pre>
* Configuration parameters when used in the CTA environment:
*
*   <a name="Anon_Action_Name_Map">{@link #anon_action_name_map}</a>:
*      A list of action names (in action numeric order) to substitute for specific action codes.  The special string "[keep]" is used to indicate that the origninal field name is to be retained.  Optional.
*      The default value is "[keep] [keep] removed SHA1 HMAC PPRE masked replaced oct_repl delta_t to_round to_secs to_mins".
*
*   <a name="Anon_Name_Subs">{@link #anon_name_subs}</a>:
*      A list of field names for which the field name will be substituted by the name of the anonymization rule applied.  If no anonymization was performed (not AnonField, or policy action unknown or keep) then the field name is unchanged.  Optional.
*
*   <a name="Starting_Count">{@link #count}</a>:
*      Provides the initial count value (first counter value will be onelarger than this value).  The default is "0".  Optional.
*
*   <a name="Field_Sources">{@link #field_sources}</a>:
*      A list of the special-case field sources where the structure of the CTA message does not directly translate into the EMERALD message structure.  Optional.
*
*   <a name="Field_Specifiers">{@link #field_specifiers}</a>:
*      A list of the special-case field specifiers where the structure of the CTA message does not directly translate into the EMERALD message structure.  Optional.
*
*   <a name="Time_Field">{@link #header_timestamp_field_name}</a>:
*      A field name used to set the timestamp in the message header.  If the field can not be found, the timestamp is set to zero.  The default is "alert_gen_time".  Optional.
*
*   <a name="Message_ID">{@link #message_id}</a>:
*      The message ID for the template to be used.
*
*   <a name="Num_Fields">{@link #num_fields}</a>:
*      The number of fields for the template to be used.
*
*   <a name="Policy">{@link #policy}</a>:
*      The name of annonymization policy to be used.  The name may be specified by either the content between XML tags or by use of the "name" attribute (if both are specified, the attribute is used).  In addition, the "seed_field" attribute specifies a field name from the message (the field must be pre-populated by the message template factory) to be used to generate the seed value for the policy hash function.  Likewise, the "seed_name" attribute specifies a name from the top-level map passed to the process clause for conversion of an object to use for the seed. Finally, the "seed" attribute may specify an integer seed value for the policy hash function and serves as a default if the other two seed value entities do not exist.
*
*   <a name="Template_Class">{@link #template_class}</a>:
*      The class containing a static register_templates() method used to populate a global registry with the required template.
*      The default value is "cta.anonymizer.emerald.NetEventFactory".
* </pre>
*/
public class EmeraldMessageModule
  extends MPSModule
  implements EmeraldMessageFieldTypes, EmeraldNetEventFields
{
  /**
  * RCS revision ID
  */
  public static final String RCS_id =
    "$Id: EmeraldMessageModule.java,v 1.32 2007/02/08 17:59:27 jdoe Exp $";


  /**********************************************************************/
  /*  Configuration Parameters and Strings                              */
  /**********************************************************************/

  /**
  * XML tag for initialization node
  *
  * @see #anon_action_name_map
  */
  public static final String anon_action_name_map_XMLTag =
    "Anon_Action_Name_Map";

  /**
  * String to indicate no substitution in {@link #anon_action_name_map}
  */
  public static final String anon_action_name_map_nosubs =
    "[keep]";
  public static final String anon_action_name_map_text =
    "A list of action names (in action numeric order) to substitute for specific action codes.  The special string \""+anon_action_name_map_nosubs+"\" is used to indicate that the origninal field name is to be retained.  Optional.";
  public static final String[] anon_action_name_map_default =
    { anon_action_name_map_nosubs, anon_action_name_map_nosubs,
      "removed", "SHA1", "HMAC", "PPRE", "masked", "replaced",
      "oct_repl", "delta_t", "to_round", "to_secs", "to_mins" };

  /**
  * List of action names (indexed by action code) substituted for the
  * field names in {@link #anon_name_subs}
  */
  public String[] anon_action_name_map =
    anon_action_name_map_default;


  /**
  * XML tag for initialization node
  *
  * @see #anon_name_subs
  */
  public static final String anon_name_subs_XMLTag =
    "Anon_Name_Subs";
  public static final String anon_name_subs_text =
    "A list of field names for which the field name will be substituted by the name of the anonymization rule applied.  If no anonymization was performed (not AnonField, or policy action unknown or keep) then the field name is unchanged.  Optional.";

  /**
  * List of anon name substitutions (see {@link #anon_action_name_map})
  */
  public String[] anon_name_subs = null;


  /**
  * XML tag for initialization node
  *
  * @see #count
  */
  public static final String count_XMLTag =
    "Starting_Count";
  /**
  * Default value for count
  */
  public static final int count_default =
    0;
  public static final String count_text =
    "Provides the initial count value (first counter value will be one"+
    "larger than this value).  The default is \""+count_default+
    "\".  Optional.";

  /**
  * If present, the initial count to use for count field substitutions (see {@link #field_sources})
  */
  public int count = count_default;


  /**
  * XML tag for initialization node
  *
  * @see #field_sources
  */
  public static final String field_sources_XMLTag =
    "Field_Sources";
  public static final String field_sources_text =
    "A list of the special-case field sources where the structure of the CTA message does not directly translate into the EMERALD message structure.  Optional.";

  /**
  * List of field sources
  */
  public FieldSource[] field_sources = null;

  /**
  * Anonimization field source
  */
  public static final String FieldSourceSpecial_anonymization =
    "anonymization";
  /**
  * Count field source
  */
  public static final String FieldSourceSpecial_count =
    "count";
  /**
  * Policy hash field source
  */
  public static final String FieldSourceSpecial_policy_hash =
    "policy_hash";
  /**
  * Possible values for <code>special</code> field in field source specification
  *
  * @see #FieldSource
  */
  public static final String[] FieldSourceSpecials =
  {
      FieldSourceSpecial_anonymization,
      FieldSourceSpecial_count,
      FieldSourceSpecial_policy_hash
  };

  /**
  * XML tag for initialization node
  *
  * @see #field_specifiers
  */
  public static final String field_specifiers_XMLTag =
    "Field_Specifiers";
  public static final String field_specifiers_text =
    "A list of the special-case field specifiers where the structure of the CTA message does not directly translate into the EMERALD message structure.  Optional.";

  /**
  * List of field specifiers
  */
  public FieldSpecifier[] field_specifiers = null;


  /**
  * XML tag for timestamp initialization node
  *
  * @see #header_timestamp_field_name
  */
  public static final String header_timestamp_field_name_XMLTag =
    "Time_Field";
  /**
  * The default field name for the message header timestamp
  */
  public static final String header_timestamp_field_name_default =
    "alert_gen_time";
  public static final String header_timestamp_field_name_text =
    "A field name used to set the timestamp in the message header.  "+
    "If the field can not be found, the timestamp is set "+
    "to zero.  The default is \""+header_timestamp_field_name_default+
    "\".  Optional.";

  /**
  * The field name for the message header timestamp
  */
  public String header_timestamp_field_name =
    header_timestamp_field_name_default;


  /**
  * XML tag for initialization node
  *
  * @see #message_id
  */
  public static final String message_id_XMLTag =
    "Message_ID";
  public static final String message_id_text =
    "The message ID for the template to be used.";

  /**
  * The message ID
  */
  public long message_id = NetEventMessageID;


  /**
  * XML tag for initialization node
  *
  * @see #num_fields
  */
  public static final String num_fields_XMLTag =
    "Num_Fields";
  public static final String num_fields_text =
    "The number of fields for the template to be used.";

  /**
  * The number of fields in the message
  */
  public int num_fields = NetEventNumFields;


  /**
  * XML tag for initialization node
  *
  * @see #policy
  */
  public static final String policy_XMLTag =
    "Policy";
  public static final String policy_text =
    "The name of annonymization policy to be used.  The name may be specified by either the content between XML tags or by use of the \"name\" attribute (if both are specified, the attribute is used).  In addition, the \"seed_field\" attribute specifies a field name from the message (the field must be pre-populated by the message template factory) to be used to generate the seed value for the policy hash function.  Likewise, the \"seed_name\" attribute specifies a name from the top-level map passed to the process clause for conversion of an object to use for the seed. Finally, the \"seed\" attribute may specify an integer seed value for the policy hash function and serves as a default if the other two seed value entities do not exist.";

  /**
  * The anonymization policy
  */
  public OutputPolicy policy = null;


  /**
  * XML tag for initialization node
  *
  * @see #template_class
  */
  public static final String template_class_XMLTag =
    "Template_Class";
  /**
  * The default class containing the <code>register_templates</code> method
  */
  public static final Class template_class_default =
    NetEventFactory.class;
  public static final String template_class_text =
    "The class containing a static register_templates() method used to populate a global registry with the required template.";

  /**
  * The class registering the templates
  */
  public Class template_class =
    template_class_default;


  /**********************************************************************/
  /*  System Usage fields                                               */
  /**********************************************************************/

  /** The Global Registry used to register templates */
  protected EmeraldTemplateRegistry registry =
    EmeraldTemplateRegistry.GlobalRegistry;

  /** The template to use when building a message (see {@link #process}) */
  protected EmeraldMessage template =
    null;

  /**
  * A zero time instance (UTC 1/1/1970)
  */
  public static final EmeraldTimeStamp ZeroTime =
    new EmeraldTimeStamp(0L, 0L);



  /**********************************************************************/
  /*  Runtime error message strings                                     */
  /**********************************************************************/

  protected static final String children_not_allowed_text =
    LocalizedText.Get("children_not_allowed_text", "Children not allowed in FieldSpecifier that does not have type=\"eTypeFieldArray\" attribute")+": ";
  protected static final String bad_field_array_text =
    LocalizedText.Get("bad_field_array_text", "FieldArray value not Vector or"+
                      "  EmeraldMessageField[] for field")+" ";
  protected static final String bad_field_type_text =
    LocalizedText.Get("bad_field_type_text", "Field type not valid for operation")+
                      ": ";
  protected static final String empty_field_array_text =
    LocalizedText.Get("empty_field_array_text", "Empty field array")+": ";
  protected static final String error_in_template_class_text =
    LocalizedText.Get("error_in_template_class_text", "Error invoking the register_templates(EmeraldTemplateRegistry registry) method")+": ";
  protected static final String expected_text =
    " "+LocalizedText.Get("expected_text", "expected")+" ";
  protected static final String fill_failed_text =
    LocalizedText.Get("fill_failed_text", "fill_field failed on")+" ";
  protected static final String for_text =
    " "+LocalizedText.Get("for_text", "for")+" ";
  protected static final String from_text =
    " "+LocalizedText.Get("from_text", "from")+" ";
  protected static final String invalid_template_class_text =
    LocalizedText.Get("invalid_template_class_text", "Class does not contain the register_templates(EmeraldTemplateRegistry registry) method")+": ";
  protected static final String no_message_text =
    LocalizedText.Get("no_message_text", "Unable to obtain new message")+": ";
  protected static final String no_template_text =
    LocalizedText.Get("no_template_text", "Unable to obtain template for message")+": ";
  protected static final String pass_thru_text =
    LocalizedText.Get("pass_thru_text", "Pass-through message")+": ";
  protected static final String path_must_have_one_text =
    LocalizedText.Get("path_must_have_one_text", "Path must have at least one element")+
                      ": ";
  protected static final String policy_not_found_text =
    LocalizedText.Get("policy_not_found_text", "Anonymization policy not found")+": ";
  protected static final String saw_text =
    " "+LocalizedText.Get("saw_text", "saw")+" ";
  protected static final String set_field_failed_text =
    LocalizedText.Get("set_field_failed_text", "Failed attempt to set field")+": ";
  protected static final String unknown_special_text =
    LocalizedText.Get("unknown_special_text", "Unknown special attribute")+": ";



  /**********************************************************************/
  /*  Creation Methods                                                  */
  /**********************************************************************/

  protected EmeraldMessageModule()
  {
  }

  public EmeraldMessageModule(Node init_node)
  {
    this();

    processInitNode(init_node);

    // Templates are registered only when the configuration is valid: the message ID must be
    // positive and a template class must be set.
    if (isGood()) {
      Method reg_templates =
        GetClassMethod(
          template_class,
          "register_templates",
          EmeraldTemplateRegistry.class);
      if (reg_templates == null) {
        logError(invalid_template_class_text+
                 template_class.getName()+for_text+this);
      }
      else {
        try {
          // register_templates is static, so it is invoked with a null receiver and the shared
          // global registry.
          Object[] arg_list = { registry };
          reg_templates.invoke(null, arg_list);
          String tmplList =
            registry.findTemplateList(message_id);
          if (tmplList == null) {
            logError("Unable to locate template for message ID: "+
                     message_id);
          } else {
            // A template list without a comma is a single field count, which replaces the
            // configured num_fields; with several counts the configured value is kept.
            if (tmplList.indexOf(",") == -1) {
              num_fields = Integer.parseInt(tmplList);
            }

          }
        }
        catch (Throwable t) {
          logError(error_in_template_class_text+
                   template_class.getName()+for_text+this);
          logError(t);
        }
      }
    }
  }



  /**********************************************************************/
  /*  Service Interface Methods                                         */
  /**********************************************************************/

  public synchronized Object process(Map map)
  {
    // The template is resolved lazily on the first call and cached; a failed lookup is retried on
    // the next call.
    if (template == null) {
      try {
        template = registry.findTemplate(message_id, num_fields);
      }
      catch (Throwable t) {
        logError(t);
        template = null;
      }
      if (template == null) {
        logError(no_template_text+" ID="+message_id+
                 " #fields="+num_fields+for_text+this);
        return null;
      }
    }
    EmeraldMessage message = null;
    try {
      // Each message is a deep copy so that filling it never changes the cached template.
      message = (EmeraldMessage) template.deepCopy();
    }
    catch (Throwable t) {
      logError(t);
      message = null;
    }
    if (message == null) {
      logError(no_message_text+" ID="+message_id+
               " #fields="+num_fields+for_text+this);
      return null;
    }
    // The seed must be set before the fields are filled, because a policy hash source reads the
    // current seed.
    if (policy != null) {
      policy.set_policy_hash_seed(message, map);
    }
    // The counter is bumped before the fields are filled, so a count source sees the starting
    // value plus one on the first message.
    ++count;
    int len = 0;
    if (message.fields != null) {
      len = message.fields.length;
    }
    for (int i = 0; i < len; ++i) {
      // A failure in one field is logged and the remaining fields are still filled.
      try {
        fill_field(message.fields[i], map, new String[0]);
      }
      catch (Throwable t) {
        logError(fill_failed_text+message.fields[i].name+for_text+this);
        logError(t);
      }
    }
    // The header timestamp stays zero unless the named field exists and has type 9.
    message.timestamp = ZeroTime;
    EmeraldMessageField emf =
      message.findSubField(header_timestamp_field_name);
    if (emf != null) {
      if (emf.fType == eTypeTimeStamp) {
        message.timestamp =
          (EmeraldTimeStamp) emf.value;
      }
      else {
        log_bad_field_type(emf, eTypeTimeStamp);
      }
    }

    return message;
  }

  public void log_bad_field_type(EmeraldMessageField field, byte expected)
  {
    logWarning(bad_field_type_text+field.name+saw_text+
               EmeraldMessageField.TypeString(field.fType)+
               expected_text+EmeraldMessageField.TypeString(expected)+
               for_text+this);
  }

  public synchronized void fill_field(EmeraldMessageField field, Map map,
                                      String[] path)
  {
    // Type 12 fields are arrays. With no value they are built from the map entry under the current
    // path; with existing subfields they recurse with the field name appended to the path.
    if (field.fType == eTypeFieldArray) {
      String[] subpath = new String[path.length+1];
      for (int i = 0; i < path.length; ++i) {
        subpath[i] = path[i];
      }
      subpath[path.length] = field.name;
      if (field.value == null) {
        Map submap = getSubmap(map,path);
        if (submap == null) {
          return;
        }
        Object item = submap.get(field.name);
        if (item == null) {
          return;
        }

        if (item instanceof Map) {
          set_from_submap(field, (Map) item);
        }
        else if (item instanceof CTAField[]) {
          CTAField[] cta_array = (CTAField[])item;
          // An empty CTAField array leaves the field unset.
          if (cta_array.length > 0) {
            EmeraldMessageField[] sub_vec =
              new EmeraldMessageField[cta_array.length];
            for (int i = 0; i < cta_array.length; ++i) {
              sub_vec[i] = new EmeraldMessageField(cta_array[i].key,
                                                   eTypeUntyped);
              store_object(sub_vec[i], cta_array[i]);
            }
            field.isPresent = true;
            field.value = sub_vec;
          }

        }
        else if (item instanceof CTAField) {
          CTAField anon = (CTAField) item;
          EmeraldMessageField[] sub_vec = new EmeraldMessageField[1];
          sub_vec[0] =
            new EmeraldMessageField(anon.key, eTypeUntyped);
          store_object(sub_vec[0], anon);
          field.isPresent = true;
          field.value = sub_vec;
        }
        else {
          logError(empty_field_array_text+field.name+" path="+
                   PathString(path)+" Map element="+item);
        }
      }
      else if (field.value instanceof EmeraldMessageField[]) {
        EmeraldMessageField[] emf_vec =
          (EmeraldMessageField[]) field.value;
        for (int i = 0; i < emf_vec.length; ++i) {
          fill_field(emf_vec[i], map, subpath);
        }
      }
      else if (field.value instanceof List) {
        List emf_vec = (List) field.value;
        int len = emf_vec.size();
        for (int i = 0; i < len; ++i) {
          EmeraldMessageField emf =
            (EmeraldMessageField) emf_vec.get(i);
          fill_field(emf, map, subpath);
        }
      }
      else {
        logError(bad_field_array_text+field.name+": "+
                 field.value+for_text+this);
      }
      return;
    }
    // Field sources are tried in order and the first that handles the field wins; otherwise the
    // value comes from the map at the current path under the field name.
    if (field_sources != null) {
      for (int i = 0; i < field_sources.length; ++i) {
        if (field_sources[i].handle_field(field, map)) {
          return;
        }
      }
    }



    Map submap = getSubmap(map,path);
    if (submap == null) {
      return;
    }
    Object obj = submap.get(field.name);
    if (obj == null) {
      return;
    }
    store_object(field, obj);
  }

  public synchronized void set_from_submap(EmeraldMessageField field,Map map)
  {
    Iterator iter = map.entrySet().iterator();
    Vector emf_vec = new Vector();
    // The field becomes a present array whose Vector is filled as entries are visited, in the
    // map's iteration order.
    field.fType = eTypeFieldArray;
    field.isPresent = true;
    field.value = emf_vec;
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry) iter.next();
      Object key = entry.getKey();
      String name = key.toString();
      Object value = entry.getValue();
      if (field_specifiers != null) {
        boolean terminate = false;
        for (int i = 0; i < field_specifiers.length; ++i) {
          // The first field specifier that returns true claims the entry, and the default
          // conversion is skipped.
          if (field_specifiers[i].process(name, value, emf_vec)) {
            terminate = true;
            break;
          }
        }
        if (terminate) {
          continue;
        }
      }


      EmeraldMessageField emf =
        new EmeraldMessageField(name, eTypeUntyped);
      emf_vec.add(emf);
      if (value == null) {
        emf.fType = eTypeNull;
        emf.isPresent = true;
      }
      else if (value instanceof Map) {
        emf.fType = eTypeFieldArray;
        set_from_submap(emf,(Map) value);
      }
      else if (value instanceof AggregationGroup) {
        emf.fType = eTypeFieldArray;
        AggregationGroup ag = (AggregationGroup) value;
        // Each group member or array element becomes a separate sibling field with the same name;
        // an empty group or array leaves one typed but valueless field.
        int len = ag.size();
        if (len > 0) {
          // The group members are cast to Map, so a member of any other type throws
          // ClassCastException here.
          set_from_submap(emf,(Map) ag.get(0));
          for (int i = 1; i < len; ++i) {
            emf = new EmeraldMessageField
              (name, eTypeUntyped);
            set_from_submap(emf,(Map) ag.get(i));
            emf_vec.add(emf);
          }
        }
      }
      else if (value instanceof Map[]) {
        emf.fType = eTypeFieldArray;
        Map[] map_array = (Map[])value;
        if (map_array.length > 0) {
          set_from_submap(emf, map_array[0]);
          for (int i = 1; i < map_array.length; ++i) {
            emf = new EmeraldMessageField(name, eTypeUntyped);
            set_from_submap(emf, map_array[i]);
            emf_vec.add(emf);
          }
        }
      }
      else if (value instanceof CTAField[]) {
        emf.fType = eTypeFieldArray;
        CTAField[] cta_array = (CTAField[])value;
        if (cta_array.length > 0) {
          EmeraldMessageField[] sub_vec =
                    new EmeraldMessageField[cta_array.length];
          for (int i = 0; i < cta_array.length; ++i) {
            sub_vec[i] = new EmeraldMessageField(cta_array[i].key, eTypeUntyped);
            store_object(sub_vec[i], cta_array[i]);
          }
          emf.isPresent = true;
          emf.value = sub_vec;
        }
      }
      else {
        store_object(emf, value);
      }
    }
  }

  public synchronized void store_object(EmeraldMessageField field, Object obj)
  {
    // Anonymization is applied only when a policy is configured; without one an AnonField drops
    // through to the CTAField handling below. The field may be renamed by the action even when the
    // result is null.
    if (obj instanceof AnonField && policy != null) {
      AnonField af = (AnonField) obj;
      obj = af.apply(policy.policy);
      field_rename(field, af.getAction());
      if (obj == null) {
        // A null result marks a still-untyped field (-1) as present with type 0 and no value; a
        // field that already has a type is left untouched.
        if (field.fType == eTypeUntyped) {
          field.fType = eTypeNull;
          field.isPresent = true;
          field.value = null;
        }
        return;
      }
    }

    if (obj instanceof CTAField) {
      CTAField ctaf = (CTAField) obj;
      obj = ctaf.value;
      if (obj == null) {
        if (field.fType == eTypeUntyped) {
          field.fType = eTypeNull;
          field.isPresent = true;
          field.value = null;
        }
        return;
      }
    }

    if (obj instanceof IntValue) {
      IntValue iv = (IntValue) obj;
      obj = new Integer(iv.value);
    }
    else if (obj instanceof BinaryValue) {
      BinaryValue bv = (BinaryValue) obj;
      // Binary values give an untyped field type 16; other value kinds leave the type to setValue.
      if (field.fType == eTypeUntyped) {
        field.fType = eTypeByteArray;
      }
      obj = bv.value;
    }
    else if (obj instanceof DateTimeValue) {
      DateTimeValue dtv = (DateTimeValue) obj;
      obj = new EmeraldTimeStamp(dtv.value);
    }
    else if (obj instanceof IPAddrValue) {
      IPAddrValue ipv = (IPAddrValue) obj;
      obj = ipv.value;
    }
    else if (obj instanceof StringValue) {
      StringValue strv = (StringValue) obj;
      obj = strv.value;
    }

    // Type 13 takes a String, byte array or EmeraldCharArray; anything else is stored as its
    // string form.
    if (field.fType == eTypeCharArray) {
      if (!(obj instanceof String ||
            obj instanceof byte[] ||
            obj instanceof EmeraldCharArray)) {
        obj = obj.toString();
      }
    }
    else if (field.fType >= eTypeFieldArray &&
        !(obj instanceof List || obj.getClass().isArray())) {
      Vector v = new Vector();
      v.add(obj);
      obj = v;
    }
    try {
      field.setValue(obj);
    }
    catch (Throwable t) {
      logError(set_field_failed_text+field.name+from_text+
               obj.getClass().getName()+"("+obj+")");
      logError(t);
    }
  }

  public synchronized void field_rename(EmeraldMessageField field, int action)
  {
    // Renaming is off unless both lists are configured. Only the first matching name counts, and
    // an action code outside the map or mapped to "[keep]" keeps the name.
    if (anon_name_subs == null || anon_action_name_map == null) {
      return;
    }
    for (int i = 0; i < anon_name_subs.length; ++i) {
      if (field.name.equals(anon_name_subs[i])) {
        if (action >= 0 && action < anon_action_name_map.length) {
          String new_name = anon_action_name_map[action];
          if (!new_name.equals(anon_action_name_map_nosubs)) {
            field.name = new_name;
          }
        }
        break;
      }
    }
  }

  public synchronized Map getSubmap(Map map, String[] path)
  {
    Object retVal = getObjectFromPath(map,path);
    if (!(retVal instanceof Map)) {
      return null;
    }
    return (Map) retVal;
  }
  public synchronized Object getObjectFromPath(Map map, String[] path)
  {
    // A null or empty path means the whole map. Each element but the last must lead to a nested
    // Map, otherwise the result is null.
    if (path == null || path.length == 0) {
      return map;
    }
    Map submap = map;
    int num = path.length-1;
    int i;
    for (i = 0; i < num; ++i) {
      Object o = submap.get(path[i]);
      if (o == null) {
        return null;
      }
      if (!(o instanceof Map)) {
        return null;
      }
      submap = (Map) o;
    }

    return submap.get(path[num]);
  }



  /**
  * Default EMERALD messages simply passed through
  */
  public synchronized Object process(EmeraldMessage message)
  {
    logInformative(pass_thru_text+message);
    return message;
  }



  /**********************************************************************/
  /*  Auxiliary Methods                                                 */
  /**********************************************************************/

  public synchronized boolean isGood()
  {
    return
      (super.isGood() && message_id > 0 && template_class != null);
  }

  public OutputPolicy OutputPolicyFactory(Node node)
    throws Exception
  {
    return new OutputPolicy(node);
  }
  public class OutputPolicy
  {
    public String policy_name;
    public int policy_hash_seed;
    public int policy_hash_seed_cur;
    public String policy_hash_seed_field;
    public String policy_hash_seed_name;
    public short[] policy_hash;

    public AnonPolicy policy;

    public OutputPolicy(Node node)
      throws Exception
    {
      // The "name" attribute takes precedence over the node's text content.
      policy_name = XMLSupport.GetAttribute(node, "name");
      if (policy_name == null) {
        policy_name = XMLSupport.GetStringNodeValue(node);
      }
      policy_hash = null;
      // The "seed" attribute defaults to 0 when absent.
      policy_hash_seed = XMLSupport.GetIntAttribute(node, "seed", 0);
      policy_hash_seed_cur = policy_hash_seed;
      policy_hash_seed_field =
        XMLSupport.GetAttribute(node, "seed_field");
      policy_hash_seed_name =
        XMLSupport.GetAttribute(node, "seed_name");
      // The policy module is looked up by name at configuration time.
      policy = (AnonPolicy)
        MPSServiceProxy.GetServiceModule(policy_name);
    }
    public synchronized int get_policy_hash_seed()
    {
      return policy_hash_seed;
    }
    public synchronized void set_policy_hash_seed(int seed)
    {
      policy_hash_seed = seed;
      policy_hash_seed_cur = policy_hash_seed;
    }
    public synchronized void set_policy_hash_seed(EmeraldMessage message,
                                                  Map map)
    {
      // Each message starts from the configured seed and a new hash, so a seed derived for one
      // message does not carry over to the next.
      policy_hash_seed_cur = policy_hash_seed;
      policy_hash = null;
      Object value = null;
      if (map != null && policy_hash_seed_name != null) {
        value = map.get(policy_hash_seed_name);
      }
      Object log_value = value;
      // The message field, if present, replaces the value found under seed_name in the map.
      if (message != null && policy_hash_seed_field != null) {
        EmeraldMessageField emf =
          message.findSubField(policy_hash_seed_field);
        if (emf != null && emf.isPresent) {
          value = emf.value;
          log_value = emf;
        }
      }
      // An IP address is hashed through its InetAddress form.
      if (value != null && value instanceof EmeraldIPAddr) {
        value = ((EmeraldIPAddr) value).getInetAddress();
      }
      if (value != null) {
        int new_seed = IntHash.HashCode(0, value);
        if (new_seed != policy_hash_seed_cur) {
          logInformative("New policy hash seed: ", log_value);
          policy_hash_seed_cur = new_seed;
        }
      }
    }
    public synchronized short[] get_policy_hash()
    {
      return get_policy_hash(policy_hash_seed_cur);
    }
    public synchronized short[] get_policy_hash(int seed)
    {
      // The hash is computed once per message and cached; later calls for that message return the
      // cached bytes even when a different seed is passed. For a code of 0x01020304 the result
      // is {1, 2, 3, 4}.
      if (policy_hash == null && policy != null) {
        int code = policy.hashCode(seed);
        policy_hash = new short[4];
        policy_hash[0] = (short) ((code >> 24) & 0xff);
        policy_hash[1] = (short) ((code >> 16) & 0xff);
        policy_hash[2] = (short) ((code >> 8) & 0xff);
        policy_hash[3] = (short) ((code) & 0xff);
      }
      return policy_hash;
    }
  }

  public FieldSource FieldSourceFactory(Node node)
    throws Exception
  {
    return new FieldSource(node);
  }
  public class FieldSource
  {
    public String special;
    public String field_name;
    public String[] path;
    public String attribute;

    public FieldSource(Node node)
      throws Exception
    {
      attribute = XMLSupport.GetAttribute(node, "attribute");
      field_name = node.getNodeName();
      String temp = XMLSupport.GetAttribute(node, "path", field_name);
      String splitWith = XMLSupport.GetAttribute(node, "separator", "\\s+");
      // The path defaults to the node name and is split on runs of whitespace unless a "separator"
      // regular expression is given.
      path = temp.split(splitWith);
      special = XMLSupport.GetAttribute(node, "special");
      if (special != null) {
        // An unknown special name fails construction rather than being ignored.
        int index = Utilities.FindInList(FieldSourceSpecials, special);
        if (index < 0) {
          throw new UnsupportedOperationException(unknown_special_text+special);
        }
        special = FieldSourceSpecials[index];
      }
    }
    public synchronized boolean handle_field(EmeraldMessageField field,
                                             Map map)
    {
      if (!field_name.equals(field.name)) {
        return false;
      }
      // The special values are interned through FieldSourceSpecials in the constructor, so
      // reference comparison with == is enough here.
      if (special == FieldSourceSpecial_count) {
        store_object(field, new Integer(count));
        return true;
      }
      // The policy hash is only stored into a field already typed 16; otherwise the mismatch is
      // logged and other sources or the default lookup get a chance at the field.
      if (special == FieldSourceSpecial_policy_hash) {
        if (policy == null) {
          return false;
        }
        if (field.fType != eTypeByteArray) {
          log_bad_field_type(field, eTypeByteArray);
          return false;
        }
        // The policy hash is four shorts, one per byte of the policy's hash code.
        store_object(field, policy.get_policy_hash());
        return true;
      }


      // The path is looked up from the top-level map, not from the submap of the field's own path.
      Object obj = getObjectFromPath(map,path);
      if (obj == null) {
        return false;
      }
      if (attribute != null) {
        if (!(obj instanceof CTAField)) {
          return false;
        }
        CTAField cta_field = (CTAField) obj;
        obj = cta_field.getAttribute(attribute);
        if (obj == null) {
          return false;
        }
      }
      // For the anonymization source the stored value is the numeric action code of the AnonField,
      // not its anonymized value.
      if (special == FieldSourceSpecial_anonymization) {
        if (!(obj instanceof AnonField)) {
          return false;
        }
        AnonField af = (AnonField) obj;
        obj = new Integer(af.getAction());
      }

      store_object(field, obj);
      return true;
    }
  }

  public FieldSpecifier FieldSpecifierFactory(Node node)
    throws Exception
  {
    return new FieldSpecifier(node);
  }
  public class FieldSpecifier
  {
    public String map_name;
    public String attribute_name;
    public String[] path;
    public byte field_type;
    public FieldSpecifier[] children;
    protected int prepath_len;
    public boolean terminate;
    protected List temp_list;

    public FieldSpecifier(Node node)
      throws Exception
    {
      map_name = node.getNodeName();
      attribute_name = XMLSupport.GetAttribute(node, "attribute");
      children = null;
      field_type = eTypeUntyped;
      String temp = XMLSupport.GetAttribute(node, "path", map_name);
      path = temp.split("\\s+");
      // prepath_len counts the path elements before the leaf. An empty "path" attribute splits to
      // zero elements, leaving -1, and is rejected below.
      prepath_len = path.length-1;
      temp_list = new Vector();
      terminate = XMLSupport.GetBoolAttribute(node, "terminate", false);
      temp = XMLSupport.GetAttribute(node, "type");
      if (temp != null) {
        field_type = EmeraldMessageField.TypeFromString(temp);
      }
      NodeList kids = node.getChildNodes();
      int num_kids = kids.getLength();
      // Only type 12 (a field array) may have child specifiers; every DOM child node, including
      // whitespace text nodes, is turned into a child specifier.
      if (field_type == eTypeFieldArray) {
        children = new FieldSpecifier[num_kids];
        for (int i = 0; i < num_kids; ++i) {
          children[i] = new FieldSpecifier(kids.item(i));
        }
      }
      else if (kids.getLength() > 0) {
        throw new UnsupportedOperationException
          (children_not_allowed_text+map_name);
      }
      if (prepath_len < 0) {
        throw new UnsupportedOperationException
          (path_must_have_one_text+map_name);
      }
    }
    /**
     * Any exception from do_process is logged and treated as "not handled", so set_from_submap
     * falls back to the default conversion of the entry.
     */
    public synchronized boolean process(String name,Object value,Vector emf_vec)
    {
      try {
        return do_process(name, value, emf_vec);
      }
      catch (Exception e) {
        logError(e);
        return false;
      }
    }
    public synchronized boolean do_process(String name,Object value,
                                           Vector emf_vec)
      throws Exception
    {
      // A specifier claims only an entry whose map key equals its node name and whose value is not
      // null.
      if (value == null || !name.equals(map_name)) {
        return false;
      }
      if (attribute_name != null) {
        if (!(value instanceof CTAField)) {
          return false;
        }
        CTAField cta_field = (CTAField) value;
        value = cta_field.getAttribute(attribute_name);
        if (value == null) {
          return false;
        }
      }

      Vector add_vector = emf_vec;
      // Every path element except the last becomes a nested field of type 12, each holding a new
      // Vector that the next level (and finally the leaf fields) is added to. For path "a b c",
      // fields a and b are nested and c is the leaf.
      for (int i = 0; i < prepath_len; ++i) {
        EmeraldMessageField emf =
          new EmeraldMessageField(path[i],
                                  eTypeFieldArray);
        add_vector.add(emf);
        add_vector = new Vector();
        emf.value = add_vector;
        emf.isPresent = true;
      }
      // The result starts as the terminate flag, so a specifier with terminate="true" stops the
      // caller's specifier scan even when no child claims a value; a child that returns true also
      // ends the scan of the remaining children.
      boolean retVal = terminate;
      // When the value is not a List it is wrapped in the shared temp_list, which is cleared and
      // reused on every call; the synchronized method keeps calls on one specifier from
      // overlapping, but a value passed down to a child is still this list.
      List values = temp_list;
      if (value instanceof List) {
        values = (List) value;
      }
      else {
        values.clear();
        values.add(value);
      }
      int num = values.size();
      for (int i = 0; i < num; ++i) {
        Object val_set = values.get(i);
        EmeraldMessageField emf = new EmeraldMessageField(path[prepath_len],
                                                          field_type);
        add_vector.add(emf);
        if (children != null) {
          Vector subv = emf.getFieldVector();
          for (int ii = 0; ii < children.length; ++ii) {
            if (children[ii].process(name,val_set,subv)) {
              retVal = true;
              break;
            }
          }
        }
        else {
          store_object(emf, val_set);
        }
      }
      return retVal;
    }
  }

  /**
  * Converts a <code>String</code> path (array) to a <code>String</code>
  */
  public static String PathString(String[] path)
  {
    if (path == null) {
      return "<null>";
    }
    // An empty path is shown as a pair of quotes, and elements are joined with single spaces.
    if (path.length == 0) {
      return "\"\"";
    }
    String retVal = "\""+path[0];
    for (int i = 1; i < path.length; ++i) {
      retVal += (" "+path[i]);
    }
    return retVal+"\"";
  }
}
