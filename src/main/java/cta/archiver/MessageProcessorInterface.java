package cta.archiver;

import com.sri.emerald.message.EmeraldMessage;

import java.sql.SQLException;

/**
 * Definition of an interface for customized MessageProcessor classes.
 */
public interface MessageProcessorInterface {
  
  /**
   * Process and store archives of a referenced EmeraldMessage object.  The
   * actual archiving may be deferred to a storeMessage() method implementation,
   * so derived classes are free to subsume the work of storing the message.
   * 
   * @param message EmeraldMessage object.
   *
   * @param blob Binary information from message to be archived.
   * 
   * @return boolean Success of call.
   */
  public boolean process(EmeraldMessage message, byte[] blob)
    throws SQLException;
  
  /**
   * Generate and successfully execute SQL INSERT and/or UPDATE statements on
   * referenced Table objects, using the field values from the supplied
   * EmeraldMessage.  A message-specific implementation of this method should
   * expect any Table object to have two active PreparedStatement objects,
   * psInsert and psUpdate, in which INSERT and/or UPDATE parameters may be
   * set.
   * 
   * @param message EmeraldMessage object.
   *
   * @param blob Binary information from message to be archived.
   * 
   * @param tables An array of Table objects into which the message is to be
   * stored.
   * 
   * @return boolean Success of call.
   */
  public boolean storeMessage(EmeraldMessage message, byte[] blob,
			      Table[] tables)
    throws SQLException;
  
  /**
   * Attempt to reestablish a database connection.  The existing connection, if
   * any, will be closed.  If a connection cannot be established with the
   * database, an error message will be displayed, and the retry strategy
   * defined by the parameters will be followed.
   *
   * @param retryLimit The maximum number of retries.  A value of 0 means, "do
   * not try to reconnect."
   *
   * @param retryInterval The interval between successive retries, in seconds.
   *
   * @return True if reconnection was successful, false otherwise.
   */
  public boolean reconnect(int retryLimit, int retryInterval);

  /**
   * Shut down the MessageProcessor.
   */
  public void close();
}
