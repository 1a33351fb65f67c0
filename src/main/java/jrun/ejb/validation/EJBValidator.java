package jrun.ejb.validation;

import java.util.Iterator;

import jrun.ejb.metadata.EJBJarMetaData;

/**
 * Checks the beans of an EJB jar against the rules of its EJB version, loading their classes
 * through the thread's context class loader; the findings are kept as messages.
 */
public interface EJBValidator
{
    /**
     * Results are read through getErrors and getWarnings; this method returns nothing.
     */
    public void validate(EJBJarMetaData ejbJarMetaData);

    /** The error messages (Strings) found so far. */
    public Iterator getErrors();

    /** The warning messages (Strings) found so far. */
    public Iterator getWarnings();
}
