package jrun.jms.core.client;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.BinaryRefAddr;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;

import jrun.jms.core.JRunJMSCoreConstants;

import solberel.util.ObjectUtil;
import solberel.util.RB;

/**
 * Objects in the JNDI context do not have interesting java class members,
 * they are character strings. This class reconstructs a JmsConnectionFactory from a
 * string representing an iterface to the specific server running, and a
 * hashtable of environment parameters.
 */
public class JmsConnectionFactoryBuilder implements ObjectFactory {

    /**
     * Reverses JmsConnectionFactory.getReference(). A non-Reference throws
     * IllegalArgumentException; a Reference without a class name, or naming any class but the
     * queue or topic factory, throws Exception.
     */
    public Object getObjectInstance(Object object,
                                    Name name,
                                    Context context,
                                    Hashtable environment )
                              throws Exception {

        Object _return = null;

        // Check the object is a Reference
        if (    ( object != null )
                &&
                    ( object instanceof Reference)
           ) {

            // Look in the _reference for the className (the type of ConnectionFactory to create).
            Reference _reference = (Reference)object;
            String _className = _reference.getClassName();

            // Now read out the contents (The RefAddr blob), lets look for specific entries (reserved keys)
            StringRefAddr _serverClass = (StringRefAddr)_reference.get("serverClass");

            // All the properties of the ConnectionFactory are in different StringRefAddr objects
            // in _reference. Extract out those marked as jndi-props
            if ( _className != null ) {

                Hashtable _jndiProperties = new Hashtable();
                Hashtable _properties = new Hashtable();

                // Read each entry
                for ( Enumeration _refs = _reference.getAll(); _refs.hasMoreElements(); ) {

                    // get next entry
                    RefAddr _currentRefAddr = (RefAddr)_refs.nextElement();

                    // markup for extra properties destined for the jndi interface
                    String _currentDescriptor = _currentRefAddr.getType();
                    // Entries carrying the prefix go into a nested table under their stripped key;
                    // for example, "Pk" becomes "k".
                    if ( _currentDescriptor.startsWith(JRunJMSCoreConstants.CLIENT_JNDI_PROPS)) {
                        // make new key
                        String _strippedDescriptor = _currentDescriptor.substring(JRunJMSCoreConstants.CLIENT_JNDI_PROPS.length());
                        _jndiProperties.put(_strippedDescriptor,_currentRefAddr.getContent());
                    } else if ( ( _currentDescriptor.equals("jrun.naming.security.ContextId"))
                                  ||
                                ( _currentDescriptor.equals("jrun.naming.security.ServerIdentity"))
                              ) {
                        // A security entry that fails to deserialize is printed and dropped.
                        try {
                            byte [] _stream = (byte [])((BinaryRefAddr)_currentRefAddr).getContent();
                            _properties.put(_currentDescriptor,solberel.util.ObjectUtil.deserialize(_stream));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        // "serverClass" is not excluded, so it also ends up in the properties.
                        _properties.put(_currentDescriptor,_currentRefAddr.getContent());
                    }
                }
                // Add the jndi entries back as a nested Hashtable
                 _properties.put(JRunJMSCoreConstants.CLIENT_JNDI_PROPS,_jndiProperties);

                // Now Create a new ConnectionFactory that matches
                if ( _className.equals(JmsQueueConnectionFactory.class.getName())
                   ) {
                    _return = new JmsQueueConnectionFactory((String)_serverClass.getContent(),_properties);
                } else if ( _className.equals(JmsTopicConnectionFactory.class.getName())
                          ) {
                    _return = new JmsTopicConnectionFactory((String)_serverClass.getContent(),_properties);
                } else {
                    throw new Exception(RB.getString(this, "jms.cfbuilder.CannotCreate", _className));
                }
            } else {
                throw new Exception(RB.getString(this, "jms.cfbuilder.InvalidObject"));
            }
        } else {
            throw new IllegalArgumentException(RB.getString(this, "jms.cfbuilder.BadObject"));
        } // if
        return _return;
    } // end of method
}
