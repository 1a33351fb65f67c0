package jrun.deployment.resource;

import solberel.xml.XMLMetaData;

/**
 * A JMS destination declared as a server resource; its elements stay in the parsed document.
 */
public class JmsDestinationMetaData extends XMLMetaData
{
}
