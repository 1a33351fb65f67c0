package solberel.iiop.tx;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TSIdentification;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.PropagationContextHelper;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TransactionService;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

import solberel.iiop.CSIV2TaggedComponentInfo;

/**
 * The OTS request interceptor of the server's ORB: notes, for the thread serving a request,
 * whether the request came with a null transaction context (a transaction service context whose
 * coordinator is nil), which this server cannot take part in.
 */
public class InterceptorImpl extends LocalObject implements ServerRequestInterceptor {
  /**
   * Static, and must be set by setOrb before any request that carries a transaction context is
   * decoded.
   */
  private static ORB orb;
  /**
   * Holds one flag per serving thread: TRUE, FALSE, or null between requests.
   */
  private static ThreadLocal txCtxtNull = new ThreadLocal();
  private TSIdentification tsIdentification;

  public static void setOrb(ORB o) {
    orb = o;
  }

  public void setTSIdentification(TSIdentification tsi) {
    tsIdentification = tsi;
  }

  /** True while serving a request that came with a null transaction context. */
  public static boolean isTxCtxtNull() {
    return Boolean.TRUE.equals(txCtxtNull.get());
  }

  public void receive_request_service_contexts(ServerRequestInfo ri) {
    Boolean isNull = Boolean.FALSE;
    try {
      // BAD_PARAM here means the request had no transaction context, and the flag stays FALSE.
      ServiceContext sc = ri.get_request_service_context(TransactionService.value);
      PropagationContext pc = PropagationContextHelper.extract(CSIV2TaggedComponentInfo.codec(orb)
          .decode_value(sc.context_data, PropagationContextHelper.type()));
      // A nil coordinator marks a null transaction context.
      isNull = Boolean.valueOf(pc.current.coord == null);
    } catch (BAD_PARAM none) {
      // no transaction context came with the request
    } catch (Exception e) {
      throw new org.omg.CORBA.INTERNAL(e.toString());
    }
    // Set on every request, even one without a context, so no earlier request's flag survives.
    txCtxtNull.set(isNull);
  }

  public void receive_request(ServerRequestInfo ri) {
  }

  public void send_reply(ServerRequestInfo ri) {
    // Cleared on every kind of reply, so a reused thread starts with no flag.
    txCtxtNull.set(null);
  }

  public void send_exception(ServerRequestInfo ri) {
    txCtxtNull.set(null);
  }

  public void send_other(ServerRequestInfo ri) {
    txCtxtNull.set(null);
  }

  public String name() {
    // The empty name makes this an anonymous interceptor, and several of those may be registered.
    return "";
  }

  public void destroy() {
  }
}
