/*
 * Checks that a NetEventFactory service builds a new NetEvent message on each call. The field
 * values come from the FieldValues services named in its requires attribute. register_templates
 * records the field-count template of its message ID in a registry. Naming no service is accepted,
 * while an unknown or unsuitable service leaves the pipeline not good.
 */
package cta.anonymizer.emerald;

import static org.junit.jupiter.api.Assertions.*;

import com.sri.emerald.message.EmeraldMessage;
import com.sri.emerald.message.EmeraldTemplateRegistry;
import com.sri.mps.MPSServiceProxy;

import cta.Xml;

import org.junit.jupiter.api.Test;

class NetEventFactoryTest {
   /**
    * Ends inside the open requires attribute, so callers append service names and "'/>".
    */
   static final String FACTORY = "<service name='nef' class='cta.anonymizer.emerald.NetEventFactory' requires='";

   @Test
   void makesNetEventsWhoseFieldsComeFromTheRequiredServices() throws Exception {
      // requires lists two services separated by a comma and a space. The unknown no_such_field
      // does not make the pipeline bad. author_id "1 2" becomes a two-value short array.
      assertTrue(Xml.pipeline("<service name='nef_ids' class='cta.example.FieldValues'>"
            + "<observer_id>17</observer_id><author_id>1 2</author_id></service>"
            + "<service name='nef_more' class='cta.example.FieldValues'>"
            + "<observer_name>sensor</observer_name><no_such_field>1</no_such_field></service>"
            + FACTORY + "nef_ids, nef_more'/>").good);
      EmeraldFactory factory = (EmeraldFactory) MPSServiceProxy.GetServiceModule("nef");
      EmeraldMessage message = factory.getMessage();
      assertEquals(1349020012L, message.messageID);
      assertEquals(17L, message.findField("observer_id").value);
      assertArrayEquals(new short[] { 1, 2 }, (short[]) message.findField("author_id").value);
      assertEquals("sensor", message.findField("observer_name").getString());
      // Fields that no service sets, such as alert_count, are left not present.
      assertFalse(message.findField("alert_count").isPresent);
      // getObject also gives a new message with the same service values each time.
      EmeraldMessage other = (EmeraldMessage) factory.getObject();
      assertNotSame(message, other);
      assertEquals(17L, other.findField("observer_id").value);

      EmeraldTemplateRegistry registry = new EmeraldTemplateRegistry();
      EmeraldFactory.register_templates(registry);
      // The registry's template list for the NetEvent ID is the string "16".
      assertEquals("16", registry.findTemplateList(1349020012L));
   }

   @Test
   void aMissingOrInappropriateServiceIsNotGood() throws Exception {
      assertTrue(Xml.pipeline("<service name='nef' class='cta.anonymizer.emerald.NetEventFactory'/>").good);
      // A required service that does not exist, or one that is an AnonPolicyModule, is rejected.
      assertFalse(Xml.pipeline(FACTORY + "nef_nothing'/>").good);
      assertFalse(Xml.pipeline("<service name='nef_policy' class='cta.anonymizer.AnonPolicyModule'/>"
            + FACTORY + "nef_policy'/>").good);
   }
}
