// Stand-in written from this project's callers: collects the statuses that environment checks
// save, for the host to print.
package com.sri.util;

import java.util.List;
import java.util.Vector;

public class XMLFileGenerator {
   /** The saved entries: the status, then a space and the message when there is one. */
   protected List saved = new Vector();

   public XMLFileGenerator() {
   }

   public int saveStatus(int status) {
      saved.add(String.valueOf(status));
      return status;
   }

   public int saveStatus(int status, String message) {
      saved.add(message == null ? String.valueOf(status) : status + " " + message);
      return status;
   }

   public List getSavedStatuses() {
      return saved;
   }
}
