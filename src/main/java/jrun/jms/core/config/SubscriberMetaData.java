/*
 * Holds one subscriber's name, the name of its destination and its subscription id; TopicMetaData
 * keeps a list of these.
 */
package jrun.jms.core.config;

import solberel.xml.XMLMetaData;

public class SubscriberMetaData extends XMLMetaData
{
    /**
     * These fields are package-private, so classes in this package can read and set them without
     * going through the accessors.
     */
    String subscriberName;
    String destinationName;
    String subcriptionId;

    public SubscriberMetaData()
    {

    }

    public void setSubscriberName(String name)
    {
        subscriberName = name;
    }

    public String getSubscriberName()
    {
        return subscriberName;
    }

    public void setDestinationName(String name)
    {
        destinationName = name;
    }

    public String getDestinationName()
    {
        return destinationName;
    }

    public void setId(String id)
    {
        subcriptionId = id;
    }

    public String getId()
    {
        return subcriptionId;
    }
}
