/*
 * Builds an event object whose template fields are pre-filled from other service modules, and
 * hands out messages made from that event. The constructor reads the "name" and "requires"
 * attributes of a configuration node, asks the subclass for the event through newEmeraldEvent,
 * resolves each listed service through MPSServiceProxy, and then has _initialize copy the Map
 * entries each service returns into the event's template fields. The static _Factory keeps the
 * most recently constructed instance, so register_templates copies templates from that instance
 * only. getMessage and getObject both delegate to the shared event, after construction has
 * finished.
 */
package cta.anonymizer.emerald;

import com.sri.emerald.message.EmeraldEvent;
import com.sri.emerald.message.EmeraldException;
import com.sri.emerald.message.EmeraldMessage;
import com.sri.emerald.message.EmeraldMessageFieldTypes;
import com.sri.emerald.message.EmeraldTemplateRegistry;
import com.sri.mps.MPSRetObjInterface;
import com.sri.mps.MPSServiceProxy;
import com.sri.util.Logger;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Node;

public abstract class
EmeraldFactory
    implements
        MPSRetObjInterface
{
    public static final String version_string =
        "$Id: EmeraldFactory.java,v 1.4 2007/02/08 17:59:27 jdoe Exp $";
    
    /**
     * Attribute of the configuration node that holds the comma-separated list of service module
     * names.
     */
    private static final String _STR_REQUIRES_ = "requires";
    
    // ---------------------------------------------------------------------
    // EmeraldFactory
    // ---------------------------------------------------------------------
    
    protected static EmeraldFactory _Factory = null;
    
    protected String _moduleName;
    protected EmeraldEvent  _EMEvent;
    /**
     * Holds only the resolved services that passed the MPSRetObjInterface check, in list order;
     * _initialize reads them in that order.
     */
    Vector _serviceList = new Vector();
    /**
     * Counts services that could not be resolved; _initialize sets _fIsGood only when this is
     * still zero.
     */
    int _errCount = 0;
    
    // Set by initialize
    //
    protected boolean   _fIsGood = false;       
    
    // ---------------------------------------------------------------------
    // constructors
    // ---------------------------------------------------------------------

    protected
    EmeraldFactory()
    {
    }

    /**
     * The order matters: the event must exist before _initialize writes template fields into it,
     * and services must be collected before _initialize reads them.
     */
    public
    EmeraldFactory(Node params)
    {
        _moduleName = _nodeAttribString(params, "name");
        
        // This call runs from the superclass constructor, before any subclass field initializers
        // or constructor body, so an override must not rely on subclass state.
        _EMEvent = newEmeraldEvent();
        
        String svcListStr = _nodeAttribString(params, _STR_REQUIRES_);
        
        if (svcListStr != null) {
            _collectServices(svcListStr);
        }
        _initialize();
       
        // just want the latest factory
        //
        _Factory = this;
    }
    
    protected abstract EmeraldEvent newEmeraldEvent();
    
    protected void
    _collectServices(String svcListStr)
    {
        // Parse out services
        //
        if (svcListStr != null) {
            // A list such as "a, ,b" splits into "a", " " and "b"; the blank middle entry is
            // trimmed to empty and skipped without counting as an error.
            String[] services = svcListStr.split(",");
            
            for (int j=0; j<services.length; j++) 
            {
                String service = services[j].trim();
                if (service.length() != 0) {
                    Object svcObject;
                    // Get service module
                    //
                    svcObject = MPSServiceProxy.GetServiceModule(service);
                    
                    // Each name that resolves to null or to an object without MPSRetObjInterface
                    // adds one to _errCount, so a single bad name leaves the factory not good.
                    if (svcObject==null || !(svcObject instanceof MPSRetObjInterface)) {
                        _errCount++;
                        Logger.LogError(_moduleName +
                        " missing or inappropriate service, \"" + services[j] + "\"");
                    } else {
                        _serviceList.add(svcObject);
                    }    
                }
            }
        }
    }
    
    protected void
    _initialize()
    {
        // Get parameters from all requested service modules
        //
        for (int i=0; i<_serviceList.size(); i++) {
            MPSRetObjInterface service = (MPSRetObjInterface)_serviceList.get(i);
            
            Object anObject;
            // A service whose object is null or not a Map is passed over silently; map entries
            // with a non-String key, or ones the event rejects, are only logged as warnings and do
            // not affect _fIsGood.
            if ((anObject=service.getObject())!=null && anObject instanceof Map) 
            {
                Map map = (Map)anObject;
                Set setIn = map.entrySet();
                Iterator iter = setIn.iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry)iter.next();
                    Object key = entry.getKey();
                    Object value = entry.getValue();
                    boolean fIsGood = (key instanceof String);
                    if (fIsGood) 
                        fIsGood = _EMEvent.setTemplateField((String)key, EmeraldMessageFieldTypes.eTypeUntyped, value);
                    if (!fIsGood) {
                        Logger.LogWarning(_moduleName +
                            " service, \"" + service + "\", has an inappropriate entry " +
                            "(\"" + key + "\"/\"" + value + "\")");
                    }
                }
            }
        }
        
        // Only unresolved services decide validity; bad template entries never change it.
        if (_errCount == 0) {
            _fIsGood = true;
        }
    }
    
    protected String
    _nodeAttribString(Node aNode, String attribName)
    {
        // Get requested named attribute from a node
        // and if non-null, ensure trimmed content length greater than zero.
        //
        String aString = null;
        try {
            // Returns the trimmed value, or null when the attribute is absent, blank after
            // trimming, or when any exception occurs, for example a node with no attribute map.
            // For example, "  a, b " gives "a, b".
            Node attribNode =  (aNode.getAttributes()).getNamedItem(attribName);
            if (attribNode != null) {
                String value = (attribNode.getNodeValue()).trim();
                if (value.length() > 0) {
                    aString = value;
                } else {
                    Logger.LogError(_moduleName + " \"" + aNode.getNodeName() +
                    "\" \"" + attribName + "\" is blank");
                }
            }
        } catch (Exception except) {
        }
        return aString;
    }
    
    // =====================================================================
    // === Interfaces; MPSRetObjInterface
    // =====================================================================

    public boolean
    isGood()
    {
        return _fIsGood;
    }
    
    /**
     * Pass-through
     */
    public EmeraldMessage
    getMessage()
    throws EmeraldException
    {
        return _EMEvent.getMessage();
    }

    /**
     * Does nothing until at least one factory has been constructed; otherwise copies the templates
     * of the latest factory only.
     */
    public static void
    register_templates(EmeraldTemplateRegistry newRegistry)
    {
        if (_Factory != null) 
            _Factory._register_templates(newRegistry);
    }
    
    private void
    _register_templates(EmeraldTemplateRegistry newRegistry)
    {
        EmeraldTemplateRegistry registry = _EMEvent.get_registry();
        
        // get templates from message field
        // add templates to registry
        //
        for (int i = 0; i < registry.size(); ++i) {
          // Copies by index from 0 up to size - 1, so the new registry gets the templates in the
          // source registry's order.
          newRegistry.addTemplate(registry.get(i));
        }
    }
    
    // =====================================================================
    // === Interfaces; MPSRetObjInterface
    // =====================================================================

    public Object
    getObject()
    {
        // Unlike getMessage, this catches any exception, logs it and returns null, so callers must
        // handle a null result.
        try {
            return _EMEvent.getMessage();
        } catch (Exception e) {
            Logger.LogError(e);
        }
        return null;
    }

    
}
