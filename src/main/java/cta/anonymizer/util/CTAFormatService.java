package cta.anonymizer.util;

import com.sri.util.HMACCrypto;

import cta.anonymizer.AnonField;

import java.util.Hashtable;

/**
 * Proxy for CTA objects to MPSFormatService
 * 
 */
public class CTAFormatService extends com.sri.mps.util.MPSFormatService
{
  public static final String version_string =
    "$Id: CTAFormatService.java,v 1.5 2007/02/08 17:59:28 jdoe Exp $";

  /**
   * Construct a CTA format service
   */
  protected CTAFormatService()
  {
    super();
  }

  /**
   * Construct and initialize an instance
   */
  public CTAFormatService(org.w3c.dom.Node anEltNode)
  {
    super(anEltNode);
  }

  /**
   * Initialize an instance using this node definition
   */
  protected void initialize(org.w3c.dom.Node proxyEltNode) 
  {
    super.initialize(proxyEltNode);
  }
  
  /**
   * Manually format a message as a list of key/value pairs
   */
  protected void _format(String keyStr,
                         Object value,
                         Hashtable valDict)
  {
    if (value instanceof HMACCrypto)
    {
      // The key object is replaced by its raw secret bytes before the base class formats it, so
      // the formatted output carries the key material itself.
      value = ((HMACCrypto) value).secretKeyBytes();
    }
    else if (value instanceof AnonField)
    {
      value = ((AnonField) value).getValue();
      // An anonymized field whose value was dropped is shown as the literal "<removed>" instead of
      // passing null to the base formatter.
      if (value == null)
        value = "<removed>";
    }

    // Complete processing with base class
    super._format(keyStr, value, valDict);
  }
}
