/*
 * Holds one transport's layer name, port, and the class names for its distributed server and
 * client sides; ServerMetaData.getTransport selects an instance by comparing getLayer.
 */
package jrun.jms.core.config;

import solberel.xml.XMLMetaData;

public class TransportMetaData extends XMLMetaData {
    public static final int DEFAULT_PORT = 3555;

    private String layer;
    private int port;
    private String serverClassName;
    private String serverClientClassName;

    public TransportMetaData() {

    }

    public String getLayer() {
        return layer;
    }

    public int getPort() {
        return port;
    }

    public String getDistributedServerClassName() {
        return serverClassName;
    }

    public String getDistributedClientServerClassName() {
        return serverClientClassName;
    }

}
