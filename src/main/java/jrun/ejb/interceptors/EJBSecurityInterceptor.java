package jrun.ejb.interceptors;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.EJBException;

import jrun.ejb.EJBContainer;
import jrun.ejb.EJBInvocation;
import jrun.ejb.metadata.EJBMetaData;
import jrun.security.JRunClientSecurityContext;
import jrun.security.JRunSecurityManager;
import jrun.security.SecurityContext;
import jrun.security.SimplePrincipal;

import solberel.util.RB;
import solberel.util.Trace;

/**
 * Responsible for security checks.
 * <p>An instance of this class is invoked once per bean invocation and 
 * handles the following:<BR>
 * <ol>
 * <li> Check if the EJB method is excluded or not.
 * <li> JRun specific isRunAs support.
 * <li> Checks if the caller has permissions to access the bean's methods.
 */

public class EJBSecurityInterceptor extends AbstractInterceptor
    implements EJBSecurityInterceptorMBean {

    /**
     * Stores the JRunSecurityManager reference.
     */
    private JRunSecurityManager jrunSecurityManager;

    /**
     * Contains the Invocations that have set a runAs identity on the
     * Security Context.
     */
    private ArrayList invSetRunAs = new ArrayList();

    /**
     * Constructor, takes as input the EJB Container.
     * <br>This is the only constructor of this Class.
     *
     */
    public EJBSecurityInterceptor(EJBContainer container)
    {
        super(container);
        setName("EJBSecurityInterceptor");
        // The security manager is read once here, and every later authorization uses this
        // reference.
        jrunSecurityManager = container.getSecurityManager();
    }

    /**
     * Intercepts Home method invocations and call authenticateRole, which
     * intercepts the Home method invocation to authenticate the caller and
     * isRunAs.
     *
     * @param ctx
     *          An EJBInvocation Object Context.
     *
     * @exception Exception
     *          Is thrown by the called underlying EJB Home Method.
     */
    public Object invokeHomeMethod(EJBInvocation ctx) throws Exception
    {
        // Obtain the security ID from the invocation Context and
        // pass it on to the client security context.
        // If it is null for the invocation use the anonymous ID.
        handleSecurityID(ctx);

        // The try starts after handleSecurityID so that the finally runs on every way out of the
        // authorization, including a denied or excluded method that throws, and undoes any runAs
        // pushed by authorizeMethodAccess.
        try {
            if (!authorizeMethodAccess(ctx)) {
                String mesg = RB.getString(
                                EJBSecurityInterceptor.class
                                   ,
                                "EJBSecurityInterceptor.MethodAuthorizationFailed",
                                ctx.getMethod().getName());

                getLogger().logWarning(mesg);

                // Local callers get the unchecked EJBException and remote callers a
                // RemoteException, matching what each interface kind may declare.
                if (ctx.isLocal()) {
                    throw new EJBException(mesg);
                } else {
                    throw new RemoteException(mesg);
                }
            }

            if (Trace.security) {
                Trace.trace(RB.getString(
                                EJBSecurityInterceptor.class
                                , "EJBSecurityInterceptor.HomeMethodAuthorizationOK", 
                                ctx.getMethod().getName()));
            }
            
            // The rest of the chain runs while the runAs pushed during authorization is still on
            // the security context. It is removed only after this call returns or throws.
            return getNext().invokeHomeMethod(ctx);
        } finally {
            // Make sure that any previously set runAs has been cancelled
            rollbackRunAs(ctx);
        }
    }
    
    /**
     * Intercepts EJB Object method invocations and calls AuthenticateRole
     * for method authentication.
     *
     * @param ctx
     *     An EJBInvocation Object Context
     *
     * @exception Exception
     *     Is thrown by the called underlying EJB Object Method.
     */

    public Object invokeObjectMethod(EJBInvocation ctx) throws Exception
    {
        // Obtain the security ID from the invocation Context and
        // pass it on to the client security context.
        // If it is null for the invocation use the anonymous ID.
        handleSecurityID(ctx);

        // Same ordering as invokeHomeMethod: any runAs pushed during authorization stays in force
        // for the next interceptor and is rolled back in the finally.
        try {
            if (!authorizeMethodAccess(ctx)) {
                String mesg = RB.getString(
                                EJBSecurityInterceptor.class
                                   ,
                                "EJBSecurityInterceptor.MethodAuthorizationFailed",
                                ctx.getMethod().getName());

                getLogger().logWarning(mesg);

                if (ctx.isLocal()) {
                    throw new EJBException(mesg);
                } else {
                    throw new RemoteException(mesg);
                }
            }

            if (Trace.security) {
                Trace.trace(RB.getString(
                                EJBSecurityInterceptor.class
                                , "EJBSecurityInterceptor.ObjectMethodAuthorizationOK", 
                                ctx.getMethod().getName()));
            }

            return getNext().invokeObjectMethod(ctx);
        } finally {
            // Make sure that any previously set runAs has been cancelled.
            rollbackRunAs(ctx);
        }
    }
    
    /**
     * This method calls the AuthenticateRole method to see whether the caller
     * has permissions for the given remote method invocation.
     *
     * @param ctx
     *     An EJBInvocation Object Context.
     *
     * @return <code>true</code> if the caller is authorized to access
     * the method, <code>false</code> otherwise.
     *
     * @exception RemoteException
     * @exception Exception
     */

    private boolean authorizeMethodAccess(EJBInvocation ctx) throws RemoteException, EJBException, Exception
    {
        // The exclusion check comes first, before any security context lookup or runAs push, so an
        // excluded method leaves nothing for rollbackRunAs to undo.
        EJBMetaData ejbMetaData = getEJBMetaData();
        // First check if this method is excluded or not
        if (ejbMetaData.isMethodExcluded(ctx.getMethod(),!ctx.isLocal())) {
            // The specific reason is only logged. The caller receives the generic
            // authorization-failed message.
            String message = RB.getString(this, "EJBSecurityInterceptor.ErrorAccessingExcludedMethod", ctx.getMethodName());
            getLogger().logError(message);

            String authorizationFailedMessage = RB.getString(
                                                this, "EJBSecurityInterceptor.MethodAuthorizationFailed",
                                                ctx.getMethodName());

            if (ctx.isLocal()) {
                throw new EJBException(authorizationFailedMessage);
            } else {
                throw new RemoteException(authorizationFailedMessage);
            }
        }

        // Get the security context from the Security Manager
        SecurityContext jrunSecurityContext = jrunSecurityManager.getSecurityContext(ctx.getSecurityID());

        // Throw an exception if the Context has not been built
        if (jrunSecurityContext == null) {

            // This throws before setSecurityContext, so the invocation is never recorded in
            // invSetRunAs and the rollback does not touch a missing context.
            String message = RB.getString(this, "EJBSecurityInterceptor.NullSecurityContext", ctx.getMethodName());

            if (ctx.isLocal()) {
                throw new EJBException(message);
            } else {
                throw new RemoteException(message);
            }
        }

        // Set the context
        ctx.setSecurityContext(jrunSecurityContext);
        // Check if a run as role is specified and/or this method
        // accesses the role through the run as and push it in the stack
        String runAsIdentity = null;
        SimplePrincipal existingRunAsPrincipal = null;
        SimplePrincipal newCallerPrincipal = null;

        // This chooses the principal for the runAs entry. Inside an active runAs, the current
        // runAs principal is kept, falling back to the caller principal when none is set.
        // Otherwise the plain caller is used.
        if (jrunSecurityContext.isRunAs()) {
            // Get the current/default runAs identity
            existingRunAsPrincipal = jrunSecurityContext.getRunAsPrincipal();

            if (existingRunAsPrincipal == null) {
                newCallerPrincipal = jrunSecurityContext.getCallerPrincipal();
            } else {
                newCallerPrincipal = existingRunAsPrincipal;
            }
        } else {
            newCallerPrincipal = jrunSecurityContext.getCallerPrincipal();
        }

        // This is the bean's own declared run-as role, or null when its metadata declares none.
        if ((ejbMetaData.getSecurityIdentityMetaData() != null)
                && (ejbMetaData.getSecurityIdentityMetaData().isRunAs())) {
            runAsIdentity = ejbMetaData.getSecurityIdentityMetaData().getRunAsMetaData().getRoleName();
        }

        // An entry is pushed when the bean declares a run-as role or a runAs principal is already
        // active. In the second case runAsIdentity may still be null. Each nested call pushes its
        // own entry.
        if ((runAsIdentity != null) || (existingRunAsPrincipal != null)) {
            // Add the information to the context
            jrunSecurityContext.addRunAs(runAsIdentity, newCallerPrincipal);

            // Mark the addRunAs operation, so that it can be removed at the end
            // of this interception
            synchronized (invSetRunAs) {
                // The list is shared by every invocation passing through this interceptor, hence
                // the lock. Recording ctx lets rollbackRunAs pop only for invocations that pushed.
                invSetRunAs.add(ctx);
            }
        }

        // Authenticate the Role
        return authenticateRole(ctx);
    }

        /**
         * This method actually performs method invocation authentication.
         * The caller principal can either be a PrincipalId, or a PrincipalRole.
         * The caller has permission to access the method if any one of the roles
         * assigned to this method are met by this caller principal.
         *
         * @param ctx
         *      An EJBInvocation Object Context.
         *
         * @return <code>true</code> if the caller is authorized to access the
         * method, <code>false</code> otherwise.
         *
         * @exception EJBException
         */
        private boolean authenticateRole(EJBInvocation ctx)
                       throws EJBException, RemoteException
        {
            // Any exception raised during the check becomes an authorization-failed exception
            // carrying the cause, instead of a false result.
            try {
                SecurityContext jrunSecurityContext = ctx.getSecurityContext();

                Collection permissions =
                    container.getMethodPermissions(ctx.getMethod(),
                        !(ctx.isLocal()));

                // A null permission collection would throw here and surface through the catch
                // below as an authorization failure.
                if (permissions.size() > 0) {
                    // get the caller principal
                    SimplePrincipal thisPrincipal = jrunSecurityContext.getCallerPrincipal();

                    // If the principal is a role then its name is
                    // compared against all the roles in the method permissions.
                    if (thisPrincipal.getType().equals("ROLE")) {
                        // A ROLE principal passes when its name equals one of the permitted
                        // entries. Each entry is cast to String, so a non-String entry ends in the
                        // catch below.
                        Iterator i = permissions.iterator();
                        while (i.hasNext()) {
                            if (thisPrincipal.getName().equals((String)i.next())) {
                                return true;
                            }
                        }

                        // Without a direct name match, checkSharedPrincipals makes the decision.
                        return jrunSecurityManager.checkSharedPrincipals(
                                permissions, thisPrincipal);
                    } else { // check if the caller principal is in any role
                        // A non-role principal passes if it belongs to any of the permitted roles.
                        return jrunSecurityManager.isPrincipalInRole(
                                thisPrincipal, permissions, null);
                    }
                } else { // All principals are allowed for any methods
                    // for which no attributes are specified.
                    return true;
                }
            } catch (Exception e) {
                String message = RB.getString(
                                     EJBSecurityInterceptor.class
                                        ,
                                     "EJBSecurityInterceptor.MethodAuthorizationFailed",
                                     ctx.getMethodName());

                if (ctx.isLocal()) {
                    throw new EJBException(message, e);
                } else {
                    throw new RemoteException(message, e);
                }
            }
        }

    /**
     * Rollbacks the the first <i>setRunAs</i> operation, pushing out the
     * <i>runAsPrincipals</i> on the stack, by checking if this Invocation has
     * performed such an operation.
     *
     * @param ctx
     *     An EJBInvocation Object Context.
     *
     * @exception Exception
     *     Exception thrown by the underlying methods.
     */

    private void rollbackRunAs(EJBInvocation ctx) throws Exception {


        // Remove the first setRunAs from the stack, if any
        synchronized (invSetRunAs) {
            // Get the index of the Invocation that has performed it
            int index = invSetRunAs.indexOf(ctx);

            // When this invocation pushed nothing, this is a no-op, so both finally blocks can
            // call it unconditionally. At most one recorded entry and one runAs are removed per
            // call, matching the single push.
            if (index != -1) {
                invSetRunAs.remove(index);

                ctx.getSecurityContext().removeRunAs();
            }
        }
    }

    /**
     * This method handles the Client Security ID.
     *
     * @param ejbInvocation
     *    EJBInvocation
     */
    private void handleSecurityID(EJBInvocation ejbInvocation) {
        // A null ID is replaced by "Anonymous" on both the invocation and the client security
        // context, so the security manager lookup always gets a non-null key.
        Object invContextSecurityId = ejbInvocation.getSecurityID();
        if(invContextSecurityId == null) { // Anonymous User
            ejbInvocation.setSecurityID("Anonymous");
            JRunClientSecurityContext.setSecurityID("Anonymous");
        } else {
            JRunClientSecurityContext.setSecurityID(invContextSecurityId);
        }
    }
    
}
