package cta.example;

import com.sri.emerald.message.EmeraldInterface;
import com.sri.emerald.message.EmeraldMessage;
import com.sri.emerald.message.EmeraldMessageSource;
import com.sri.mps.MPSServiceProxy;
import com.sri.mps.MPSSignal;
import com.sri.mps.MPSSignal_Finished;
import com.sri.mps.net.EmeraldInputFilter;
import com.sri.util.XMLFileGenerator;

import cta.anonymizer.AnonField;
import cta.anonymizer.values.DateTimeValue;
import cta.anonymizer.values.EventValue;
import cta.anonymizer.values.IPAddrValue;
import cta.anonymizer.values.IntValue;
import cta.anonymizer.values.PortValue;
import cta.anonymizer.values.ProtocolValue;
import cta.anonymizer.values.StringValue;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The example host: it does the host's part for the modules of this project, and no more. It
 * builds the services, modules, checks and EMERALD input filters that CONFIG names, in order,
 * then passes each record and signal of RECORDS through the modules, and a finished signal last.
 *
 * <pre>
 *   java -cp CLASSPATH cta.example.Pipeline CONFIG.xml [RECORDS.xml]
 * </pre>
 */
public class Pipeline {
   protected List modules = new Vector();
   protected List filters = new Vector();
   protected XMLFileGenerator generator = new XMLFileGenerator();
   protected EmeraldMessageSource source = new EmeraldMessageSource();
   protected EmeraldInterface iface = new EmeraldInterface();
   /** False when a service or module is not good. */
   public boolean good = true;

   /** Builds everything that the config's root element names, in order. */
   public Pipeline(Element config) throws Exception {
      List entries = Children(config);
      // The loop stops at the first part that is not good, so the entries after it are never
      // built.
      for (int i = 0; i < entries.size() && good; i++) {
         Element entry = (Element) entries.get(i);
         Class cls = Class.forName(entry.getAttribute("class"));
         String kind = entry.getTagName();
         // A check is never added to modules or filters and is not asked isGood. Its static
         // Initialize runs first and saves its statuses in the shared generator. The instance
         // built afterwards is discarded.
         if (kind.equals("check")) {
            cls.getMethod("Initialize", new Class[] { Node.class, XMLFileGenerator.class })
               .invoke(null, new Object[] { entry, generator });
            cls.getConstructor(new Class[] { Node.class }).newInstance(new Object[] { entry });
            continue;
         }
         // Filters are kept without an isGood call. They are consulted only when run frames an
         // EMERALD message.
         Object object = Build(cls, entry);
         if (kind.equals("filter")) {
            filters.add(object);
            continue;
         }
         // isGood must return a Boolean. One not-good service or module makes the whole pipeline
         // not good.
         Method isGood = cls.getMethod("isGood", new Class[0]);
         if (!((Boolean) isGood.invoke(object, new Object[0])).booleanValue()) {
            System.err.println(kind + " " + cls.getName() + " is not good");
            good = false;
         } else if (kind.equals("service")) {
            // Modules look up a service by this name, so the service entry must come before any
            // module that names it.
            MPSServiceProxy.RegisterServiceModule(entry.getAttribute("name"), object);
         } else {
            modules.add(object);
         }
      }
   }

   /** Builds a part with its (Node) constructor, else with the NodeList of its child elements. */
   protected static Object Build(Class cls, Element entry) throws Exception {
      // Only a missing (Node) constructor falls back to the NodeList form. An exception thrown
      // inside the constructor propagates.
      try {
         return cls.getConstructor(new Class[] { Node.class }).newInstance(new Object[] { entry });
      } catch (NoSuchMethodException e) {
         // The list holds element children only, so whitespace text between tags is not passed on.
         final List children = Children(entry);
         NodeList list = new NodeList() {
            public Node item(int index) {
               return (Node) children.get(index);
            }

            public int getLength() {
               return children.size();
            }
         };
         return cls.getConstructor(new Class[] { NodeList.class }).newInstance(new Object[] { list });
      }
   }

   /** The statuses that the checks saved. */
   public List statuses() {
      return generator.getSavedStatuses();
   }

   /** Passes one object through the modules and returns what comes out of the last one. */
   public List run(Object object) throws Exception {
      return run(object, 0);
   }

   /**
    * first is the index of the next module. Past the last module, the object itself is the output.
    */
   protected List run(Object object, int first) throws Exception {
      Vector out = new Vector();
      if (first == modules.size()) {
         out.add(object);
         return out;
      }
      Object module = modules.get(first);
      Method process = Process(module, object);
      // Frames a message only when no process overload takes it but one takes a Hashtable. Any
      // filter that returns true drops the message and yields an empty list.
      if (process == null && object instanceof EmeraldMessage
            && Process(module, new Hashtable()) != null) {
         EmeraldMessage message = (EmeraldMessage) object;
         for (int i = 0; i < filters.size(); i++) {
            if (((EmeraldInputFilter) filters.get(i)).filter(message, source, iface))
               return out;
         }
         Hashtable framed = new Hashtable();
         framed.put("message", message);
         framed.put("blob", message.toString().getBytes("UTF-8"));
         object = framed;
         process = Process(module, object);
      }
      // With no matching process overload, the object passes unchanged to the next module.
      Object result = object;
      if (process != null) {
         try {
            result = process.invoke(module, new Object[] { object });
         } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception)
               throw (Exception) e.getCause();
            throw (Error) e.getCause();
         }
      }
      // Each element of a Vector result runs through the remaining modules on its own. An empty
      // Vector or a null result ends this path, for example when a module holds a record for
      // later.
      if (result instanceof Vector) {
         Vector results = (Vector) result;
         for (int i = 0; i < results.size(); i++)
            out.addAll(run(results.get(i), first + 1));
      } else if (result != null) {
         out.addAll(run(result, first + 1));
      }
      return out;
   }

   /** The process(...) overload whose parameter fits the object's class most closely. */
   protected static Method Process(Object module, Object object) {
      Method best = null;
      Method[] methods = module.getClass().getMethods();
      for (int i = 0; i < methods.length; i++) {
         Class[] types = methods[i].getParameterTypes();
         if (methods[i].getName().equals("process") && types.length == 1 && types[0].isInstance(object)
               && (best == null || best.getParameterTypes()[0].isAssignableFrom(types[0])))
            best = methods[i];
      }
      return best;
   }

   /**
    * Reads the records file: each record becomes a Hashtable of AnonFields (plain="true" keeps the
    * bare value), each signal an MPSSignal, and a finished signal ends the list.
    */
   public static List Records(Element root) throws Exception {
      // A finished signal is always appended, even when the root has no entries.
      List retVal = new Vector();
      List entries = Children(root);
      for (int i = 0; i < entries.size(); i++) {
         Element entry = (Element) entries.get(i);
         if (entry.getTagName().equals("signal")) {
            retVal.add(new MPSSignal(entry.getAttribute("what")));
            continue;
         }
         Hashtable record = new Hashtable();
         List fields = Children(entry);
         for (int f = 0; f < fields.size(); f++) {
            Element field = (Element) fields.get(f);
            String name = field.getTagName();
            // A missing or unknown type attribute gives a StringValue.
            Object value = Value(field.getAttribute("type"), field.getTextContent().trim());
            // A plain field (such as a Snort GID or SID) holds its value without an AnonField.
            record.put(name, field.getAttribute("plain").equals("true") ? value : new AnonField(name, value));
         }
         retVal.add(record);
      }
      retVal.add(new MPSSignal_Finished());
      return retVal;
   }

   /** A record field's value of the given type. */
   protected static Object Value(String type, String text) throws Exception {
      // Integer.parseInt throws NumberFormatException on non-numeric text for the int, event and
      // port types.
      if (type.equals("int"))
         return new IntValue(Integer.parseInt(text));
      if (type.equals("event"))
         return new EventValue(Integer.parseInt(text));
      if (type.equals("port"))
         return new PortValue(Integer.parseInt(text));
      if (type.equals("protocol"))
         return new ProtocolValue(text);
      if (type.equals("ip"))
         return new IPAddrValue(text);
      if (type.equals("date"))
         return new DateTimeValue(text);
      return new StringValue(text);
   }

   /**
    * Element children only, in document order. Text, comments and other nodes are skipped.
    */
   public static List Children(Node node) {
      List retVal = new Vector();
      NodeList list = node.getChildNodes();
      for (int i = 0; i < list.getLength(); i++) {
         if (list.item(i) instanceof Element)
            retVal.add(list.item(i));
      }
      return retVal;
   }

   public static Element Parse(String file) throws Exception {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file)).getDocumentElement();
   }

   public static void main(String[] args) throws Exception {
      // Statuses are printed even when the pipeline is not good. Exit code 1 then comes before any
      // record is read.
      Pipeline pipeline = new Pipeline(Parse(args[0]));
      List statuses = pipeline.statuses();
      for (int i = 0; i < statuses.size(); i++)
         System.out.println("status " + statuses.get(i));
      if (!pipeline.good)
         System.exit(1);
      if (args.length > 1) {
         // The outputs of run are discarded here, so results reach the world only through the
         // modules themselves.
         List records = Records(Parse(args[1]));
         for (int i = 0; i < records.size(); i++)
            pipeline.run(records.get(i));
      }
   }
}
