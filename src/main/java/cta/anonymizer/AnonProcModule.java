package cta.anonymizer;

import com.sri.mps.MPSServiceProxy;
import com.sri.util.Logger;
import com.sri.util.XMLSupport;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * @description The AnonProcModule process class. The
 *              {@link AnonProcModule#process(java.lang.Object) process} method
 *              applies the configured {@link AnonPolicy} to every
 *              {@link AnonField} contained in the processed object.
 */

public class AnonProcModule {
   public static final String version_string = "$Id: AnonProcModule.java,v 1.10 2007/02/08 17:59:26 mwfong Exp $";
   private static final String _STR_MODULE_NAME_ = Messages.getString("AnonProcModule.6");
   private static final String _STR_ANON_POLICY_ = "Policy";

   private AnonPolicy _anonPolicy = null;
   /**
    * This stays false for a null params list, and for any unknown parameter or bad policy.
    */
   private boolean _fIsGood = false;

   protected AnonProcModule() {

   }

   /**
    * Constructor. Reads the "Policy" parameter, which names the service module
    * providing the {@link AnonPolicy} to apply. The module is good only if a
    * valid policy was found and no unknown parameters were given.
    *
    * @param params
    *           the configuration parameters of this module
    */

   public AnonProcModule(NodeList params) {
      if (params != null) {
         boolean fHavePolicyStr = false;
         int errCount = 0;
         for (int i = 0; i < params.getLength(); i++) {
            Node aNode = params.item(i);
            String name = aNode.getNodeName();
            String value = XMLSupport.GetStringNodeValue(aNode).trim();
            if (name.equals(_STR_ANON_POLICY_)) {
               fHavePolicyStr = true;
               // The policy is looked up by service name; it must be registered before this module
               // is built.
               Object service = MPSServiceProxy.GetServiceModule(value);
               if (service == null) {
                  Logger.LogError(_STR_MODULE_NAME_ +
                          Messages.getString("AnonProcModule.5") + _STR_ANON_POLICY_ +
                          "\" \"" + value + "\"");
                  errCount++;
               } else if (service instanceof AnonPolicy) {
                  _anonPolicy = (AnonPolicy) service;
               } else {
                  Logger.LogError(_STR_MODULE_NAME_ + " \"" +
                          _STR_ANON_POLICY_ + "\" \"" + value + Messages.getString("AnonProcModule.4"));
                  errCount++;
               }
            } else {
               // Unknown parameters are counted as errors, so a misspelled name disables the
               // module instead of being ignored.
               Logger.LogError(Messages.getString("AnonProcModule.3") + _STR_MODULE_NAME_ +
                       Messages.getString("AnonProcModule.2") + name + "\"");
               errCount++;
            }
         }
         if (!fHavePolicyStr) {
            Logger.LogError(_STR_MODULE_NAME_ + Messages.getString("AnonProcModule.1") + _STR_ANON_POLICY_ +
                    Messages.getString("AnonProcModule.0"));
            errCount++;
         }
         if (errCount == 0) {
            _fIsGood = true;
         }
      }
   }

   public boolean isGood() {
      return _fIsGood;
   }

   private void _anonymizeObject(Object anObject) {
      if (anObject != null) {
         // Walks arrays, collections and both keys and values of maps to any depth. A container
         // that holds itself would recurse without end.
         if (anObject instanceof Object[]) {
            Object[] objArray = (Object[]) anObject;
            for (int i = 0; i < objArray.length; i++) {
               _anonymizeObject(objArray[i]);
            }
         } else if (anObject instanceof Collection) {
            Collection objColl = (Collection) anObject;
            Iterator iter = objColl.iterator();
            while (iter.hasNext()) {
               _anonymizeObject(iter.next());
            }
         } else if (anObject instanceof Map) {
            Map map = (Map) anObject;
            Set setIn = map.entrySet();
            Iterator iter = setIn.iterator();
            while (iter.hasNext()) {
               Map.Entry entry = (Map.Entry) iter.next();
               _anonymizeObject(entry.getKey());
               _anonymizeObject(entry.getValue());
            }
         } else if (anObject instanceof AnonField) {
            AnonField anonField = (AnonField) anObject;
            // The returned value is ignored; the result is kept inside each AnonField, and the
            // object is changed in place.
            anonField.apply(_anonPolicy);
         }
      }
   }

   /**
    * The processing method in the {@link AnonProcModule} class.
    * Applies the policy to all AnonField objects found in the object,
    * recursing through arrays, collections and maps.
    * 
    * @param anObject
    *           the object to anonymize
    * 
    * @return the object passed into this module
    */

   public Object process(Object anObject) {
      _anonymizeObject(anObject);
      return anObject;
   }
}
//end of file
