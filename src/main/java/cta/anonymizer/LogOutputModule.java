package cta.anonymizer;

import com.sri.mps.MPSSignal_Finished;
import com.sri.util.Logger;
import com.sri.util.Utilities;

import cta.anonymizer.util.CTAFormatService;
import cta.anonymizer.values.Value;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <p><tt>LogOutputModule</tt> is an output module that prints to
 * either stderr, stdout, or a log file.  The string to print is specified
 * using a printf-style format string.  For example,</p>
 * <blockquote><tt>&lt;logoutput format="Time: %TIME Dst: %dst Len: %len" /&gt;</tt></blockquote>
 * <p>where "%dst" and "%len" are keys.</p>
 *
 * <p>The logoutput can write to a file, stdout, or stderr.  If the output attribute is
 * not specified, this module will default to writing to stdout.</p>
 * <p>Example:</p>
 * <blockquote>&lt;logoutput output="my.log"&gt; [...] &lt;/logoutput&gt; </blockquote>
 *
 */


public class LogOutputModule extends CTAFormatService {
    public static final String version_string = "$Id: LogOutputModule.java,v 1.20 2007/02/08 17:59:26 devuser Exp $";

    private static final String _STR_MODULE_NAME_ = Messages.getString("LogOutputModule.10"); //$NON-NLS-1$
    private static final String _STR_OUTPUT_ATTRIB_ = "output"; //$NON-NLS-1$
    private static final String _STR_ERR_ = "err"; //$NON-NLS-1$
    private static final String _STR_OUT_ = "out"; //$NON-NLS-1$
    private static final String _STR_FORMAT_ATTRIB_ = "format"; //$NON-NLS-1$
    private static final String _STR_DEFAULT_NODE_ = "logoutputdefault"; //$NON-NLS-1$
    private static final String _STR_NAME_ATTRIB_ = "name"; //$NON-NLS-1$
    private static final String _STR_VALUE_ATTRIB_ = "value"; //$NON-NLS-1$
    private static final String _STR_AS_OBJECT_ = "asobject"; //$NON-NLS-1$
    private static final String _STR_MISSING_ = "-missing-"; //$NON-NLS-1$
    private static final String _STR_NOT_AVAILABLE_ = "N/A"; //$NON-NLS-1$

    // Pattern to match key tags in the format specifier.
    private static final Pattern _KeyTagPattern =
        Pattern.compile("\\%(\\w+)"); //$NON-NLS-1$

    // For AnonFields, the toString() method is ordinarily called on the
    // key's 'value' object.  It is possible that this object has its own
    // toString() method.  In order to detect this case, we need to check
    // if the object's class overrides Object's toString() method.  We do
    // this using reflection, and this variable stores the reflection
    // object required for that.  For reference, this is the toString()
    // method of Object's class.
    private static final Method _ObjToStrMethod =
        _ToStringMethod(Object.class);

    // This is where we'll print.
    private PrintStream _os = System.out;

    // True if _os writes to a file opened by this module.
    private boolean _fIsFile = false;

    // The format for printing.  This should be a string in printf format,
    // where key names are preceded by a ``%'' sign.  For example:
    // format="Time: %TIME src: %src"
    private String _format = null;
    /**
     * Tokens parsed from _format, in order: constant String pieces and KeyTypeObject tags. Stays
     * null when the format attribute is empty, so process() relies on a usable format.
     */
    private Object[] _fmtTokens = null;

    // This table maps key names to their default values.
    // If a key shows up in a format string and does not have a value,
    // that entry of the table represents the value for printing.
    private Hashtable _defaults = _NewDefaultsDict();

    // The value to print if a key and its default value both do not exist.
    private String _missing = null;

    // Keys whose values are printed with their own toString() method
    // (the asobject option).
    private HashSet _asObjs = new HashSet();

    // Maps field keys to the toString() method to call for their values,
    // or to Boolean.FALSE if the default conversion is used.
    private Hashtable _strMeths = new Hashtable();

    // This is another method implementation of toString().
    // When formatting AnonFields, this method remembers which implementation
    // of toString we should call for the current field and passes it on
    // to _objectToString().  This property is only used if the key specified
    // the "asobject" option.
    private Method _toStrMet = null;


    /**
     * This finds the <tt>toString()</tt> method implementation
     * for the specified class.
     *
     * @param aClass    Class for which this should find the <tt>toString()</tt>
     *                  method implementation.
     * @return          The method representing the <tt>toString()</tt>
     *                  implementation for the specified Class.
     */

    protected static Method _ToStringMethod(Class aClass) {
        Method toStringMethod = null;
        Class[] emptyClassArray = new Class[0];
        // Find the class in the tree that implements the toString() method.
        while (toStringMethod == null) {
            try {
                // getMethod also returns inherited public methods, so for any ordinary class this
                // succeeds on the first try; the superclass walk runs only when the lookup throws.
                // If it kept throwing up to Object's superclass, aClass would become null and the
                // next call would throw NullPointerException out of the loop.
                toStringMethod = aClass.getMethod("toString", emptyClassArray); //$NON-NLS-1$
            }
            catch (Exception e) {
                aClass = aClass.getSuperclass();
            }
        }
        return toStringMethod;
    }


    /**
     * Create a newly allocated table for storing the defaults.
     *
     * @return  A newly allocated table for storing defaults.
     */

    private static Hashtable _NewDefaultsDict() {
        Hashtable hTable = new Hashtable();
        // Seeds the "-missing-" entry so _missing resolves to "N/A" unless a logoutputdefault node
        // named "-missing-" overrides it.
        hTable.put(_STR_MISSING_, _STR_NOT_AVAILABLE_);
        return hTable;
    }


    /**
     * Create a shallow copy of an array of objects.
     *
     * @param objArray  Array to duplicate.
     * @return          Shallow copy of the array.
     */

    private static Object[] _ShallowCopyObjectArray(Object[] objArray) {
        // process() needs a fresh copy per call because _replaceFormatToken overwrites tags in
        // place; only the array is copied, and the strings and KeyTypeObjects in it are shared.
        Object[] clone = new Object[objArray.length];
        for (int i = 0; i < objArray.length; i++)
            clone[i] = objArray[i];
        return clone;
    }


    /**
     * The constructor should be designed for unit testing only.
     */
    protected LogOutputModule() {
    }


    /**
     * Constructs a new <tt>LogOutputModule</tt> from an XML configuration file.
     *
     * @param xmlNode   XML node containing the configuration information.
     */

    public LogOutputModule(Node xmlNode) {
        // Runs first because initialize() may hand child nodes to _processReservedNode, which
        // fills _defaults before _missing is read below.
        super.initialize(xmlNode);
        int errCount = 0;
        Element element = (Element)xmlNode;

        //
        // Get the format string.
        //

        _format = element.getAttribute(_STR_FORMAT_ATTRIB_);
        if( _format.length() == 0 ) {
            Logger.LogError(_STR_MODULE_NAME_ + Messages.getString("LogOutputModule.16") + //$NON-NLS-1$
                    _STR_FORMAT_ATTRIB_ + "\""); //$NON-NLS-1$
            errCount++;
        }  else {
            Vector patterns = new Vector();
            Matcher matcher = _KeyTagPattern.matcher(_format);
            int lastEnd = 0;
            while( matcher.find() ) {
                int start = matcher.start();
                int end = matcher.end();
                // Add the constant text that precedes this key tag.
                if( lastEnd <= start )
                    patterns.add(_format.substring(lastEnd, start));
                // The tag name excludes the leading '%'. For example "Len: %len!" gives the tokens
                // "Len: ", tag "len" and "!".
                patterns.add(new KeyTypeObject(_format.substring(start+1, end)));
                lastEnd = end;
            }
            // If there are no more matches, the rest of the format
            // string is a constant.
            if (lastEnd < _format.length())
                patterns.add(_format.substring(lastEnd));
            // A format with no tags becomes a single constant token, and every output line is then
            // that constant.
            _fmtTokens = patterns.toArray();
        }

        //
        // Get the node specifying the target of the output.
        //

        String value = element.getAttribute(_STR_OUTPUT_ATTRIB_).trim();
        // A value of "err" or "out" selects a standard stream. An empty value keeps the stdout
        // default, and anything else is a file path after system substitution.
        if( value.equals(_STR_ERR_) )
            _os = System.err;
        else if( value.equals(_STR_OUT_) )
            _os = System.out;
        else if( !value.equals("") ) {
            String new_value = Utilities.SystemSubstitution(value);
            try {
                // FileOutputStream truncates any existing file; this stream is closed only when
                // MPSSignal_Finished is processed.
                _os = new PrintStream(new FileOutputStream(new_value));
                _fIsFile = true;
            }
            catch( Exception e ) {
                Logger.LogError(_STR_MODULE_NAME_ + " \"" + _STR_OUTPUT_ATTRIB_ + Messages.getString("LogOutputModule.13") + new_value + "\""); //$NON-NLS-1$ //$NON-NLS-2$
                errCount++;
            }
        }

        // Read after initialize() so that a logoutputdefault entry for "-missing-" can override
        // "N/A".
        _missing = (String)_defaults.get(_STR_MISSING_);
        if( errCount > 0 )
            _fIsGood = false;
    }


    /**
     * This method checks to see if the specified node is a reserved
     * node for this module.  A node is reserved if it contains settings
     * for this module.
     *
     * @param element      The node to process.
     * @return          <tt>true</tt> if the node was a reserved node,
     *                  <tt>false</tt> otherwise.
     */

    protected boolean _processReservedNode(Element element) {
        // Node names are lowercased before comparison, so these element names match
        // case-insensitively. A node without a non-empty name attribute is not claimed and returns
        // false.
        String objectName = element.getNodeName().toLowerCase();
        if (objectName.equals(_STR_DEFAULT_NODE_)) {
            String keyStr = element.getAttribute(_STR_NAME_ATTRIB_);
            if (keyStr.length() > 0) {
                // A later default for the same name replaces the earlier one; a missing value
                // attribute stores "".
                _defaults.put(keyStr, element.getAttribute(_STR_VALUE_ATTRIB_));
                return true;
            }
        }
        else if (objectName.equals(_STR_AS_OBJECT_)) {
            String keyStr = element.getAttribute(_STR_NAME_ATTRIB_);
            if (keyStr.length() > 0) {
                _asObjs.add(keyStr);
                return true;
            }
        }
        return false;
    }


    /**
     * Specialization of _format that remembers the toString() method to
     * call for the specified object.
     *
     * @param keyStr      The name of the current object.
     * @param value       The object to stringify.
     * @param valDict     Output hash table to save the key value pairs.
     */
    
    protected synchronized void _format(String keyStr, Object value,
                                          Hashtable valDict) {
        // Reset on every call so that a field using a custom toString() does not affect the next
        // value formatted.
        _toStrMet = null;
        if (value instanceof AnonField) {
            AnonField anonField = (AnonField)value;
            value = anonField.getValue();
            if (value == null)
                value = "<removed>"; //$NON-NLS-1$
            else {
                // First check to see if we have processed this field before.
                String key = anonField.key;
                // The result is cached per field key on first sight: a Method for asobject fields
                // whose class overrides toString(), otherwise Boolean.FALSE. Later values for that
                // key reuse the cached choice without checking their class again.
                Object method = _strMeths.get(key);
                if (method == null) {
                    // We have not seen this field before.  Check to see
                    // if it is one of the special (asobject) fields.
                    method = Boolean.FALSE;
                    if (value instanceof Value) {
                        if (_asObjs.contains(key)) {
                            // It is a special field.  Figure out which
                            // toString() method to call by inspecting the
                            // class of the object.
                            Object objVal = ((Value)value).asObject();
                            Method toStrMethod = _ToStringMethod(objVal.getClass());
                            // Identity comparison with Object.toString() tells whether the value's
                            // class, or one of its superclasses, overrides it. Without an override
                            // the default conversion is kept.
                            if (toStrMethod != _ObjToStrMethod) {
                                _toStrMet = toStrMethod;
                                method = toStrMethod;
                            }
                        }
                    }
                    // Remember if it is a special field or not.
                    _strMeths.put(key, method);
                } else {
                    // Check to see if it is a special field.
                    if (method != Boolean.FALSE) {
                        // The cast assumes that later values for this key are still Value
                        // instances, as the first one was.
                        value = ((Value)value).asObject();
                        _toStrMet = (Method)method;
                    }     
                }
            }
        }
        // The superclass is handed the unwrapped object when a custom method applies, so
        // _objectToString can invoke it.
        super._format(keyStr, value, valDict);
    }


    /**
     * This replaces format tokens that have the value of
     * <tt>key</tt> with <tt>value</tt> in the format array.
     *
     * @param key     Key that should be replaced.
     * @param value   Value to place in the format array instead
     *                of the key type object.
     * @param format  Array to update.
     */
    
    protected void _replaceFormatToken(String key, String value, Object[] format) {
        for (int i = 0; i < format.length; i++) {
            if (format[i] instanceof KeyTypeObject) {
                KeyTypeObject keyObj = (KeyTypeObject)format[i];
                // Every token with this key is replaced, so a key used twice in the format is
                // filled in both places. Once replaced, a token is a String and no later value can
                // match it.
                if (keyObj.keyStr.equals(key))
                    format[i] = value;   // Replace the tag with the real string.
            }
        }
    }


    /**
     * This converts the list of format tokens into a string.  Any
     * unassigned KeyTypeObjects are assumed to have the value of
     * _missing.
     *
     * @param fmtTokens Format tokens to convert to string.
     */

    protected String _tokensToString(Object[] fmtTokens) {
        String retVal = ""; //$NON-NLS-1$
        for (int i = 0; i < fmtTokens.length; i++) {
            Object token;
            if( fmtTokens[i] instanceof KeyTypeObject ) {
                // Tags that no value or default filled print as _missing.
                token = _missing;
            } else {
                token = fmtTokens[i];
            }
            // Each token is appended with string concatenation, so a null token prints as "null".
            retVal = retVal + token;
        }
        return retVal;
    }
    
    /**
     * This formats the given object using the specified format.
     * Formatting occurrs using this algorithm.  The object is
     * interpreted and a corresponding structure appropriate to
     * that object is created containing format tokens and
     * default values for key type objects in the format string.
     *
     * When an AnonField is visited, the structure is searched
     * for that key name.  If the key name is found, the entry for
     * that key is updated with the new value.
     *
     * @param anObject   Object to format.
     * @param format     Format tokens to update.
     * @return Format structure with keys replaced with values for
     * associated field objects.
     */

    protected Object[] _formatObject(Object anObject, Object[] format) {
        // Recurses through arrays, lists and maps, filling tags as it goes. Where several values
        // share a key, the first one encountered wins, because replaced tokens are no longer
        // KeyTypeObjects.
        if (anObject == null) {
            // Nothing to do in this case.
        }
        else if( anObject instanceof Object[] ) {
            Object[] objArray = (Object[])anObject;
            for( int i = 0; i < objArray.length; i++ )
                format = _formatObject(objArray[i], format);
        }
        else if( anObject instanceof List ) {
            List listVec = (List)anObject;
            for( int i = 0; i < listVec.size(); i++ )
                format = _formatObject(listVec.get(i), format);
        }
        else if (anObject instanceof Map) {
            Map map = (Map)anObject;
            Set setIn = map.entrySet();
            java.util.Iterator iter = setIn.iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                Object keyObj = entry.getKey();
                Object valObj = entry.getValue();

                // String keys replace the matching tags; other entries
                // are formatted recursively.
                if (keyObj instanceof String) {
                    // A null map value would throw NullPointerException here.
                    _replaceFormatToken((String)keyObj, valObj.toString(), format);
                } else {
                    format = _formatObject(keyObj, format);
                    format = _formatObject(valObj, format);
                }
            }
        }
        else if( anObject instanceof AnonField ) {
            AnonField anonField = (AnonField)anObject;
            String anonName = anonField.key;
            Object anonValue = anonField.getValue();
            String replace;
            if (anonValue != null) {
                replace = anonValue.toString();
            } else {
                replace = "<removed>"; //$NON-NLS-1$
            }
            _replaceFormatToken(anonName, replace, format); 
        }
        return format;
    }


    /**
     * This calls the Java <tt>toString()</tt> method on the specified
     * object.
     *
     * @param anObj     Object to call <tt>toString()</tt> on.
     * @return          The string returned by the object's <tt>toString()</tt>
     *                  method, or <tt>null</tt> if the method could not be
     *                  successfully called.
     */

    protected String _objectToString(Object anObj) {
        String retVal = null;
        if (_toStrMet == null)
            retVal = anObj.toString();
        else {
            try {
                if (anObj instanceof Value)
                    anObj = ((Value)anObj).asObject();
                // The method was found on the object's class, so invoking it dispatches normally.
                // Any failure is swallowed and returns null.
                retVal = (String)_toStrMet.invoke(anObj, null);
            }
            catch (Exception e) {
            }
        }
        return retVal;
    }


    /**
     * This prints the specified string to the defined output stream.
     * Any "\t" characters in the string are replaced with actual tabs.
     * 
     * @param aStr  The string to print.
     */
    
    protected void _println(String aStr) {
        // Convert any "\t" escape sequences into tabs.
        int iEnd = aStr.indexOf("\\t"); //$NON-NLS-1$
        while (iEnd != -1) {
            // The literal two-character sequence backslash-t is expanded; a real tab character
            // passes through unchanged.
            _os.print(aStr.substring(0, iEnd) + "\t"); //$NON-NLS-1$
            aStr = aStr.substring(iEnd+2);
            iEnd = aStr.indexOf("\\t"); //$NON-NLS-1$
        }
        _os.println(aStr);
    }
    

    /**
     * Formats and prints the object.
     *
     * @param anObject   Object to process.
     */

    public Object process( Object anObject ) {
        // After MPSSignal_Finished sets _os to null, objects still pass through but nothing is
        // printed.
        if( _os != null ) {
            // Copy the array of default values and place in dictionary.
            Hashtable varStrList = new Hashtable(_defaults);

            _format(null, anObject, varStrList);

            // The output array is filled from the collected key/value table, not from anObject
            // directly.
            Object[] fmtTokens = _formatObject(varStrList,
                                               _ShallowCopyObjectArray(_fmtTokens));
            String newString = _tokensToString(fmtTokens);
            // The literal two-character sequence backslash-n splits output into separate lines.
            // For example "a\nb" prints "a" and "b" on two lines.
            int iEnd = newString.indexOf("\\n"); //$NON-NLS-1$
            while (iEnd != -1) {
                _println(newString.substring(0, iEnd));
                newString = newString.substring(iEnd+2);
                iEnd = newString.indexOf("\\n"); //$NON-NLS-1$
            }
            _println(newString);
        }
        return anObject;
    }


    /**
     * When receiving an MPSSignal_Finished object, this closes the
     * output file (if it was a file).
     *
     * @param signal  Signal to process.
     */

    public Object process(MPSSignal_Finished signal) {
        // This throws NullPointerException if the signal arrives twice, since _os is null after
        // the first.
        _os.flush();
        // stdout and stderr are flushed but never closed.
        if (_fIsFile)
            _os.close();
        _os = null;
        return null;
    }


    /*************************************************************************
     *
     * KeyTypeObject Class
     * 
     *************************************************************************/

    private class KeyTypeObject {
        String keyStr;
        
        KeyTypeObject(String key) {
            this.keyStr = key;
        }
    }
}
