package cta.xse;

import com.sri.util.CryptoService;
import com.sri.util.XMLConstants;
import com.sri.util.XMLFileGenerator;

import java.security.NoSuchAlgorithmException;

import javax.crypto.spec.SecretKeySpec;

import org.w3c.dom.Node;

/**
 * Checks whether an HMAC-MD5 Mac provider can be found and reports the outcome through the shared
 * XMLFileGenerator.
 */
public class TestCryptoKeyGen implements XMLConstants {

    public static final String version_string = "$Id: TestCryptoKeyGen.java,v 1.1 2007/04/03 17:09:34 devuser Exp $";

    static XMLFileGenerator _util;

    public static void Initialize(Node xmlNode, XMLFileGenerator xmlutil) {
	_util = xmlutil;
    }

    /** constructor
     * @param xmlNode - node referencing this object
     * This constructor will set up and run a test.
     * Status will be saved.
     */
    public TestCryptoKeyGen(Node xmlNode) {
	// A nonzero status means only that NoSuchAlgorithmException was raised.
	int status = _initialize();
	if ( status==0 )
	    _util.saveStatus(0);
	else
	    _util.saveStatus(-6,"HMAC MD5 key generator not found");
    }

    private int _initialize() {
	try {
	    // raw 128-bit HMAC key, all zeros
	    byte[] key = new byte[16];

	    // Found by matching provider names against a pattern that starts with HMAC and ends with
	    // MD5.
	    String hmacMD5 = CryptoService.FindService("Mac","^HMAC.*MD5$");
	    // build key spec for the found algorithm
	    SecretKeySpec skeySpec = new SecretKeySpec(key,hmacMD5);
	    
	    if ( skeySpec!=null )
		skeySpec=null; // release key

	} catch (Exception e) {
	    // Any other exception is ignored and the test still returns 0.
	    if (e instanceof NoSuchAlgorithmException ) 
		return -1;
	}
	return 0;
    }
}
