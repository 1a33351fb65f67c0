package jrun.ea.metadata;

import solberel.xml.XMLMetaData;

/**
 * A &lt;service&gt; of jrun-application.xml. Nothing reads its content, which stays in the parsed
 * document.
 */
public class ServiceMetaData extends XMLMetaData
{
}
