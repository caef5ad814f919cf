// Stand-in written from this project's callers: a filter that the host applies to each input
// message.
package com.sri.mps.net;

import com.sri.emerald.message.EmeraldInterface;
import com.sri.emerald.message.EmeraldMessage;
import com.sri.emerald.message.EmeraldMessageSource;

public interface EmeraldInputFilter {
   /** @return true to drop the message, false to accept it */
   public boolean filter(EmeraldMessage message, EmeraldMessageSource source,
      EmeraldInterface iface);
}
