package jrun.jms.core.client;

/**
 * Constants relevant only to JMS Client instances.
 */
public interface JmsClientConstants {

    /**
     * Expected major version of JMS 
     * used to handshake server and client.
     */
    public final static int    JmsMajorVersion = 1;

    /**
     * Expected minor version of JMS 
     * used to handshake server and client.
     */
    public final static int    JmsMinorVersion = 2;

    /**
     * Human readable server name
     * used to create server factory.
     */
    public final static String JmsServerName   = "JRunJmsServer";

    /**
     * Human readable provider name
     * used to create server factory.
     */
    public final static String JmsProviderName = "ExampleVendor";
}
