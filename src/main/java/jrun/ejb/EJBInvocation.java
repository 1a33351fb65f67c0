package jrun.ejb;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.transaction.xa.Xid;

import jrun.security.SecurityContext;

import solberel.cluster.ClusterAlgorithm;
import solberel.cluster.ClusterableService;
import solberel.rmi.Invocation;
import solberel.util.RB;

/**
 * One call of a home or object method of a bean, passed down a container's interceptor chain.
 * A call from another VM travels as this invocation (system 1) with the method by name and the
 * arguments and id marshalled; the receiving side resolves them with the container's class
 * loader. The transaction branch of the calling thread is kept per thread.
 */
public class EJBInvocation extends Invocation
{
  /**
   * Kept per thread, not per invocation, so the transaction branch never travels with a serialized
   * call.
   */
  private static ThreadLocal xid = new ThreadLocal();
  /** The calls into containers in progress on the thread, outermost first. */
  private static ThreadLocal calls = new ThreadLocal();

  /**
   * Transient fields stay on the calling side; resolve rebuilds method, args and id from the names
   * and marshalled values that readExternal reads.
   */
  private transient Method method;
  private String className;
  private String methodName;
  private String[] parameterTypes;
  private transient Object[] args;
  private Object marshalledArgs;
  private transient Object id;
  private Object marshalledId;
  private Object securityID;
  private boolean home;
  private transient boolean local;
  private transient Instance instance;
  private transient SecurityContext securityContext;
  private ClusterAlgorithm clusterAlgorithm;
  private ArrayList knownServices = new ArrayList();

  public EJBInvocation()
  {
    setSystem(1);
  }

  public EJBInvocation(Method method, Object[] args, Object id, Object securityID, boolean home, boolean local)
  {
    this();
    this.method = method;
    // Null arguments become an empty array, so getArgs and writeExternal always see an array.
    this.args = args == null ? new Object[0] : args;
    this.id = id;
    this.securityID = securityID;
    this.home = home;
    this.local = local;
  }

  public static Xid getXid()
  {
    return (Xid) xid.get();
  }

  public static void setXid(Xid value)
  {
    xid.set(value);
  }

  public Method getMethod()
  {
    return method;
  }

  public String getMethodName()
  {
    // On the receiving side method stays null until resolve, so the name read from the stream is
    // used.
    return method != null ? method.getName() : methodName;
  }

  public Object[] getArgs()
  {
    return args;
  }

  public Object getID()
  {
    return id;
  }

  public boolean isHome()
  {
    return home;
  }

  public boolean isLocal()
  {
    return local;
  }

  public Object getSecurityID()
  {
    return securityID;
  }

  public void setSecurityID(Object securityID)
  {
    this.securityID = securityID;
  }

  public SecurityContext getSecurityContext()
  {
    return securityContext;
  }

  public void setSecurityContext(SecurityContext securityContext)
  {
    this.securityContext = securityContext;
  }

  public Instance getInstance()
  {
    return instance;
  }

  public void setInstance(Instance instance)
  {
    this.instance = instance;
  }

  /** Marks the call as in progress on the thread, until exit. */
  public void enter()
  {
    List list = (List) calls.get();
    if (list == null)
      calls.set(list = new ArrayList());
    // Every enter needs an exit on the same thread.
    list.add(this);
  }

  public void exit()
  {
    List list = (List) calls.get();
    // Drops the innermost entry whichever invocation calls it; exit with no enter on the thread
    // fails on the missing list.
    list.remove(list.size() - 1);
  }

  /** Whether an outer call on the thread is in an object method of that container and id. */
  public boolean hasReentrants(String container, Object id)
  {
    List list = (List) calls.get();
    for (int i = 0; list != null && i < list.size(); i++)
    {
      EJBInvocation outer = (EJBInvocation) list.get(i);
      // Home calls and this call itself never count, and a null id is never reentrant.
      if (outer != this && !outer.home && container.equals(outer.getSubsystem()) && id != null && id.equals(outer.id))
        return true;
    }
    return false;
  }

  /** How a clustered call picks its servers; null outside a cluster. */
  public ClusterAlgorithm getClusterAlgorithm()
  {
    return clusterAlgorithm;
  }

  public void setClusterAlgorithm(ClusterAlgorithm clusterAlgorithm)
  {
    this.clusterAlgorithm = clusterAlgorithm;
  }

  /** The cluster's servers the caller knows of. */
  public ArrayList getKnownServices()
  {
    return knownServices;
  }

  public void removeService(ClusterableService service)
  {
    knownServices.remove(service);
  }

  /**
   * On the receiving side: finds the method among those of its interface loaded with the
   * container's class loader, and reads the id and arguments, with that loader as the thread's
   * context class loader.
   */
  public void resolve(ClassLoader loader) throws Exception
  {
    Class c = Class.forName(className, false, loader);
    Method[] methods = c.getMethods();
    // Matches on the name and the parameter type names, not Class objects, since the sender's
    // classes come from another loader. An array type matches by its getName form, such as
    // "[Ljava.lang.String;". The first match ends the loop.
    for (int i = 0; i < methods.length && method == null; i++)
    {
      Class[] types = methods[i].getParameterTypes();
      if (!methods[i].getName().equals(methodName) || types.length != parameterTypes.length)
        continue;
      int j = 0;
      while (j < types.length && types[j].getName().equals(parameterTypes[j]))
        j++;
      if (j == types.length)
        method = methods[i];
    }
    // No match gives NoSuchMethodException before anything is unmarshalled.
    if (method == null)
      throw new NoSuchMethodException(RB.getString(this, "EJBInvocation.NoMethod", className, methodName));
    id = unmarshall(marshalledId);
    args = (Object[]) unmarshall(marshalledArgs);
  }

  public void writeExternal(ObjectOutput out) throws IOException
  {
    // The order written here must match readExternal field for field. method must be set, so only
    // a sending-side invocation can be written.
    super.writeExternal(out);
    Class[] types = method.getParameterTypes();
    String[] names = new String[types.length];
    for (int i = 0; i < types.length; i++)
      names[i] = types[i].getName();
    out.writeObject(method.getDeclaringClass().getName());
    out.writeObject(method.getName());
    out.writeObject(names);
    out.writeObject(marshall(args));
    out.writeObject(marshall(id));
    out.writeObject(securityID);
    out.writeBoolean(home);
    out.writeObject(clusterAlgorithm);
    out.writeObject(knownServices);
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    super.readExternal(in);
    className = (String) in.readObject();
    methodName = (String) in.readObject();
    parameterTypes = (String[]) in.readObject();
    marshalledArgs = in.readObject();
    marshalledId = in.readObject();
    securityID = in.readObject();
    home = in.readBoolean();
    clusterAlgorithm = (ClusterAlgorithm) in.readObject();
    knownServices = (ArrayList) in.readObject();
    // A call read from a stream is always remote.
    local = false;
  }
}
