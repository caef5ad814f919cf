package cta.xse;

import com.sri.util.XMLConstants;
import com.sri.util.XMLFileGenerator;

import org.w3c.dom.Node;

/**
 * Checks java.util.regex by counting how many characters replaceAll escapes in a fixed string.
 */
public class TestJRERegex implements XMLConstants {

    public static final String version_string = "$Id: TestJRERegex.java,v 1.2 2007/02/08 00:27:47 devuser Exp $";

    static XMLFileGenerator _util;

    public static void Initialize(Node xmlNode, XMLFileGenerator xmlutil) {
	_util = xmlutil;
    }

    /** constructor
     * @param xmlNode - node referencing this object
     * Status will be saved.
     */
    public TestJRERegex(Node xmlNode) {
	int status = initialize(xmlNode);
	if ( status==0 )
	    saveStatus(0);
	else
	    saveStatus(-6,"Bad java.util.regex implementation");
    }

    /**
     * @param status
     * Save status
     */
    public int saveStatus(int status) {
	return _util.saveStatus(status);
    }

    /**
     * @param status
     * @param message
     * Save status
     */
    public int saveStatus(int status, String message) {
	return _util.saveStatus(status,message);
    }

    
    public int initialize(Node xmlNode) {
	String test = "what-we-have here";
	// The class covers every character that is not a letter, digit, '%', space, '>' or ':'.
	String regex = "(([^a-zA-z0-9% >:]))";

	// backslash-escape each matching character; the two '-' are expected
	String s = test.replaceAll(regex,"\\\\$1");
	// Each escape adds one backslash, so two escapes make the length 2 longer and the result 0;
	// any other count gives nonzero.
	return ( s.length() - test.length() ) - 2;
    }
}
