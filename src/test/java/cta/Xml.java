package cta;

import cta.example.Pipeline;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/** Test support: XML text parsed, and the example host built from a config text. */
public class Xml {
   public static Element parse(String text) throws Exception {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
   }

   public static Pipeline pipeline(String config) throws Exception {
      // Tests pass only the entries. They are built in the order given.
      return new Pipeline(parse("<config>" + config + "</config>"));
   }
}
