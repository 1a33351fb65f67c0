package jrun.jms.core;

import jrun.jms.core.config.ServerMetaData;
import jrun.jms.core.config.TransportMetaData;
import jrun.jms.core.server.JmsServerIfc;

/**
 * Class to create server objects given a server configuration class. 
 */

public class JMSTransportLayerFactory {

    private ServerMetaData m_serverInfo;

    JMSTransportLayerFactory(ServerMetaData metaData) {
        m_serverInfo = metaData;
    }

    /*
     * Create an instance of a distributed server object from the class name
     * in the transport configuration. Returns null if it cannot be created.
     */
    public JmsServerIfc createTransportLayer (
        JMSCoreService server,
        TransportMetaData metaData
      ) {

        JmsServerIfc _serverObject = null;

        // Needs a public no-argument class implementing JmsServerIfc; a null name or any failure
        // to load, create or cast returns null rather than throwing.
        String _className = metaData.getDistributedServerClassName();

        if ( _className != null ){
            try {
                Class _distServerClass = Class.forName(_className);
                _serverObject = (JmsServerIfc)_distServerClass.newInstance();
            }
            catch ( Exception ex ) {
              ex.printStackTrace();
            }
        }
        return _serverObject;
    }

}
