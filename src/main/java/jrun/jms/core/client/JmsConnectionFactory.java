package jrun.jms.core.client;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.ConnectionFactory;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.naming.BinaryRefAddr;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

import jrun.jms.core.JRunJMSCoreConstants;

import solberel.logger.Logger;
import solberel.logger.LoggerService;
import solberel.util.ObjectUtil;
import solberel.util.RB;

/**
 * This class is to be used by the client application as a factory to create
 * a connections.  This class is configuration independent.
 */
public abstract class JmsConnectionFactory
                implements ConnectionFactory,
                            ExceptionListener,
                            Externalizable,
                            Referenceable
{
    /**
     * Constructor
     */
    public JmsConnectionFactory() {
    }

    /**
     * Constructor
     */
    protected JmsConnectionFactory(String className, Hashtable env) {
        this.className_ = className;
        this.env_ = env;
    }

    /**
     * <P>Get the server proxy, creating it on first use.</P>
     *
     * @return       The JMS server stub.
     *
     * @exception    JMSException
     */
    public JmsServerStubIfc getProxy()
        throws JMSException {

        // Built on first use by reflection. className_ must name a class with a constructor taking
        // one Hashtable, and env_ is passed to it. Any failure is wrapped in a JMSException.
        if (this.proxy_ == null) {
            try {
                Class[] constructor_params = new Class[] { Hashtable.class };
                Object[] constructor_args = new Object[] { env_ };
                Class factoryClass = Class.forName(className_);
                Constructor constructor = factoryClass.getDeclaredConstructor(constructor_params);
                this.proxy_ = (JmsServerStubIfc)constructor.newInstance(constructor_args);
                // Registers this factory for server failures, so they reach onException() and then
                // every connection.
                this.proxy_.setExceptionListener(this);
            }
            catch( Exception e ) {
                throw new JMSException(RB.getString(this, "jms.cf.CreateProxyFailed", e.getLocalizedMessage()));
            }
        }
        return this.proxy_;
    }

    protected void addConnection(JmsConnection connection) {
        connections_.addElement(connection);
    }

    protected void removeConnection(JmsConnection connection) {
        connections_.removeElement(connection);
    }

    protected boolean isManaged(JmsConnection connection) {
        return connections_.contains(connection);
    }

    protected Enumeration getConnections() {
        return connections_.elements();
    }

    protected Logger getLogger() {
        return LoggerService.createDefaultLogger();
    }

    // Externalizable form, prefixed with a version marker
    public void writeExternal(ObjectOutput out) throws IOException {
        // The version is written first, and readExternal() rejects any other value. For example, a
        // stream starting with 2 fails while serialVersionUID is 1.
        out.writeLong(serialVersionUID);
        out.writeObject(className_);
        out.writeObject(env_);
    }

    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException {
        long id = in.readLong();
        if (id == serialVersionUID) {
            className_ = (String)in.readObject();
            env_       = (Hashtable)in.readObject();
        } else {
            throw new IOException(RB.getString(this, "jms.cf.BadFactoryVersion", String.valueOf(id)));
        }
    }

    /**
     * Every registered connection is notified, and a dropped-server code makes each one destroy
     * itself. The list is then cleared and the proxy dropped, so the next getProxy() builds a new
     * one.
     */
    public void onException(JMSException exception) {
        // Notify any connections that may be waiting to be notified
        Enumeration iter = connections_.elements();
        while (iter.hasMoreElements()) {
            JmsConnection connection = (JmsConnection)iter.nextElement();
            connection.notifyExceptionListener(exception);
        }
        connections_.clear();
        proxy_ = null;
    }

    /**
     * The layout must match JmsConnectionFactoryBuilder. Nested JNDI properties are flattened with
     * a prefix, the two security entries are serialized into BinaryRefAddr, and every other value
     * is cast to String, so a non-String value throws ClassCastException.
     */
    public Reference getReference() {

        // The first parameter is the class name
        Reference _reference = new Reference( getClass().getName(),
                                             // a factory of this class
                                             //
                                             // The first parameter is an attribute (RefAddr) for this factory, in this case the serverClass
                                             new StringRefAddr("serverClass",className_ ),
                                             JmsConnectionFactoryBuilder.class.getName(), // a class_name of a factory that creates the Object we want (JmsConnectionFactory)
                                             null      ); //  A factory's location (codebase)


        // Now, for each extra environment
        for ( Enumeration _keyIter = env_.keys(); _keyIter.hasMoreElements(); ) {
            String _key = (String)_keyIter.nextElement();
            Object _value = env_.get(_key);
            // We must deal with java.util.Hashtable (jndi-props) within Hashtable env_,
            // we dont assume anything about the environment, or verify its expected content
            if ( _key.equals(JRunJMSCoreConstants.CLIENT_JNDI_PROPS)) {

                // Need to iterate over the jndi environment itself,
                // We can not assume the content of entries or their keys
                Hashtable _jndi = (Hashtable)_value;

                for ( Enumeration _jndiKeysIter = _jndi.keys(); _jndiKeysIter.hasMoreElements(); ) {
                    String _jndiKey   = (String)_jndiKeysIter.nextElement();
                    // Add prefix marker for decoding
                    String _newJndiKey = new StringBuffer().append(JRunJMSCoreConstants.CLIENT_JNDI_PROPS).append(_jndiKey).toString();
                    StringRefAddr _ref = new StringRefAddr(_newJndiKey,(String)_jndi.get(_jndiKey));
                    _reference.add (_ref);
                }
            } else if (         _key.equals("jrun.naming.security.ContextId")
                            ||
                               _key.equals("jrun.naming.security.ServerIdentity")
                      ) {
                try {
                    byte [] _bytes = solberel.util.ObjectUtil.serialize(_value);
                    BinaryRefAddr _binaryRefAddr = new BinaryRefAddr(_key,_bytes);
                    _reference.add (_binaryRefAddr);
                } catch (Exception ex) {
                    // A value that fails to serialize is printed and left out of the Reference.
                    ex.printStackTrace();
                }
            } else {
                StringRefAddr _ref = new StringRefAddr(_key,(String)_value);
                _reference.add (_ref);
            }
        }

        return _reference;
    }

    protected String    className_ = null;
    protected Hashtable env_       = null;
    /**
     * Not written by writeExternal(). A read-in factory starts with the empty list from this
     * initializer and creates its proxy again on first use.
     */
    private transient Vector connections_ = new Vector();
    private transient JmsServerStubIfc   proxy_ = null;

    /**
     * Written by writeExternal(); changing it makes earlier serialized factories unreadable.
     */
    final static long serialVersionUID = 1;

}
