// Stand-in for the old ORB's connection.GetEndPointInfoAgainException: the glassfish ORB's legacy one.
package com.sun.corba.ee.connection;

/** Asks the ORB to get the endpoint again before connecting. */
public class GetEndPointInfoAgainException
    extends com.sun.corba.ee.spi.legacy.connection.GetEndPointInfoAgainException {
  public GetEndPointInfoAgainException(EndPointInfo info) {
    super(info);
  }
}
