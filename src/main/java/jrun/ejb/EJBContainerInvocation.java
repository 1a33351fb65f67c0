/*
 * Carries an EJB container call across a stream, holding the bean id and the bean state in
 * marshalled form next to a discovery flag. The id is unmarshalled lazily and cached in a
 * transient field, so only its marshalled form is written. writeExternal and readExternal must
 * keep the same order: the base invocation, the marshalled id, the flag, then the bean only when
 * the flag is false.
 */
package jrun.ejb;

import java.io.IOException;

import solberel.rmi.Invocation;

public class EJBContainerInvocation extends Invocation {
    
    private Object marshalledBean;
    private boolean isDiscovery = false;
    private transient Object id;   
    private Object marshalledId;
    
    public EJBContainerInvocation() {
        setSystem(2);
    }
    
    public boolean isDiscovery() {
        return isDiscovery;
    }

    public void setDiscovery(boolean discovery) {
        isDiscovery = discovery;
    }
    
    public Object getID() throws Exception{
        // The id is unmarshalled once and cached; with no marshalled id this returns null.
        if(id == null && marshalledId != null) {
            id = unmarshall( marshalledId );
        }
        return id;
    }
    
    public void setID(Object id) throws Exception {
        this.id = id;
        // With a null id, marshalledId keeps its old value, so a later getID unmarshals that old
        // value again.
        if( id != null )
            setMarshalledId( marshall(id) );
    }
        
    public void setMarshalledId( Object marshalledId ) {
        this.marshalledId = marshalledId;
    }
    
    public void setSerializedInstanceBean(byte[] serializedBean) {
        if (serializedBean == null) {
            marshalledBean = null;
        } else {
            // On an IOException, marshalledBean keeps its previous value.
            try {
                marshalledBean = marshall (serializedBean);
            } catch (IOException ioe) {
            }
        }
    }
    
    public byte[] getSerializedInstanceBean() {
        byte[] serializedInstanceBean = null;
        if (marshalledBean != null) {
            try {
                // Any failure while unmarshalling or casting leaves the result null.
                serializedInstanceBean = (byte[]) unmarshall (marshalledBean);
            } catch (Exception ce) {
            }
        }
        return serializedInstanceBean;
    }
    
    public Object getMarshalledBean() {
        return marshalledBean;
    }
    
    public void setMarshalledBean( Object marshalledBean ) {
        this.marshalledBean = marshalledBean;
    }

    public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
        super.writeExternal(out);
        out.writeObject( marshalledId );
        out.writeBoolean(isDiscovery);
        if( !isDiscovery )
            out.writeObject(marshalledBean);
    }
    //end writeExternal

    public void readExternal(java.io.ObjectInput in) throws java.io.IOException, ClassNotFoundException {
        super.readExternal(in);
        marshalledId = in.readObject();
        isDiscovery = in.readBoolean();
        // A discovery invocation reads no bean, so marshalledBean keeps whatever it already held.
        if( !isDiscovery )
            marshalledBean = in.readObject();
    }
    //end readExternal
        
    public Object clone() {
        // The copy gets only the flag and the marshalled id; its first getID call unmarshals the
        // id again.
        EJBContainerInvocation inv = new EJBContainerInvocation();
        inv.setDiscovery( isDiscovery );
        inv.setMarshalledId( marshalledId );
        return inv;
    }
    
}
