package jrun.ejb.metadata.jrun;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

/**
 * InterceptorsMetaData holds a bean's interceptors element: the class names of its interceptor
 * chain, in order, each with a public constructor taking the jrun.ejb.EJBContainer.
 */
public class InterceptorsMetaData extends XMLMetaData
{
    private List interceptors = new ArrayList();

    public Iterator getInterceptors()
    {
        // Iterates the class names as held. No class is loaded here.
        return(interceptors.iterator());
    }
}
