// Stand-in for the old ORB's POA.BadServerIdHandler: the glassfish ORB's handler under the old name.
package com.sun.corba.ee.internal.POA;

/** Handles a request for an object key of another server id. */
public interface BadServerIdHandler extends com.sun.corba.ee.impl.oa.poa.BadServerIdHandler {
}
