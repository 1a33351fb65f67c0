/*
 * Shared naming constants for JMS lookups: JNDI context prefixes, connection factory and
 * destination type names, and the location of the user transaction.
 */
package jrun.jms;

public interface JRunJMSConstants
{
    public static final String DEFAULT_JRUN_COMP_CONTEXT = "jrun:";
    /**
     * Evaluates to "jrun:service", which DEFAULT_SERVER_CONTEXT reuses.
     */
    public static final String DEFAULT_JRUN_SERVICE_CONTEXT = DEFAULT_JRUN_COMP_CONTEXT + "service";
    public static final String DEFAULT_JRUN_SERVICE_SUBCONTEXT = "service";

    public static final String DEFAULT_JMS_SUBCONTEXT = "jms";
    public static final String DEFAULT_JMSPROVIDER_SUBCONTEXT = "jms_provider";

    /**
     * Evaluates to "jrun:jms"; the provider context on the next line evaluates to
     * "jrun:jms_provider".
     */
    public static final String DEFAULT_JRUN_JMS_CONTEXT = DEFAULT_JRUN_COMP_CONTEXT + DEFAULT_JMS_SUBCONTEXT;
    public static final String DEFAULT_JRUN_JMSPROVIDER_CONTEXT = DEFAULT_JRUN_COMP_CONTEXT + DEFAULT_JMSPROVIDER_SUBCONTEXT;

    public static final String DEFAULT_CLIENT_COMP_CONTEXT = "java:comp/env";
    /**
     * Evaluates to "java:comp/env/jms", the component-environment subcontext for JMS references.
     */
    public static final String DEFAULT_JMS_CLIENT_SUBCONTEXT = DEFAULT_CLIENT_COMP_CONTEXT + "/" + DEFAULT_JMS_SUBCONTEXT;
    public static final String DEFAULT_SERVER_CONTEXT = DEFAULT_JRUN_SERVICE_CONTEXT;
    public static final String DEFAULT_CONTEXT_FACTORY = "org.jnp.interfaces.NamingContextFactory";

    /**
     * Fully qualified names of the javax.jms connection factory interfaces, in plain and XA forms.
     */
    public static final String QUEUE_CONNECTION_FACTORY_TYPE = "javax.jms.QueueConnectionFactory";
    public static final String TOPIC_CONNECTION_FACTORY_TYPE = "javax.jms.TopicConnectionFactory";
    public static final String XAQUEUE_CONNECTION_FACTORY_TYPE = "javax.jms.XAQueueConnectionFactory";
    public static final String XATOPIC_CONNECTION_FACTORY_TYPE = "javax.jms.XATopicConnectionFactory";
    
    public static final String QUEUE_DESTINATION_TYPE = "javax.jms.Queue";
    public static final String TOPIC_DESTINATION_TYPE = "javax.jms.Topic";
    
    public static final String USER_TRANSACTION = "java:comp/UserTransaction";
    
    public static final int    CAN_NOT_USE          = -1;
}
