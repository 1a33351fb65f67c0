package jrun.jms.core;

/**
 * Interface to hold various constants
 */
public interface JRunJMSCoreConstants {
  // persistent types
  public static final String FILE_ADAPTER_TYPE = "file";
  public static final String RDBM_ADAPTER_TYPE = "rdbm";

  // used by the file persistent store
  public static final String MESSAGE_PERSISTENT_STORE_FILE_NAME = "message.dat";
  /**
   * Store file names for the file adapter type; they must stay the same for messages persisted by
   * an earlier run to be found.
   */
  public static final String CONSUMER_PERSISTENT_STORE_FILE_NAME = "consumer.dat";
  public static final String DESTINATION_PERSISTENT_STORE_FILE_NAME = "destination.dat";
  public static final String HANDLE_PERSISTENT_STORE_FILE_NAME = "handle.dat";

  // names of the various queries (or queries by some other name).

  // returns a single message given it's id
  public static final String FIND_MESSAGE_BY_ID = "findMessagedById";

  // return a list of expired messages, given there time to live and it's
  // creation time
  public static final String FIND_EXPIRED_MESSAGES = "findExpiredMessages";

  // return a list of unexpired messages, given a particular destination
  public static final String FIND_UNEXPIRED_MESSAGES_BY_DESTINATION = "findUnexpiredMessagesByDestination";

  // returns a list of ids when given the name of a handle
  public static final String FIND_HANDLE_BY_ID = "findHandleById";

  // returns a list of handles when givent the name of a destination
  // and a consumer for that destination
  public static final String FIND_HANDLES_BY_DESTINATION_AND_CONSUMER = "findHandlesByDestinationAndConsumer";

  // returns a single handle given the name of a consume, destination, and
  // handle id
  public static final String FIND_HANDLE_BY_CONSUMER_DEST_AND_ID = "findHandleByConsumerDestAndId";

  // returns all stored handles
  public static final String FIND_ALL_HANDLES = "findAllHandles";

  // returns an array of handle ids
  public static final String FIND_ALL_HANDLE_IDS = "findAllHandleIds";

  // return list of handles for particular destination
  public static final String FIND_HANDLES_BY_QUEUE = "findHandlesByQueue";

  // finds single destination given the it's name
  public static final String FIND_DESTINATION_BY_NAME = "findDestinationByName";

  // finds a single consumer given it's name and it's associated destination
  public static final String FIND_CONSUMER_BY_NAME = "findConsumerByName";

  // returns a list of consumers for a particular topic
  public static final String FIND_CONSUMER_BY_TOPIC = "findConsumerByTopic";

  // returns a list of all consumers
  public static final String FIND_ALL_CONSUMERS = "findAllConsumers";

  // return a list of all destinations
  public static final String FIND_ALL_DESTINATIONS = "findAllDestinations";

  // queries used by the ORDBMS adapter to keep message reference counts
  // consistent.

  public static final String FIND_UNREFERENCED_MESSAGES = "findUnreferencedMessages";
  /**
   * These strings are query names, so they must match the names the persistence adapters look up;
   * changing a value here alone breaks that lookup.
   */
  public static final String FIND_SUCCESSIVE_MESSAGES   = "findSuccessiveMessages"; 
  public static final String FIND_UNPROCESSED_MESSAGES  = "findUnprocessedMessages";
  public static final String FIND_EXPIRED_HANDLES_BY_DEST = "findExpiredHandlesByDest";


  /**
   *  Property for looking up jndi props associated with the system we are running on. 
   */
  public static final String CLIENT_JNDI_PROPS = "jndi-props" ;
}
