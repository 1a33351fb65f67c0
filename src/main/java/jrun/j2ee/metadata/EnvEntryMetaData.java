package jrun.j2ee.metadata;

import solberel.xml.XMLMetaData;

/**
 * EnvEntryMetaData holds an env-entry of a standard descriptor: the name it is bound under in
 * java:comp/env, the Java type of its value and the value as written.
 */
public class EnvEntryMetaData extends XMLMetaData
{
    private String envEntryName;
    private String envEntryType;
    /**
     * Held as text whatever envEntryType names; no conversion happens in this class.
     */
    private String envEntryValue;

    public String getEnvEntryName()
    {
        return(envEntryName);
    }

    public String getEnvEntryType()
    {
        return(envEntryType);
    }

    public String getEnvEntryValue()
    {
        return(envEntryValue);
    }
}
