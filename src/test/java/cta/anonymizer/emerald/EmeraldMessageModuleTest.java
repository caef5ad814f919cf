/*
 * Checks how an EmeraldMessageModule turns map records of anonymized values into EmeraldMessage
 * NetEvents, using the factory and policy services declared in SERVICES. The services are
 * registered by name, so the helpers hash and the removed-field setup fetch emm_policy through
 * MPSServiceProxy. They work only after module has built a pipeline. The tests cover the example
 * configuration end to end, renaming and conversion by policy action, field sources and
 * specifiers, seeding of the policy hash, and the case where no template exists.
 */
package cta.anonymizer.emerald;

import static org.junit.jupiter.api.Assertions.*;

import com.sri.emerald.message.EmeraldMessage;
import com.sri.emerald.message.EmeraldMessageField;
import com.sri.emerald.message.EmeraldNetEvent;
import com.sri.emerald.message.EmeraldTimeStamp;
import com.sri.mps.MPSServiceProxy;
import com.sri.util.IntHash;

import cta.CTAField;
import cta.Xml;
import cta.anonymizer.AnonField;
import cta.anonymizer.AnonPolicy;
import cta.anonymizer.values.DateTimeValue;
import cta.anonymizer.values.IPAddrValue;
import cta.anonymizer.values.IntValue;
import cta.anonymizer.values.StringValue;
import cta.example.Pipeline;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class EmeraldMessageModuleTest {
   /**
    * The FieldValues service gives observer_id 17 to every message the factory makes. The policy
    * hashes a with SHA1, removes b and keeps c.
    */
   static final String SERVICES =
         "<service name='emm_fields' class='cta.example.FieldValues'><observer_id>17</observer_id></service>"
         + "<service name='emm_factory' class='cta.anonymizer.emerald.NetEventFactory' requires='emm_fields'/>"
         + "<service name='emm_policy' class='cta.anonymizer.AnonPolicyModule'><Rule_List>"
         + "<a action='SHA1'/><b action='removed'/><c action='keep'/></Rule_List></service>";

   /**
    * Fails at once if the module cannot be set up, so later failures point to conversion, not
    * configuration.
    */
   static Pipeline module(String settings) throws Exception {
      Pipeline pipeline = Xml.pipeline(SERVICES
            + "<module class='cta.anonymizer.emerald.EmeraldMessageModule'>" + settings + "</module>");
      assertTrue(pipeline.good);
      return pipeline;
   }

   /**
    * Reads keys and values in alternating order. An odd count throws out of bounds, and Hashtable
    * refuses null values.
    */
   static Map map(Object... entries) {
      Map map = new Hashtable();
      for (int i = 0; i < entries.length; i += 2)
         map.put(entries[i], entries[i + 1]);
      return map;
   }

   static EmeraldMessage convert(Pipeline pipeline, Map map) throws Exception {
      return (EmeraldMessage) pipeline.run(map).get(0);
   }

   /**
    * Reads the milliseconds of a field whose value is an EmeraldTimeStamp.
    */
   static long time(EmeraldMessageField field) {
      return ((EmeraldTimeStamp) field.value).getTime();
   }

   @Test
   void exampleConfigTurnsTheAlertsIntoNetEvents() throws Exception {
      // The example configuration dumps its messages to standard output. That output is captured
      // here and checked for the HMAC field.
      PrintStream out = System.out;
      ByteArrayOutputStream dump = new ByteArrayOutputStream();
      List results = new Vector();
      try {
         System.setOut(new PrintStream(dump, true));
         Pipeline pipeline = new Pipeline(Pipeline.Parse("example/emerald.xml"));
         assertTrue(pipeline.good);
         List records = Pipeline.Records(Pipeline.Parse("example/alerts.xml"));
         for (int i = 0; i < records.size(); i++)
            results.addAll(pipeline.run(records.get(i)));
      } finally {
         System.setOut(out);
      }
      assertTrue(dump.toString().contains("[1]: HMAC (eTypeByteArray), values[20]:"));
      EmeraldMessage merged = null;
      int count = 0;
      // Of the two messages produced, the one with alert_count 2 is the merged one.
      for (int i = 0; i < results.size(); i++) {
         if (results.get(i) instanceof EmeraldMessage) {
            count++;
            EmeraldMessage message = (EmeraldMessage) results.get(i);
            if (message.findField("alert_count").getNumber().intValue() == 2)
               merged = message;
         }
      }
      assertEquals(2, count);
      // All of the first 16 fields of the merged message must be present. The message's name goes
      // into the assertion text.
      for (int i = 0; i < 16; i++)
         assertTrue(merged.fields[i].isPresent, merged.fields[i].name);
      // The message timestamp is the end of the alert span.
      assertEquals(time(merged.findField("alert_end")), merged.timestamp.getTime());
      assertEquals(14377, time(merged.findField("alert_end")) - time(merged.findField("alert_start")));
      assertArrayEquals(new short[] { 6 }, (short[]) merged.findField("ip_protocol").value);
      assertEquals("1000", merged.findField("event_id").getString());
      assertEquals("WEB-MISC probe", merged.findField("extensions").findField("msg").getString());

      EmeraldMessageField endpoints = merged.findField("endpoints");
      // The two alerts share one destination, so it appears once with hit_count 2. Its address is
      // a 20-byte SHA1 and its port is 80.
      EmeraldMessageField dst = endpoints.findField("destinations").findField("address_group");
      assertEquals(2, dst.getFieldNumber("hit_count").intValue());
      assertEquals(20, ((short[]) dst.findField("SHA1").value).length);
      EmeraldMessageField dport = dst.findField("ports").findField("port_group");
      assertEquals(2, dport.getFieldNumber("hit_count").intValue());
      assertEquals(80, dport.getFieldNumber("port").intValue());
      // The two sources stay separate, each with hit_count 1, a 20-byte HMAC and its port replaced
      // by 0.
      List sources = endpoints.findField("sources").getFieldVector();
      assertEquals(2, sources.size());
      for (int i = 0; i < 2; i++) {
         EmeraldMessageField src = (EmeraldMessageField) sources.get(i);
         assertEquals(1, src.getFieldNumber("hit_count").intValue());
         assertEquals(20, ((short[]) src.findField("HMAC").value).length);
         assertEquals(0, src.findField("ports").findField("port_group").getFieldNumber("replaced").intValue());
      }
   }

   @Test
   void storedValuesAreConvertedAndRenamedByTheirAction() throws Exception {
      // Anon_Name_Subs lists a, b and c. Each of them is renamed after its action, so a becomes
      // SHA1 and b becomes removed, while c, which is kept, keeps its name.
      Pipeline pipeline = module("<Policy name='emm_policy'/><Anon_Name_Subs>a b c</Anon_Name_Subs>");
      // list is an array of maps, and array holds CTAFields; z has a null value.
      Map extensions = map("a", new AnonField("a", new IPAddrValue("10.0.0.1")),
            "b", new AnonField("b", new StringValue("secret")),
            "c", new AnonField("c", new IntValue(5)),
            "list", new Map[] { map("x", new IntValue(1)), map("x", new IntValue(2)) },
            "array", new CTAField[] { new CTAField("y", new StringValue("why")), new CTAField("z", null) });
      EmeraldMessage message = convert(pipeline, map("extensions", extensions,
            "alert_start", new AnonField("alert_start", new DateTimeValue(5000L))));
      EmeraldMessageField ext = message.findField("extensions");
      EmeraldMessageField sha1 = ext.findField("SHA1");
      // A SHA1 field is stored as type 16 with 20 values. A removed field is present but has type
      // 0 and no value.
      assertEquals(16, sha1.fType);
      assertEquals(20, ((short[]) sha1.value).length);
      EmeraldMessageField removed = ext.findField("removed");
      assertTrue(removed.isPresent);
      assertEquals(0, removed.fType);
      assertNull(removed.value);
      assertEquals(5, ext.getFieldNumber("c"));
      assertNull(ext.findField("a"));
      assertNull(ext.findField("b"));
      // Each map in list becomes its own "list" field, so adding 1<<x for every one gives 2 + 4 =
      // 6 when one has x = 1 and another has x = 2.
      int lists = 0;
      for (Object field : ext.getFieldVector()) {
         if (((EmeraldMessageField) field).name.equals("list"))
            lists += 1 << ((EmeraldMessageField) field).getFieldNumber("x").intValue();
      }
      assertEquals(6, lists); // one "list" field for each map, x = 1 and x = 2
      EmeraldMessageField array = ext.findField("array");
      assertEquals("why", array.findField("y").getString());
      // The null value of z gives a type-0 field.
      assertEquals(0, array.findField("z").fType);
      assertEquals(5000L, time(message.findField("alert_start")));
   }

   @Test
   void fieldSourcesAndSpecifiersPlaceTheValues() throws Exception {
      // Starting_Count 10 with special='count' numbers the messages from 11. The path sensor/name
      // uses '/' to step into the nested map. attribute='text' takes the attribute of sig rather
      // than its value. The specifiers add a group/hit_count field from the hits attribute of
      // peer, and turn each entry of ports into its own port_group/port field.
      Pipeline pipeline = module("<Starting_Count>10</Starting_Count><Policy name='emm_policy'/>"
            + "<Field_Sources><alert_report_id special='count'/>"
            + "<observer_name path='sensor/name' separator='/'/><event_id path='sig' attribute='text'/>"
            + "<time_sanitization_flag path='b' special='anonymization'/><alert_count path='nothing'/>"
            + "</Field_Sources><Field_Specifiers>"
            + "<peer attribute='hits' path='group hit_count' type='eTypeLong'/>"
            + "<ports path='port_group' type='eTypeFieldArray' terminate='true'>\n  <ports path='port'/>\n</ports>"
            + "</Field_Specifiers>");
      CTAField sig = new CTAField("sig", new StringValue("ignored"));
      sig.setAttribute("text", "probe");
      CTAField peer = new CTAField("peer", new IPAddrValue("10.0.0.2"));
      peer.setAttribute("hits", new IntValue(4));
      Vector ports = new Vector();
      ports.add(new CTAField("port", new IntValue(80)));
      ports.add(new CTAField("port", new IntValue(443)));
      AnonField removed = new AnonField("b", new StringValue("x"));
      // The policy must already be registered by module. The b rule marks this field removed
      // before conversion.
      removed.apply((AnonPolicy) MPSServiceProxy.GetServiceModule("emm_policy"));
      Map record = map("sensor", map("name", new StringValue("alpha")), "sig", sig, "b", removed,
            "alert_count", new IntValue(3), "extensions", map("peer", peer, "ports", ports));
      EmeraldMessage message = convert(pipeline, record);
      // The counter goes up with every message converted, so this message gets 11 and the next one
      // 12.
      assertEquals(11L, message.findField("alert_report_id").value);
      assertEquals(12L, convert(pipeline, record).findField("alert_report_id").value);
      assertEquals("alpha", message.findField("observer_name").getString());
      assertEquals("probe", message.findField("event_id").getString());
      // The anonymization special on a field the policy removed gives 2.
      assertEquals(2L, message.findField("time_sanitization_flag").value);
      // The path 'nothing' names no entry, and the 3 comes from the record's own alert_count
      // entry.
      assertEquals(3L, message.findField("alert_count").value);

      EmeraldMessageField ext = message.findField("extensions");
      assertEquals(4L, ext.findField("group").findField("hit_count").value);
      assertEquals("10.0.0.2", ext.findField("peer").getString());
      // terminate on the ports specifier leaves no ports field. Its two values become port_group
      // fields, and 80 + 443 = 523.
      assertNull(ext.findField("ports"));
      List fields = ext.getFieldVector();
      int portSum = 0;
      for (int i = 0; i < fields.size(); i++) {
         EmeraldMessageField field = (EmeraldMessageField) fields.get(i);
         if (field.name.equals("port_group"))
            portSum += field.getFieldNumber("port").intValue();
      }
      assertEquals(523, portSum);

      // An unknown special and a nested specifier with no attributes each leave the pipeline not
      // good.
      assertFalse(Xml.pipeline(SERVICES + "<module class='cta.anonymizer.emerald.EmeraldMessageModule'>"
            + "<Field_Sources><x special='bogus'/></Field_Sources></module>").good);
      assertFalse(Xml.pipeline(SERVICES + "<module class='cta.anonymizer.emerald.EmeraldMessageModule'>"
            + "<Field_Specifiers><x><y/></x></Field_Specifiers></module>").good);
   }

   /**
    * Splits the policy's int hash for a seed into four bytes, most significant first, each held as
    * a short from 0 to 255. For example, 0x01020304 gives {1, 2, 3, 4}. The unsigned shift keeps
    * the top byte from going negative.
    */
   static short[] hash(int seed) {
      int code = ((AnonPolicy) MPSServiceProxy.GetServiceModule("emm_policy")).hashCode(seed);
      return new short[] { (short) (code >>> 24), (short) ((code >> 16) & 0xff), (short) ((code >> 8) & 0xff),
            (short) (code & 0xff) };
   }

   /**
    * Gives the value of policy_id in the converted message, where special='policy_hash' put the
    * policy hash.
    */
   static short[] policyId(Pipeline pipeline, Map map) throws Exception {
      return (short[]) convert(pipeline, map).findField("policy_id").value;
   }

   @Test
   void thePolicyHashFollowsTheSeedOfEachMessage() throws Exception {
      String source = "<Field_Sources><policy_id special='policy_hash'/></Field_Sources>";
      // With only a seed, every message gets the hash of 7.
      Pipeline bySeed = module("<Policy name='emm_policy' seed='7'/>" + source);
      assertArrayEquals(hash(7), policyId(bySeed, map()));

      // With seed_name, the seed is IntHash.HashCode(0, value) of the record's sensor entry. A
      // record without that entry falls back to seed 7.
      Pipeline byName = module("<Policy name='emm_policy' seed='7' seed_name='sensor'/>" + source);
      assertArrayEquals(hash(IntHash.HashCode(0, "alpha")), policyId(byName, map("sensor", "alpha")));
      assertArrayEquals(hash(IntHash.HashCode(0, "beta")), policyId(byName, map("sensor", "beta")));
      assertArrayEquals(hash(7), policyId(byName, map()));

      // observer_id (17) is filled in by the factory; it takes the place of the seed_name value.
      Pipeline byField = module("<Policy seed_field='observer_id' seed_name='sensor'>emm_policy</Policy>" + source);
      // Here the Policy element names its service by its text instead of a name attribute. The
      // seed comes from the Long 17 in observer_id, whether or not sensor is in the record.
      assertArrayEquals(hash(IntHash.HashCode(0, Long.valueOf(17))), policyId(byField, map()));
      assertArrayEquals(hash(IntHash.HashCode(0, Long.valueOf(17))), policyId(byField, map("sensor", "alpha")));
   }

   @Test
   void withoutATemplateNoMessageIsMadeButEmeraldMessagesPassThrough() throws Exception {
      // Message_ID 42 has no template, so the record produces no output. Two lines, captured from
      // standard error, report this; the second names a 16-field message.
      PrintStream err = System.err;
      ByteArrayOutputStream log = new ByteArrayOutputStream();
      Pipeline pipeline;
      try {
         System.setErr(new PrintStream(log, true));
         pipeline = module("<Message_ID>42</Message_ID>");
         assertTrue(pipeline.run(map("alert_count", new IntValue(1))).isEmpty());
      } finally {
         System.setErr(err);
      }
      assertTrue(log.toString().contains("Unable to locate template for message ID: 42"));
      assertTrue(log.toString().contains("Unable to obtain template for message:  ID=42 #fields=16"));
      // Records that are already EmeraldMessages pass through as the same object, even without a
      // template.
      EmeraldMessage message = new EmeraldNetEvent().getMessage();
      assertSame(message, pipeline.run(message).get(0));
   }
}
