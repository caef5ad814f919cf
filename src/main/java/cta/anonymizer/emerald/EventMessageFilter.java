/*
 * Screens incoming network event messages by their author field before they are accepted. filter
 * first rejects any message whose ID or field count does not match the network event layout, or
 * that lacks a present author field. Then it can require each source to keep sending one author,
 * storing that author in the source's app data, and it can tie each author to one source per
 * interface, kept in the interface's app data. It returns true after logging each rejection and
 * false when every enabled check passes.
 */
package cta.anonymizer.emerald;

import com.sri.emerald.message.EmeraldInterface;
import com.sri.emerald.message.EmeraldMessage;
import com.sri.emerald.message.EmeraldMessageField;
import com.sri.emerald.message.EmeraldMessageSource;
import com.sri.emerald.message.EmeraldNetEventFields;
import com.sri.emerald.message.EmeraldSSLWrapper;
import com.sri.mps.net.EmeraldInputFilter;
import com.sri.util.XMLSupport;

import java.util.Objects;

import org.w3c.dom.Node;

/**
   Filter by authenticated supplier or select supplier interface by authentication
*/

public class
EventMessageFilter
extends XMLSupport
implements EmeraldInputFilter, EmeraldNetEventFields
{
  public static final String RCS_id = "$Id: EventMessageFilter.java,v 1.6 2007/02/08 17:59:27 jdoe Exp $";
  
  /**
   * Keys for app data; the source author key is followed by the author value, so each distinct
   * author has its own entry on the interface.
   */
  public static final String 
       ClassName = EventMessageFilter.class.getName(),
       SingleAuthorKey = ClassName + ".SingleAuthor",
       SourceAuthorKey = ClassName + ".SourceAuthor:";

  // configuration 
  //
  protected String                    author_field;
  protected boolean                   author_single,  // select supplier interface by authorization
                                      source_author;  // verify each supplier has only one author
  protected long                      source_shutdown;// shutdown source with duplicate authorization

  public
  EventMessageFilter(Node node)
  {
    // Each setting comes from an attribute of the configuration node, and the literal after each
    // attribute name is passed to the helper along with it, for example 5000 for source_shutdown.
    author_field = GetAttribute(node, "author", "author_id");  
    author_single = GetBoolAttribute(node, "author_single", true);
    source_author = GetBoolAttribute(node, "source_author", true);
    source_shutdown = GetLongAttribute(node, "source_shutdown", 5000);
 
  }

  public boolean
  filter(EmeraldMessage             message, 
         EmeraldMessageSource       source,
         EmeraldInterface           iface)
  {
        String                      author_key;
        EmeraldMessageSource        prev_source;
        EmeraldMessageField         author, src_author = null;
        Object                      o;

        // Verify reasonable message (#1)
        if  (message.messageID != NetEventMessageID || message.numFields() != NetEventNumFields) {
             logWarning("Unrecognized message: ", message);
             return true;
        }

        // Verify reasonable message (#2)
        author = message.findField(author_field);
        // The author field is looked up by the configured name; a missing field and one marked not
        // present are both rejected.
        if  (author == null || !author.isPresent) {
             logWarning( "Message missing author field: ", message);
             return true;
        }

        {
           Object[]                   particulars = {message, " from ", source, " author ", author, " interface ", iface};
           // May be null; Objects.equals below treats two null certificates as equal.
           Object                     certificate = source.get_app_data(EmeraldSSLWrapper.PeerCertificateKey);

           // sanity 
           if  (source_author) {
               // The first author seen on a source is stored on it; every later message from that
               // source must compare equal to it with compareTo, or it is rejected.
               o = source.get_app_data(SingleAuthorKey);
               if  (o instanceof EmeraldMessageField)
                   src_author = (EmeraldMessageField)o;
               if  (src_author == null)
                   source.set_app_data(SingleAuthorKey, author);
               else
               if  (author.compareTo(src_author) != 0) {
                   logWarning("Message invalid author field: ", particulars, " expected ", src_author);
                   return true;
               }
           }

            // verify each authentication context is in a exclusive context
           if   (author_single) {
                // The key is built from the author field's string form, so two authors that print
                // the same share one entry.
                author_key = SourceAuthorKey + author;
                o = iface.get_app_data(author_key);
                prev_source = null;
                if  (o instanceof EmeraldMessageSource)
                    prev_source = (EmeraldMessageSource)o;

                // A different earlier source holding this author is accepted only if its peer
                // certificate equals this one. If that earlier source is still active it is shut
                // down with source_shutdown as the argument, and the message is still accepted.
                if  (prev_source != null && prev_source != source) {
                    // an author stays with the certificate of the supplier that first sent it
                    if  (!Objects.equals(certificate, prev_source.get_app_data(EmeraldSSLWrapper.PeerCertificateKey))) {
                        logWarning("Message author of another supplier: ", particulars, " prior source ", prev_source);
                        return true;
                    }
                    if  (prev_source.is_active()) {
                        logWarning("Multiple author sources: ", particulars, " prior source ", prev_source);
                        prev_source.shutdown(source_shutdown);
                    }
                }
                // The current source becomes the holder of this author on the interface, so the
                // next conflict check compares against it.
                iface.set_app_data(author_key, source);
           }
        }

        // Reached only when every enabled check passes; the message is accepted.
        return false;
  }
  // end of filter()
}
