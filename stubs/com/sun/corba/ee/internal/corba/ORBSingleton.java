// Stand-in for the old ORB's corba.ORBSingleton: the glassfish ORB's singleton.
package com.sun.corba.ee.internal.corba;

/** The ORB of ORB.init(): makes typecodes and anys. */
public class ORBSingleton extends com.sun.corba.ee.impl.orb.ORBSingleton {
}
