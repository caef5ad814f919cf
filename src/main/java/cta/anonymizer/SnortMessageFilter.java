package cta.anonymizer;

import com.sri.util.Logger;

import cta.anonymizer.values.IntValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Filter for removing Snort messages matching a given GID or
 * GID/SID pair.
 *
 * This class assumes that the Snort message map files use
 * " || " (two pipes surrounded by whitespace) for separating
 * the fields.  Lines that cannot be parsed are skipped.
 */

public class SnortMessageFilter {
    public static final String version_string = "$Id: SnortMessageFilter.java,v 1.1 2007/03/09 23:15:14 devuser Exp $";

    // XML configuration file strings.
    protected static final String _ATTRIB_GID_NAME_ = "gid_name";
    protected static final String _ATTRIB_SID_NAME_ = "sid_name";
    protected static final String _ATTRIB_MSG_NAME_ = "msg_name";
    protected static final String _ATTRIB_SID_MAP_ = "sid_msg_map";
    protected static final String _ATTRIB_GEN_MAP_ = "gen_msg_map";

    // Separators in the message map file.
    protected static final String _MSG_MAP_PSIGN_ = "#";
    /**
     * The regex needs whitespace on both sides of "||", so "a||b" is a single field.
     */
    protected static final String _MSG_MAP_SEP_ = "\\s+\\|\\|\\s+";

    // Module name
    protected String _moduleName;
    // Attribute names.
    protected String _gidStr;
    protected String _sidStr;
    protected String _msgStr;

    // Mapping of GID -> set of SIDs whose messages are removed.
    // Both GIDs and SIDs are stored as IntValues.
    protected Map _genMap;
    protected Set _sidSet;

    // If the configuration is good.
    private boolean _fIsGood;


    /**
     * The constructor should be designed for unit testing only.
     */
    protected SnortMessageFilter() { }
    

    /**
     * Constructor to parse configuration information from an XML node. 
     */
    public SnortMessageFilter(Node aNode) {
        _initialize(aNode);
    }


    /**
     * Initializes the object.
     * 
     * @param aNode XML Node containing configuration information.
     */
    
    private void _initialize(Node aNode) {
        Element element = (Element) aNode;
        // This throws NullPointerException when the node has no name attribute.
        _moduleName = element.getAttributeNode("name").getValue(); //$NON-NLS-1$
        _genMap = new TreeMap();
        _sidSet = new TreeSet();
        // Both maps are parsed before the attribute names. Missing attributes then call logError,
        // which clears _fIsGood even when both files parsed. The && short-circuits, so the SID map
        // is not read if the gen map fails.
        _fIsGood = _parseGenMap(element) && _parseSidMap(element);

        // Get the attribute names (required).
        _gidStr = _getStringAttrib(element, _ATTRIB_GID_NAME_);
        _sidStr = _getStringAttrib(element, _ATTRIB_SID_NAME_);
        _msgStr = _getStringAttrib(element, _ATTRIB_MSG_NAME_);
    }
    

    /** 
     * Helper method for returning an attribute.  Prints an error
     * if the attribute is not specified.
     *
     * @param element Element from which to extract value.
     * @param keyStr Key of the value to extract
     * @return Attribute associated with <tt>keyStr</tt> or <tt>null</tt>
     *    if the value does not exist.
     */

    protected String _getStringAttrib(Element element, String keyStr) {
        String retStr = element.getAttribute(keyStr).trim();
        if (retStr.length() == 0) {
            logError("Missing \"" + keyStr + "\" attribute");
            retStr = null;
        }
        return retStr;
    }


    /**
     * Prints an error message to the user.
     * 
     * @param msg Error message to print.
     */

    protected void logError(String msg) {
        Logger.LogError(_moduleName + ": " + msg);
        // Any logged error marks the whole filter as not good.
        _fIsGood = false;
    }


    /**
     * Helper method for opening the file whose name is given as the
     * specified XML attribute for reading.
     *
     * @param element Element containing the attribute.
     * @param attrStr XML attribute name.
     * @return <tt>BufferedReader</tt> associated with the file specified
     *    by the XML node attribute whose key is <tt>attrStr</tt>
     *    or <tt>null</tt> if the file could not be opened.
     */

    private BufferedReader _readerForString(Element element, String attrStr) {
        String fileStr = element.getAttribute(attrStr);
        if (fileStr.trim().length() == 0)
            return null;
        try {
            return new BufferedReader(new InputStreamReader(
                                                            new FileInputStream(new File(fileStr))));
        }
        catch (FileNotFoundException e) {
            logError(attrStr + " (\"" + fileStr + "\") not found");
            return null;
        }
    }


    /**
     * Reads the generator message map file.
     */

    private boolean _parseGenMap(Element element) {
        BufferedReader bReader = _readerForString(element, _ATTRIB_GEN_MAP_);
        if (bReader != null) {
            String aLine;
            int numProcessed = 0;
            try {
                while ((aLine = bReader.readLine()) != null) {
                    aLine = aLine.trim();
                    if ((aLine.length() == 0) || aLine.startsWith(_MSG_MAP_PSIGN_))
                        continue;
                    String[] parts = aLine.split(_MSG_MAP_SEP_);
                    // Valid lines must have exactly 3 fields.
                    if (parts.length == 3) {
                        // An unparsable number gives -1, and a zero or negative GID skips the
                        // line.
                        int gid = _parsePositiveInt(parts[0]);
                        if (gid > 0) {
                            IntValue gidInt = new IntValue(gid);
                            // Sets are keyed by IntValue in TreeMaps and TreeSets, which relies on
                            // IntValue being comparable.
                            Set genSet = (Set)_genMap.get(gidInt);
                            if (genSet == null) {
                                genSet = new TreeSet();
                                _genMap.put(gidInt, genSet);
                            }
                            // The GID entry was already created above, so a GID with only invalid
                            // SIDs gets an empty set but does not add to the count.
                            int sid = _parsePositiveInt(parts[1]);
                            if (sid > 0) {
                                genSet.add(new IntValue(sid));
                                numProcessed++;
                            }
                        }
                    }
                }
            }
            // On an I/O error, keep whatever was read so far.
            catch(IOException e) { }
            finally {
                try { bReader.close(); } catch (IOException e) { }
            }

            // If we at least got one entry set, then the config is okay.
            return numProcessed > 0;
        }
        return false;
    }


    /**
     * Helper function to convert a string to an integer and turn
     * the exceptions into an invalid number return code.
     */
    
    private int _parsePositiveInt(String intStr) {
        // -1 signals failure; callers accept only values greater than 0.
        int retVal = -1;
        try {
            retVal = Integer.parseInt(intStr.trim());
        }
        catch (Exception e) { }
        return retVal;   
    }


    /**
     * Reads the SID message map file into _sidSet.
     */

    private boolean _parseSidMap(Element element) {
        BufferedReader bReader = _readerForString(element, _ATTRIB_SID_MAP_);
        if (bReader != null) {
            String aLine;
            int numProcessed = 0;
            try {
                while ((aLine = bReader.readLine()) != null) {
                    aLine = aLine.trim();
                    if ((aLine.length() == 0) || aLine.startsWith(_MSG_MAP_PSIGN_))
                        continue;
                    String[] parts = aLine.split(_MSG_MAP_SEP_);
                    // Only the first field is used. At least two fields are needed, unlike the gen
                    // map's exact three.
                    if (parts.length > 1) {
                        int sid = _parsePositiveInt(parts[0]);
                        if (sid > 0) {
                            _sidSet.add(new IntValue(sid));
                            numProcessed++;
                        }
                    }
                }
            }
            catch (IOException e) { }
            finally {
                try { bReader.close(); } catch (IOException e) { }
            }
            boolean retVal = numProcessed > 0;
            if (retVal) {
                // Anything in sid_map also gets put in gen_map with
                // GID 1.
                _genMap.put(new IntValue(1), _sidSet);
            }
            return retVal;
        }
        return false;
    }


    /**
     * Indicates the state of the filter.
     *
     * @return <tt>true</tt> if the filter has valid configuration
     *    data and has not encountered a fatal error.
     */ 

    public boolean isGood() {
        return _fIsGood;
    }


    /**
     * If a GID/SID pair matches, then the message
     * attribute of the alert is removed.
     *
     * @param aMap Map-represented Snort alert event.
     * @return <tt>aMap</tt>.
     */

    public Object process(Map aMap) {
        // Get GID and SID, and do existence check, too.
        Object gidObj = aMap.get(_gidStr);
        // Both values must be IntValue instances; other types, such as strings, are never matched.
        if (gidObj != null && gidObj instanceof IntValue) {
            Object sidObj = aMap.get(_sidStr);
            if (sidObj != null && sidObj instanceof IntValue) {
                IntValue gidInt = (IntValue)gidObj;
                // GID 1 always uses _sidSet. Other GIDs look up _genMap, which is keyed by
                // IntValue.
                Set sidSet = (gidInt.value == 1 ? 
                              _sidSet : (Set)_genMap.get(gidInt));
                if (sidSet != null && sidSet.contains(sidObj))
                    aMap.remove(_msgStr);
            }
        }
        return aMap;
    }
}
