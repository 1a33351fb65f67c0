package jrun.ejb.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * ClientInvokableMetaData holds what session and entity beans share: the home and component
 * interfaces of their remote and local views.
 */
public class ClientInvokableMetaData extends EJBMetaData
{
    private String home;
    private String remote;
    private String localHome;
    private String local;
    private List securityRoleRefMetaData = new ArrayList();

    /** The IOR security settings of an RI descriptor, for the IIOP stubs. */
    private transient Set ejbIORDescriptors;

    public String getHome()
    {
        return(home);
    }

    public String getRemote()
    {
        return(remote);
    }

    public String getLocalHome()
    {
        return(localHome);
    }

    public String getLocal()
    {
        return(local);
    }

    public Iterator getSecurityRoleRefs()
    {
        return(securityRoleRefMetaData.iterator());
    }

    /**
     * A remote view is taken to exist when a home is named, a local view when a local-home is; the
     * component interfaces are not checked.
     */
    public boolean isRemoteInterfacesSupported()
    {
        return(home != null);
    }

    public boolean isLocalInterfacesSupported()
    {
        return(localHome != null);
    }

    public boolean isMultiplexing()
    {
        // Read from the jrun-ejb-jar.xml entry, so init must have run first.
        return(((jrun.ejb.metadata.jrun.EJBMetaData) getJRunMetaData()).isMultiplexing());
    }

    public Set getEjbIORDescriptors()
    {
        return(ejbIORDescriptors);
    }

    public void setEjbIORDescriptors(Set value)
    {
        ejbIORDescriptors = value;
    }
}
