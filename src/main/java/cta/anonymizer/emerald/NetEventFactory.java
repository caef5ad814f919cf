package cta.anonymizer.emerald;

import com.sri.emerald.message.EmeraldEvent;
import com.sri.emerald.message.EmeraldNetEvent;

import org.w3c.dom.Node;

/**
 * <b>Overview</b><br>
 * The {@link NetEventFactory} produces {@link EmeraldNetEvent} messages.<br>
 * Template fields are filled in from the services named in the module's "requires" attribute.
 */
public class
NetEventFactory
extends EmeraldFactory
{
  public static final String version_string = "$Id: NetEventFactory.java,v 1.14 2007/02/08 17:59:27 jdoe Exp $";

  protected
  NetEventFactory()
  {
  }

  public
  NetEventFactory(Node params)
  {
    super(params);
  }
  
  /**
   * Called from the EmeraldFactory constructor before this class's constructor body runs, so it
   * must not use instance fields.
   */
  protected EmeraldEvent newEmeraldEvent() {
      return new EmeraldNetEvent();
  }

}
