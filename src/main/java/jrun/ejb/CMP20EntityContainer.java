/*
 * Keeps container-managed relationships between entity beans in step on both sides. Each
 * relationship field lives on the bean as a plain field holding the partner's primary key, or a
 * collection of such keys, and this container reads and writes it by reflection. Setters and
 * collection operations find the relationship role whose CMR field has the given name, then call
 * an assignment helper that links the new partners and unlinks the previous ones; removal instead
 * walks every relationship this bean takes part in. Partners are loaded through the peer container
 * registered under their EJB name, changed, marked dirty and stored at once through that peer,
 * while the calling instance is only marked dirty. Getters and EJB-QL selects turn stored keys
 * back into local or remote objects, and init must run first because every peer lookup goes
 * through the map it fills.
 */
package jrun.ejb;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.EnterpriseBean;
import javax.ejb.FinderException;
import javax.ejb.NoSuchEntityException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.transaction.xa.Xid;

import jrun.deployment.DeploymentException;
import jrun.ejb.ejbql.EjbQLQuery;
import jrun.ejb.invocation.ClientInvocationHandlerImpl;
import jrun.ejb.metadata.CMRFieldMetaData;
import jrun.ejb.metadata.EJBRelationMetaData;
import jrun.ejb.metadata.EJBRelationshipRoleMetaData;
import jrun.ejb.metadata.EntityMetaData;
import jrun.ejb.metadata.RelationshipRoleSourceMetaData;
import jrun.ejb.persistence.EntityPersistenceManager;
import jrun.naming.JndiSecurityHelper;

import solberel.persistence.PersistenceStore;
import solberel.tyrex.tm.TyrexTransactionManager;
import solberel.util.ClassUtil;
import solberel.util.RB;
import solberel.util.StringUtils;
import solberel.util.Trace;

public class CMP20EntityContainer extends EntityContainer {

    /**
     * Peer containers keyed by EJB name, filled only in init from getEJBPeers; every partner load,
     * store, finder lookup and proxy creation looks its container up here, and a name with no
     * entry yields null, which fails at its first use.
     */
    private Map cmp20EntityContainers = new HashMap();
    /**
     * Two-level cache: CMR field name maps to a map from owning instance ID to the
     * EntityCollection handed out for it; entries are only added or replaced here, and
     * findRelatedEntities reuses one only within the same transaction.
     */
    private Map globalEntityCollections = new HashMap();

    public CMP20EntityContainer() throws Exception {
	super();
    }

    /**
     * Adds b2 to a1's collection-valued CMR field and keeps the partner side consistent: when a1's
     * role is One, b2 is first unlinked from whatever a2 currently holds it. A b2 that a1 holds
     * already is left as it is.
     */
    private void addAssignments(EntityInstance a1, Object b2key, 
				EJBRelationshipRoleMetaData roleA, 
				EJBRelationshipRoleMetaData roleB) throws Exception {

	// link a1 to new b2
	CMRFieldMetaData cmrA = roleA.getCMRFieldMetaData();
	// fieldName names a1's collection field; it is reused below on a2, which is loaded under the
	// same EJB name as a1 and so carries the same field.
	String fieldName = cmrA.getCMRFieldName();

	if (Trace.ejb)
	    Trace.trace("CMP20EntityContainer.addAssignments: ejbName = " +
			getEJBMetaData().getEJBName() + ", b2PrimaryKey = " + 
			b2key + ", fieldName = " + fieldName);

	RelationshipRoleSourceMetaData roleSourceA = roleA.getRelationshipRoleSourceMetaData();
	String ejbNameA = roleSourceA.getEJBName();

	EnterpriseBean a1bean = a1.getEnterpriseBean();

	// b2 already a member: nothing changes, as with a set
	Collection a1Collection = (Collection)getCMRField(a1bean, fieldName);
	if (a1Collection != null && a1Collection.contains(b2key))
	    return;

	// create new xref between a1 and b2
	CMRFieldMetaData cmrB = roleB.getCMRFieldMetaData();
	RelationshipRoleSourceMetaData roleSourceB = roleB.getRelationshipRoleSourceMetaData();
	String ejbNameB = roleSourceB.getEJBName();
	// b2 is loaded through its own peer and reloaded per its commit option; a failure here
	// propagates before any relationship field has changed.
	EntityInstance b2 = loadRelatedInstance(ejbNameB, b2key);

	// Multiplicity One on a1's role means each b2 belongs to at most one A, so b2's current owner
	// gives it up first; with Many, b2 just gains a1 as one more owner. Example: moving b2 from a2
	// to a1 under One removes b2's key from a2's collection, stores a2, then points b2's field at
	// a1.
	if (roleA.getMultiplicity().equals("One")) {

	    EntityInstance a2 = null;

	    // b2's current owner is read from b2's own field when it has one; without one it is found
	    // by the store finder "jrun" plus a1's field name, with b2's key as argument.
	    if (cmrB != null) {
		// find the current a2 of b2 using the cmr field
		Object a2key = getCMRField(b2.getEnterpriseBean(), 
					   cmrB.getCMRFieldName());
		if (a2key != null)
		    a2 = loadRelatedInstance(ejbNameA, a2key);
	    } else
		// find the current a2 of b2 without cmr field
		a2 = loadInstanceByForeignKey(cmrA.getCMRFieldName(), b2key);

	    if (a2 != null) {

		if (Trace.ejb) 
		    Trace.trace("CMP20EntityContainer.addAssignments: unlink A2 from B2");

		// remove b2 from a2 assignments
		if (roleB.getMultiplicity().equals("Many")) {
		    // Many on b2's role means a2 holds a collection of B keys, so only b2's key leaves it;
		    // otherwise a2's single-valued field is cleared.
		    Collection a2shadow = (Collection)getCMRField(a2.getEnterpriseBean(), fieldName);
		    if (Trace.ejb)
			Trace.trace("CMP20EntityContainer.addAssignments: bPrimaryKeys = " + a2shadow);
		    if (a2shadow != null)
			a2shadow.remove(b2key);
		} else { 
		    // 1 a2 to 1 b2
		    setCMRField(a2.getEnterpriseBean(), fieldName, null);
		}
		a2.setDirty(true);
		// a2 is written at once through its container, while a1 is only marked dirty at the end of
		// this method.
		storeRelatedInstance(ejbNameA, a2);
	    }
	    if (cmrB != null) {
		if (Trace.ejb)
		    Trace.trace("CMP20EntityContainer.addAssignments: link B2 to A1");
		// set assignment in b2 to a1
		setCMRField(b2.getEnterpriseBean(), cmrB.getCMRFieldName(), 
			    a1.getID());
	    }
	} else {
	    if (cmrB != null) {
		if (Trace.ejb)
		    Trace.trace("CMP20EntityContainer.addAssignments: link B2 to A1");
		// add to list of a1 keys in b2
		Collection b2List = (Collection)getCMRField(b2.getEnterpriseBean(), 
						     cmrB.getCMRFieldName());
		// A b2 with no A yet has a null field, so a new list holding a1's ID is installed on its
		// bean; an existing list is changed in place.
		if (b2List == null) {
		    b2List = new ArrayList();
		    b2List.add(a1.getID());
		    setCMRField(b2.getEnterpriseBean(), cmrB.getCMRFieldName(), 
				b2List);
		} else
		    b2List.add(a1.getID());
	    }
	}

	// b2 is marked dirty first so storeRelatedInstance always writes it, even when b2 has no field
	// of its own and nothing on it changed.
	b2.setDirty(true);
	storeRelatedInstance(ejbNameB, b2);

	// link a1 to b2
	if (Trace.ejb)
	    Trace.trace("CMP20EntityContainer.addAssignments link A1 to B2");

	// a1 receives b2's key, which it does not hold yet (checked above).
	Collection b2Collection  = (Collection)getCMRField(a1bean, fieldName);
	// An existing collection is changed in place, so the bean sees the new key without a set; a
	// null field gets a new one-key list set on the bean.
	if (b2Collection != null)
	    b2Collection.add(b2key);
	else {
	    b2Collection = new ArrayList();
	    b2Collection.add(b2key);
	    setCMRField(a1bean, fieldName, b2Collection);
	}
	// a1 is only marked dirty; unlike a2 and b2, it is not stored by this method.
	a1.setDirty(true);

    }

    /**
     * Files the collection under field name, then instance key, creating the inner map on first
     * use; a later call with the same pair replaces the earlier collection.
     */
    private void addEntityCollection(String fieldName, Object key,
				     EntityCollection entityCollection) {
	Map entityCollections = 
	    (Map)globalEntityCollections.get(fieldName);
	if (entityCollections == null) {
	    entityCollections = new HashMap();
	    globalEntityCollections.put(fieldName, entityCollections);
	}
	entityCollections.put(key, entityCollection);

    }

    /**
     * Deletes the partners whose role is marked cascade-delete, reading their keys from this
     * bean's own CMR field; a relationship where this side has no field is skipped. Each partner
     * is removed through its own container's remove, so its removal can cascade further in turn.
     */
    private void cascadeDelete(EnterpriseBean enterpriseBean) 
	    throws RemoteException, RemoveException {

	if (Trace.ejb)
	    Trace.trace("CMP20EntityContainer.cascadeDelete: ejbName = " +
			getEJBMetaData().getEJBName());

	try {
	EntityMetaData thisEntityMetaData =
	    (EntityMetaData)getEJBMetaData();
	
	Iterator iter = thisEntityMetaData.getRelationships().iterator();
	while (iter.hasNext()) {
	    EJBRelationMetaData relationshipMetaData =  
		(EJBRelationMetaData)iter.next();

	    // Index 1 is the sink role and 2 the source role throughout; the branch matching this
	    // bean's EJB name reads its own side's field and deletes on the other side when that other
	    // role cascades. For a relationship of a bean with itself only the first branch runs,
	    // because of the else-if.
	    EJBRelationshipRoleMetaData relationshipRoleMetaData1 = 
		relationshipMetaData.getSinkEJBRelationshipRoleMetaData();
	    RelationshipRoleSourceMetaData sourceMetaData1 =
		relationshipRoleMetaData1.getRelationshipRoleSourceMetaData();
	    String ejbName1 = sourceMetaData1.getEJBName();
	    CMRFieldMetaData uni_cmrFieldMetaData1 = 
		relationshipRoleMetaData1.getCMRFieldMetaData();
	
	    EJBRelationshipRoleMetaData relationshipRoleMetaData2 = 
		relationshipMetaData.getSourceEJBRelationshipRoleMetaData();
	    RelationshipRoleSourceMetaData sourceMetaData2 =
		relationshipRoleMetaData2.getRelationshipRoleSourceMetaData();
	    String ejbName2 = sourceMetaData2.getEJBName();
	    CMRFieldMetaData uni_cmrFieldMetaData2 = 
		relationshipRoleMetaData2.getCMRFieldMetaData();

	    // find any related instances that should be deleted when this is deleted
	    if (ejbName1.equals(thisEntityMetaData.getEJBName()) &&
		relationshipRoleMetaData2.isCascadeDelete()) {

		if (Trace.ejb) 
		    Trace.trace("CMP20EntityContainer.cascadeDelete: sink EJB name = " + ejbName1);

		if (uni_cmrFieldMetaData1 != null) {

		    String type = uni_cmrFieldMetaData1.getCMRFieldType();
		    // The declared field type decides the shape: java.util.Collection or java.util.Set
		    // means a collection of keys, any other type a single key. Example: a field typed as a
		    // local interface holds one key and removes at most one partner.
		    boolean isTypeMappedToCollectionInterface = 
			"java.util.Collection".equals(type) | "java.util.Set".equals(type);
		    if (!isTypeMappedToCollectionInterface) {

			CMP20EntityContainer cmp20EntityContainer =
			    (CMP20EntityContainer)cmp20EntityContainers.get(ejbName2);
			cmp20EntityContainer.getEJBMetaData();

			Object key =
			    getCMRField(enterpriseBean, 
					uni_cmrFieldMetaData1.getCMRFieldName());
			// A null key means no partner is linked, so nothing is deleted for this relationship.
			if (key != null) {
			    EntityInstance entityInstance = loadRelatedInstance(ejbName2, key);
			    if (entityInstance != null)
				cmp20EntityContainer.remove(entityInstance, null, null);
			}
		    } else {
			Collection collection =
			    (Collection)getCMRField(enterpriseBean, 
						    uni_cmrFieldMetaData1.getCMRFieldName());
			// remove(String, Collection) loads and removes each key in this field through the
			// partner's container.
			remove(ejbName2, collection);
		    }
		}
	    } else if (ejbName2.equals(thisEntityMetaData.getEJBName()) &&
		       relationshipRoleMetaData1.isCascadeDelete()) {

		if (Trace.ejb) 
		    Trace.trace("CMP20EntityContainer.cascadeDelete: source EJB name = " + ejbName2);

		if (uni_cmrFieldMetaData2 != null) {

		    String type = uni_cmrFieldMetaData2.getCMRFieldType();
		    boolean isTypeMappedToCollectionInterface = 
			"java.util.Collection".equals(type) | "java.util.Set".equals(type);
		    if (!isTypeMappedToCollectionInterface) {

			CMP20EntityContainer cmp20EntityContainer =
			    (CMP20EntityContainer)cmp20EntityContainers.get(ejbName1);
			cmp20EntityContainer.getEJBMetaData();

			Object key =
			    getCMRField(enterpriseBean, 
					uni_cmrFieldMetaData2.getCMRFieldName());
			if (key != null) {
			    EntityInstance entityInstance = loadRelatedInstance(ejbName1, key);
			    if (entityInstance != null)
				cmp20EntityContainer.remove(entityInstance, null, null);
			}
		    } else {
			Collection collection =
			    (Collection)getCMRField(enterpriseBean, 
						    uni_cmrFieldMetaData2.getCMRFieldName());
			remove(ejbName1, collection);
		    }
		}
	    }
	}
	} catch (Exception e) {
	    // Any failure during the cascade is printed here and not rethrown, so remove returns
	    // normally even if some partners remain.
	    e.printStackTrace();
	}
    }

    /**
     * Handles add on an entity collection: args[0] is the EntityCollection naming the field,
     * args[1] the proxy of the member to add, and the invocation's instance is the owning entity.
     * The relationship whose source or sink CMR field has that name decides which role is a1's,
     * and addAssignments links both sides. A NoSuchEntityException becomes
     * IllegalArgumentException, any other failure a RuntimeException with the same message.
     */
    public void collectionAdd(EJBInvocation invocation) {

	Object [] args = invocation.getArgs();
	EntityCollection entityCollection = (EntityCollection)args[0];
	String fieldName = entityCollection.getFieldName();
	Object childProxy = args[1];
	EntityInstance entityInstance =
	    (EntityInstance)invocation.getInstance();
	if (Trace.ejb)
	    Trace.trace("CMP20EntityContainer.collectionAdd: fieldName = " +
			fieldName + ", b2Proxy = " + childProxy);

	// mark dirty since it has changed to persist
	entityInstance.setDirty(true);

	try {

	Object childKey = null;
	// A null proxy gives a null key, which is passed on as the member to add.
	if (childProxy != null)
	    childKey = getPrimaryKey(childProxy);

	EntityMetaData entityMetaData = 
	    (EntityMetaData)getEJBMetaData();

	Iterator iter = entityMetaData.getRelationships().iterator();
	while (iter.hasNext()) {

	    EJBRelationMetaData relationshipMetaData =  
		(EJBRelationMetaData)iter.next();
	    
	    EJBRelationshipRoleMetaData relationshipRoleMetaData1 =
		relationshipMetaData.getSourceEJBRelationshipRoleMetaData();
	    CMRFieldMetaData uni_cmrFieldMetaData =
		relationshipRoleMetaData1.getCMRFieldMetaData();

	    EJBRelationshipRoleMetaData relationshipRoleMetaData2 =
		relationshipMetaData.getSinkEJBRelationshipRoleMetaData();
	    CMRFieldMetaData uni_cmrFieldMetaData2 =
		relationshipRoleMetaData2.getCMRFieldMetaData();


	    // The name is tested against the source role first, then the sink; the matching role
	    // becomes roleA and the other its partner, so either side of a bidirectional relationship
	    // can drive the update.
	    if (uni_cmrFieldMetaData != null &&
		uni_cmrFieldMetaData.getCMRFieldName().equals(fieldName)) {

		addAssignments(entityInstance, childKey, 
			relationshipRoleMetaData1, relationshipRoleMetaData2);

	    } else if (uni_cmrFieldMetaData2 != null &&
		uni_cmrFieldMetaData2.getCMRFieldName().equals(fieldName)) {

		addAssignments(entityInstance, childKey,
			relationshipRoleMetaData2, relationshipRoleMetaData1);
	    }
	}

	} catch (NoSuchEntityException nse) {
	    throw new IllegalArgumentException(nse.getMessage());
        } catch (Exception e) {
	    e.printStackTrace();
	    throw new RuntimeException(e.getMessage());
	}
    }

    /**
     * Adds the members of another entity collection to the field, each as collectionAdd does;
     * plain Java collections are rejected before any state changes.
     */
    public void collectionAddAll(EJBInvocation invocation) {

	Object [] args = invocation.getArgs();
	EntityCollection entityCollection = (EntityCollection)args[0];
	String fieldName = entityCollection.getFieldName();
	Object c = args[1];
	if (Trace.ejb)
	    Trace.trace("CMP20EntityContainer.addAll: fieldName = " +
			fieldName);

	// Only entity collections are accepted for the c param
	if (!(c instanceof EntityCollection)) {
	    String errorMessage = RB.getString(this, 
		"CMP20EntityContainer.WrongTypeCollection", fieldName);
	    throw new IllegalArgumentException(errorMessage);
	}

	try {
	EntityInstance entityInstance =
	    (EntityInstance)invocation.getInstance();
	
	EntityMetaData entityMetaData = 
	    (EntityMetaData)getEJBMetaData();

	Iterator iter = entityMetaData.getRelationships().iterator();
	while (iter.hasNext()) {

	    EJBRelationMetaData relationshipMetaData =  
		(EJBRelationMetaData)iter.next();
	    
	    EJBRelationshipRoleMetaData relationshipRoleMetaData1 =
		relationshipMetaData.getSourceEJBRelationshipRoleMetaData();
	    CMRFieldMetaData uni_cmrFieldMetaData =
		relationshipRoleMetaData1.getCMRFieldMetaData();

	    EJBRelationshipRoleMetaData relationshipRoleMetaData2 =
		relationshipMetaData.getSinkEJBRelationshipRoleMetaData();
	    CMRFieldMetaData uni_cmrFieldMetaData2 =
		relationshipRoleMetaData2.getCMRFieldMetaData();

	    if (uni_cmrFieldMetaData != null &&
		uni_cmrFieldMetaData.getCMRFieldName().equals(fieldName)) {

		// Members are added one at a time by their proxy keys, so members already present are
		// skipped individually and a failure partway leaves earlier members added and their
		// partners stored.
		for (Iterator i = ((Collection)c).iterator(); i.hasNext();)
		    addAssignments(entityInstance, getPrimaryKey(i.next()), 
				relationshipRoleMetaData1, relationshipRoleMetaData2);

	    } else if (uni_cmrFieldMetaData2 != null &&
		uni_cmrFieldMetaData2.getCMRFieldName().equals(fieldName)) {

		for (Iterator i = ((Collection)c).iterator(); i.hasNext();)
		    addAssignments(entityInstance, getPrimaryKey(i.next()), 
				relationshipRoleMetaData2, relationshipRoleMetaData1);

	    }
	}

	} catch (IllegalArgumentException ie) {
	    // rethrow
	    throw ie;
        } catch (Exception e) {
	    e.printStackTrace();
	    throw new RuntimeException(e.getMessage());
	}

    }

    public void collectionClear(EJBInvocation invocation) {

	Object [] args = invocation.getArgs();
	EntityCollection entityCollection = (EntityCollection)args[0];
	removeKeys(invocation, entityCollection.getFieldName(), null, false);
    }

    /**
     * Removes the members whose keys are (or, with retain, are not) the keys of the given
     * proxies; null stands for none.
     */
    private void removeKeys(EJBInvocation invocation, String fieldName, Collection proxies, boolean retain) {
	try {
	// Keys are taken from all proxies up front, so a proxy whose key cannot be read fails before
	// anything is removed.
	Collection keys = new ArrayList();
	if (proxies != null)
	    for (Iterator i = proxies.iterator(); i.hasNext();)
		keys.add(getPrimaryKey(i.next()));
	Collection entityPKs = (Collection)getCMRField(invocation.getInstance().getEnterpriseBean(), fieldName);
	// A field never set holds no members, so there is nothing to remove.
	if (entityPKs == null)
	    return;
	// Iterates a copy because removeKey, through removeAssignments, removes from this same field
	// collection, and iterating the original would risk ConcurrentModificationException. A key is
	// removed when its membership differs from retain: with retain false the given keys go, with
	// retain true the others go. Example: members {1,2,3}, given {2}: removeAll leaves {1,3},
	// retainAll leaves {2}.
	for (Iterator i = new ArrayList(entityPKs).iterator(); i.hasNext();) {
	    Object key = i.next();
	    if (keys.contains(key) != retain)
		removeKey(invocation, fieldName, key);
	}
	} catch (Exception e) {
	    e.printStackTrace();
	    throw new RuntimeException(e.getMessage());
	}
    }

    /**
     * Tests membership by key: the argument proxy's primary key is looked up in the owning bean's
     * field collection. A null field or null argument answers false; an argument that is not a
     * proxy fails in getPrimaryKey and surfaces as RuntimeException.
     */
    public boolean collectionContains(EJBInvocation invocation) {

	Object [] args = invocation.getArgs();
	EntityCollection entityCollection = (EntityCollection)args[0];
	String fieldName = entityCollection.getFieldName();
	String targetEJBName = entityCollection.getEJBName();
	Object childProxy = args[1];
	if (Trace.ejb)
	    Trace.trace("CMP20EntityContainer.collectionContains: fieldName = " +
			fieldName + ", ejbName = " + targetEJBName);

	boolean result = false;
	try {

	Collection c = (Collection)getCMRField(invocation.getInstance().getEnterpriseBean(), fieldName);
	if (c != null && childProxy != null) {
	    Object childKey = getPrimaryKey(childProxy);
	    if (c.contains(childKey))
		result = true;
	    else
		result = false;
	}

	} catch (Exception e) {
	    e.printStackTrace();
	    throw new RuntimeException(e.getMessage());
	}

	return result;
    }

    /**
     * Answers true when every argument proxy's key is in the field, stopping at the first missing
     * one. Example: field {1,2}, argument keys {2,3}: key 3 is missing, so the answer is false.
     */
    public boolean collectionContainsAll(EJBInvocation invocation) {

	Object [] args = invocation.getArgs();
	EntityCollection entityCollection = (EntityCollection)args[0];
	String fieldName = entityCollection.getFieldName();
	String targetEJBName = entityCollection.getEJBName();
	Collection c = (Collection)args[1];
	if (Trace.ejb)
	    Trace.trace("CMP20EntityContainer.collectionContainsAll: fieldName = " +
			fieldName + ", ejbName = " + targetEJBName);

	boolean result = true;

	try {

	Collection entityPKs = (Collection)getCMRField(invocation.getInstance().getEnterpriseBean(), 
						   fieldName);
	// If entityPKs is null and the passed-in collection is not empty,
	// then containsAll fails.  If the passed-in collection is empty,
	// the method returns true.
	if (entityPKs == null) {
	    if (c.size() > 0) result = false;
	    return result;
	}

	Iterator iter = c.iterator();
	while(iter.hasNext()) {

	    Object childProxy = iter.next();
	    Object childKey = getPrimaryKey(childProxy);
	    if (!entityPKs.contains(childKey)){
		result = false;
		break;
	    } 
	}

	} catch (Exception e) {
	    e.printStackTrace();
	    throw new RuntimeException(e.getMessage());
	}

	return result;
    }

    /**
     * A field never assigned, null, counts as empty, as does an empty collection.
     */
    public boolean collectionIsEmpty(EJBInvocation invocation) {

	Object [] args = invocation.getArgs();
	EntityCollection entityCollection = (EntityCollection)args[0];
	String fieldName = entityCollection.getFieldName();
	String targetEJBName = entityCollection.getEJBName();
	if (Trace.ejb)
	    Trace.trace("CMP20EntityContainer.collectionIsEmpty: fieldName = " +
			fieldName + ", ejbName = " + targetEJBName);

	boolean result = true;
	Collection c = (Collection)getCMRField(invocation.getInstance().getEnterpriseBean(), 
					       fieldName);
	if (c != null && c.size() > 0)
	    result = false;

	return result;
    }

    /**
     * Builds an iterator of local objects for the field: each stored key is passed to
     * findByPrimaryKey on the target bean's local home, looked up in JNDI as "local/" plus its
     * JNDI name, and the results are wrapped in an EntityCollectionIterator tied to the current
     * transaction. Reflection, class-loading and naming failures are logged or printed and the
     * method then returns null. A null field yields an iterator over an empty list.
     */
    public Iterator collectionIterator(EJBInvocation invocation) {
	
	Object [] args = invocation.getArgs();
	EntityCollection entityCollection = (EntityCollection)args[0];
	String fieldName = entityCollection.getFieldName();
	String targetEJBName = entityCollection.getEJBName();
	if (Trace.ejb)
	    Trace.trace("CMP20EntityContainer.collectionIterator: fieldName = " +
			fieldName + ", ejbName = " + targetEJBName);

	Iterator result = null;

	try {
	    CMP20EntityContainer cmp20EntityContainer =
		(CMP20EntityContainer)cmp20EntityContainers.get(targetEJBName);
	    EntityMetaData entityMetaData = 
		(EntityMetaData)cmp20EntityContainer.getEJBMetaData();

	    // The key class is loaded by name through this container's class loader, since the finder
	    // is matched by its exact parameter type.
	    String primKeyClass = entityMetaData.getPrimKeyClass();
	    Class primKeyClassObject =
		getClassLoader().loadClass(primKeyClass);

	    List list = new ArrayList();

	    Collection entityPKs = 
		(Collection)getCMRField(invocation.getInstance().getEnterpriseBean(), 
					fieldName);

	    if (entityPKs != null) {
		Method findByPrimaryKeyMethod =
		    ClassUtil.findMethod(cmp20EntityContainer.getLocalHomeClass(),
					 "findByPrimaryKey", 
					 new Class[] {primKeyClassObject});
		Context initialContext = JndiSecurityHelper.getInitialContext(null);
		EJBLocalHome localHome = (EJBLocalHome)initialContext.lookup("local/" + 
					 	entityMetaData.getJNDIName());

		Iterator iter = entityPKs.iterator();
		while(iter.hasNext()) {
		    Object pk = iter.next();
		    if (Trace.ejb)
	    		Trace.trace("CMP20EntityContainer.collectionIterator: primaryKey = " +
			    pk);
		    // Each key costs one finder call, so the list holds one object per key, in the field's
		    // iteration order.
		    Object ret = findByPrimaryKeyMethod.invoke(localHome, pk);
		    list.add(ret);
		}

	    }

	    result =
	    new EntityCollectionIterator(list, entityCollection, EJBInvocation.getXid(), 
		(TyrexTransactionManager)getTransactionManager());

	} catch (InvocationTargetException ite) {
            getLogger().logError(ite.getTargetException());
	} catch (IllegalAccessException iae) {
            iae.printStackTrace();
        } catch (ClassNotFoundException ce) {
	    ce.printStackTrace();
	} catch (NamingException ne) {
	    ne.printStackTrace();
	}

	return result;
    }

    /**
     * Removes one member given by proxy in args[1]; a null proxy passes a null key on.
     * NoSuchEntityException becomes IllegalArgumentException, other failures RuntimeException.
     */
    public void collectionRemove(EJBInvocation invocation) {

	Object [] args = invocation.getArgs();
	EntityCollection entityCollection = (EntityCollection)args[0];
	String fieldName = entityCollection.getFieldName();
	Object childProxy = args[1];
	if (Trace.ejb)
	    Trace.trace("CMP20EntityContainer.collectionRemove: fieldName = " +
			fieldName + ", b2Proxy = " + childProxy);

	try {

	Object childKey = null;
	if (childProxy != null)
	    childKey = getPrimaryKey(childProxy);
	removeKey(invocation, fieldName, childKey);

	} catch (NoSuchEntityException nse) {
	    throw new IllegalArgumentException(nse.getMessage());
        } catch (Exception e) {
	    e.printStackTrace();
	    throw new RuntimeException(e.getMessage());
	}
    }

    /**
     * Unlinks the member of that key from the field, on both sides of its relationship, as
     * collectionRemove does for one member.
     */
    private void removeKey(EJBInvocation invocation, String fieldName, Object childKey) throws Exception {

	EntityInstance entityInstance =
	    (EntityInstance)invocation.getInstance();

	EntityMetaData entityMetaData = 
	    (EntityMetaData)getEJBMetaData();

	Iterator iter = entityMetaData.getRelationships().iterator();
	while (iter.hasNext()) {

	    EJBRelationMetaData relationshipMetaData =  
		(EJBRelationMetaData)iter.next();
	    EJBRelationshipRoleMetaData relationshipRoleMetaData1 =
		relationshipMetaData.getSourceEJBRelationshipRoleMetaData();
	    CMRFieldMetaData uni_cmrFieldMetaData =
		relationshipRoleMetaData1.getCMRFieldMetaData();

	    EJBRelationshipRoleMetaData relationshipRoleMetaData2 =
		relationshipMetaData.getSinkEJBRelationshipRoleMetaData();
	    CMRFieldMetaData uni_cmrFieldMetaData2 =
		relationshipRoleMetaData2.getCMRFieldMetaData();

	    if (uni_cmrFieldMetaData != null &&
		uni_cmrFieldMetaData.getCMRFieldName().equals(fieldName)) {

		removeAssignments(entityInstance, childKey, 
				  relationshipRoleMetaData1, relationshipRoleMetaData2);
	    } else if (uni_cmrFieldMetaData2 != null &&
		uni_cmrFieldMetaData2.getCMRFieldName().equals(fieldName)) {

		removeAssignments(entityInstance, childKey,
				  relationshipRoleMetaData2, relationshipRoleMetaData1);
	    }
	}
    }

    public void collectionRemoveAll(EJBInvocation invocation) {

	Object [] args = invocation.getArgs();
	EntityCollection entityCollection = (EntityCollection)args[0];
	Collection c = (Collection)args[1];
	if (Trace.ejb)
	    Trace.trace("CMP20EntityContainer.collectionRemoveAll: fieldName = " +
			entityCollection.getFieldName());
	removeKeys(invocation, entityCollection.getFieldName(), c, false);
    }

    /**
     * Keeps only the members whose keys match the argument proxies; every other member is unlinked
     * on both sides through removeKey.
     */
    public void collectionRetainAll(EJBInvocation invocation) {

	Object [] args = invocation.getArgs();
	EntityCollection entityCollection = (EntityCollection)args[0];
	Collection c = (Collection)args[1];
	if (Trace.ejb)
	    Trace.trace("CMP20EntityContainer.collectionRetainAll: fieldName = " +
			entityCollection.getFieldName());
	removeKeys(invocation, entityCollection.getFieldName(), c, true);
    }

    /**
     * The size is the count of keys in the field, 0 when the field is null; no partner is loaded.
     */
    public int collectionSize(EJBInvocation invocation) {

	Object [] args = invocation.getArgs();
	EntityCollection entityCollection = (EntityCollection)args[0];
	if (Trace.ejb)
	    Trace.trace("CMP20EntityContainer.collectionSize: fieldName = " +
			entityCollection.getFieldName());
	Collection c = (Collection)
	    getCMRField(invocation.getInstance().getEnterpriseBean(), 
		   entityCollection.getFieldName());
	int result = 0;
	if (c != null)
	    result = c.size();
	return result;
    }

    public Object [] collectionToArray(EJBInvocation invocation) {

	// the members as the iterator gives them, into the caller's array when one is passed
	List list = new ArrayList();
	for (Iterator i = collectionIterator(invocation); i.hasNext();)
	    list.add(i.next());
	Object [] args = invocation.getArgs();
	// With a second argument the list fills the given array as List.toArray(Object[]) does,
	// allocating a new array of its runtime type when it is too small.
	return args.length > 1 ? list.toArray((Object[])args[1]) : list.toArray();
    }

    /**
     * Returns the collection object a collection-valued getter hands out, one per field and owning
     * instance per transaction. A cached one is reused only while its Xid equals the current one;
     * otherwise a new EntityCollection is built over a proxy to this container for the owning key,
     * used as its EntityCollectionInterface, and cached in place of the old one. init maps that
     * interface's methods onto the collection methods here. Creation failures are logged and
     * rethrown as RuntimeException.
     */
    public Collection findRelatedEntities(String fieldName, String ejbName,
				     EntityInstance entityInstance) {

	if (Trace.ejb)
	    Trace.trace("CMP20EntityContainer.findRelatedEntities: ejbName = " +
			ejbName + ", container = " + getEJBMetaData().getEJBName());

	Object key = entityInstance.getID();
	EntityCollection cachedEntityCollection =
	    getEntityCollection(fieldName, key);

	// see if there is an existing entity-based collection in this transaction
	// get our current transaction id
	EJBInvocation invocation = entityInstance.getEJBInvocation();
	Xid xid = EJBInvocation.getXid();

	// determine if we have a cached collection or the cached collection
	// belongs to another transaction
	if (cachedEntityCollection == null ||
	    !cachedEntityCollection.getXid().equals(xid)) {

	    try {

	    CMP20EntityContainer cmp20EntityContainer =
		(CMP20EntityContainer)cmp20EntityContainers.get(ejbName);

	    // create the collection and add it to the cached entity-based collections

	    Object proxy = EJBProxyFactory.createInstanceProxy(this, key,
		invocation.getSecurityID(), isLocal());

	    cachedEntityCollection =
		new EntityCollection(fieldName, ejbName, 
		    cmp20EntityContainer.getLocalClass(),
		    (EntityCollectionInterface)proxy, xid, 
		    (TyrexTransactionManager)getTransactionManager());
	    addEntityCollection(fieldName, key, cachedEntityCollection);

	    } catch (Exception e) {
		getLogger().logError(e);
		throw new RuntimeException(e.getMessage());
	    }

	}

	return cachedEntityCollection;

    }

    /**
     * Turns a stored single-valued key into the partner's local object through findByPrimaryKey on
     * its local home; a null key returns null without a lookup. Deployment, reflection and naming
     * failures are logged or printed and also give null, so a null result does not tell an empty
     * field from a failed lookup.
     */
    public Object findRelatedEntity(String ejbName, Object pk) {

	if (Trace.ejb)
	    Trace.trace("CMP20EntityContainer.findRelatedEntity: ejbName = " +
			ejbName + ", primaryKey = " + pk);

	Object localRef = null;

	if (pk != null) {
	    try {

	    CMP20EntityContainer cmp20EntityContainer =
		(CMP20EntityContainer)cmp20EntityContainers.get(ejbName);

	    EntityMetaData entityMetaData = 
		(EntityMetaData)cmp20EntityContainer.getEJBMetaData();

	    Method findByPrimaryKeyMethod =
		ClassUtil.findMethod(cmp20EntityContainer.getLocalHomeClass(),
				     "findByPrimaryKey", 
				     new Class[] {entityMetaData.getPrimaryKeyClass()});
	    Context initialContext = JndiSecurityHelper.getInitialContext(null);
	    EJBLocalHome localHome = (EJBLocalHome)initialContext.lookup("local/" + 
						    entityMetaData.getJNDIName());
	    localRef =
		findByPrimaryKeyMethod.invoke(localHome, pk);

	    } catch (DeploymentException de) {
		getLogger().logError(de);
	    } catch (InvocationTargetException ite) {
		getLogger().logError(ite.getTargetException());
	    } catch (IllegalAccessException iae) {
		iae.printStackTrace();
	    } catch (NamingException ne) {
		ne.printStackTrace();
	    }
	}

	return localRef;
    }

    /**
     * Reads a CMR field by reflection; getDeclaredField finds only fields declared on the bean's
     * runtime class itself, not inherited ones. A missing field prints the exception and returns
     * null, which callers treat as no partner.
     */
    private Object getCMRField(Object bean, String cmrFieldName) {

	if (Trace.ejb)
	    Trace.trace("CMP20EntityContainer.getCMRField: object = " + bean.getClass().getName() +
			", fieldName = " + cmrFieldName);

        Object collection = null;

        try {
	    Field cmrField = bean.getClass().getDeclaredField(cmrFieldName);
	    cmrField.setAccessible(true);
	    collection = cmrField.get(bean);
        } catch (NoSuchFieldException e) {
	    e.printStackTrace();
	} catch (IllegalAccessException e) { 
	    e.printStackTrace();
	}
	return collection;
    }

    /**
     * Null when nothing was cached for the field or for that key.
     */
    private EntityCollection getEntityCollection(String fieldName, Object key) {

	EntityCollection entityCollection = null;
	Map entityCollections = 
	    (Map)globalEntityCollections.get(fieldName);
	if (entityCollections != null)
	    entityCollection = 
	    (EntityCollection)entityCollections.get(key);
	return entityCollection;
    }

    /**
     * Reads an entity's key from its client proxy: the proxy's invocation handler must be a
     * ClientInvocationHandlerImpl, whose ID is the key. Proxy.getInvocationHandler throws
     * IllegalArgumentException for an object that is not a proxy, and a proxy with another handler
     * type fails the cast.
     */
    private Object getPrimaryKey(Object createdInstance) throws Exception {

	ClientInvocationHandlerImpl invocationHandler = (ClientInvocationHandlerImpl)
	    Proxy.getInvocationHandler(createdInstance);
	return invocationHandler.getID();
    }

    /**
     * After the base setup, fills cmp20EntityContainers with every peer that is a
     * CMP20EntityContainer, keyed by EJB name, then registers in objectMethodMap a container
     * method for each method EntityCollectionInterface declares. The name replaces "jrun" with
     * "collection", and the target must be public and take one EJBInvocation; for example a method
     * named jrunSize would map to collectionSize(EJBInvocation). A method with no match prints a
     * stack trace and stays unmapped.
     */
    public void init() throws Exception {

	super.init();

	Iterator iter = getEJBPeers().iterator();
	while (iter.hasNext()) {
	    Object ejbPeer = iter.next();
	    if (ejbPeer instanceof CMP20EntityContainer) {
		CMP20EntityContainer cmp20EntityContainer =
		    (CMP20EntityContainer)ejbPeer;
		cmp20EntityContainers.put(
		    cmp20EntityContainer.getEJBMetaData().getEJBName(), cmp20EntityContainer);
	    }
	}

	// map each EntityCollectionInterface method to the container method
	// whose name has the prefix (jrun) replaced by (collection)
	Class [] argTypes = new Class[] { EJBInvocation.class };
	Class serverInterface = 
	    EntityCollectionInterface.class;
	Method [] entityCollectionInterfaceMethods =
	    serverInterface.getDeclaredMethods();

	for (int i = 0; i < entityCollectionInterfaceMethods.length; i++) {
	    String methodName = entityCollectionInterfaceMethods[i].getName();
	    String containerMethodName = StringUtils.substitute(methodName, "jrun", "collection");
	    try {
		objectMethodMap.put(entityCollectionInterfaceMethods[i],
				    getClass().getMethod(containerMethodName, argTypes));
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
    }

    /**
     * After the base class sets up the bean, every CMR field is set to null, the state the
     * collection methods treat as no partners; no empty collection is installed, so the first add
     * creates one.
     */
    protected void initializeFields(EnterpriseBean bean, EntityMetaData metaData)
	    throws IllegalAccessException, InvocationTargetException {

	super.initializeFields(bean, metaData);

        Iterator iterator = metaData.getCmrFields().values().iterator();
        while (iterator.hasNext()) {
	    CMRFieldMetaData cmrField = (CMRFieldMetaData)iterator.next();
	    Field field = cmrField.getField();
	    field.setAccessible(true);
	    field.set(bean, (Collection)null);
	}
    }

    /**
     * Finds the instance of this bean whose field holds the given partner key, using the store
     * finder "jrun" plus the field name with the key as argument; only the first ID returned is
     * used. The instance comes from the pool, initialized if its bean is missing, or is newly
     * created, then is keyed, loaded and marked cached, though unlike loadRelatedInstance it is
     * not put in the instance cache. No match, or any failure, which is logged, returns null, read
     * by callers as no current owner.
     */
    private EntityInstance loadInstanceByForeignKey(String sourceMethodName, Object key) {

	if (Trace.ejb)
	    Trace.trace("CMP20EntityContainer.loadInstanceByForeignKey: fieldName = " +
			sourceMethodName + ", foreignKey = " + key);

	EntityInstance entityInstance = null;
	EntityPersistenceManager entityPersistenceManager =
	    getEntityPersistenceManager();

	try {
	Collection c = getPersistenceStore().findBy("jrun" + sourceMethodName, new Object[]{key}, null);

	if (c != null && c.size() > 0) {
	    entityInstance = (EntityInstance)instancePool.get();
	    if (entityInstance == null)
		entityInstance = (EntityInstance)
		    EntityInstanceFactory.createInstance(this, true, false, null);
	    else {
		if (entityInstance.getEnterpriseBean() == null)
		    EntityInstanceFactory.initInstance(this, entityInstance, true, false, null);
	    }

	    Object id = c.iterator().next();
	    entityInstance.setID(id);
	    ((EntityInstanceContext)entityInstance.getInstanceContext()).setPrimaryKey(id);
	    entityPersistenceManager.load(entityInstance);
	    entityInstance.updateImage();
	    entityInstance.setCached(true);
	}

	} catch (Exception e) {
	    getLogger().logError(e);
	}

	return entityInstance;
    }

    /**
     * Returns the partner instance for an EJB name and key, taken from that peer's instance cache
     * or activated and cached, then reloaded per the rule below. Create, finder and remove
     * exceptions pass through unchanged; a runtime or remote failure first calls the peer's
     * unsetContext on the instance and is then rethrown.
     */
    private EntityInstance loadRelatedInstance(String ejbName, Object key) throws Exception {

	if (Trace.ejb)
	    Trace.trace("CMP20EntityContainer.loadRelatedInstance: ejbName = " +
			ejbName + ", primaryKey = " + key);

	CMP20EntityContainer cmp20EntityContainer =
	    (CMP20EntityContainer)cmp20EntityContainers.get(ejbName);

	EntityInstance entityInstance = (EntityInstance)
	    cmp20EntityContainer.getInstanceCache().get(key);

	try {

	EntityPersistenceManager entityPersistenceManager =
	    cmp20EntityContainer.getEntityPersistenceManager();

	// A cache miss activates the entity through the peer's persistence manager and inserts it
	// under the key, so later loads of the same key find this object in the cache.
	if (entityInstance == null) {
	    entityInstance = 
		(EntityInstance)entityPersistenceManager.activate(key, true, null, null);
	    cmp20EntityContainer.getInstanceCache().insert(key, entityInstance);
	} else {
	    if (entityInstance.getEnterpriseBean() == null)
                EntityInstanceFactory.initInstance(cmp20EntityContainer, entityInstance, true,
                        false, null);
	}

	// reload unless the instance is cached under commit option 'A' or a call holds it
	EntityMetaData relatedMetaData = (EntityMetaData)cmp20EntityContainer.getEJBMetaData();
	String commitOption = relatedMetaData.getCommitOption();
	// Under commit option A a cached instance is reused without reloading; any other option, or an
	// uncached instance, forces a fresh load from the persistence manager. An instance that a call
	// holds was loaded for that call and may have changes not stored yet, so it is not reloaded.
	if (!entityInstance.isInUse() && (!entityInstance.isCached() || !"A".equals (commitOption))) {
	    // Example: a cached idle instance under option B is reloaded here, under option A it is
	    // not, and one held by a call is never reloaded; each load also refreshes the image and
	    // marks the instance cached.
	    entityPersistenceManager.load(entityInstance);
	    entityInstance.updateImage();
	    entityInstance.setCached(true);
	}

	} catch (CreateException ce) {
	    throw ce;
	} catch (FinderException fe) {
	    throw fe;
	} catch (RemoveException re) {
	    throw re;
	} catch (java.lang.RuntimeException rte) {
	    cmp20EntityContainer.unsetContext(entityInstance);
	    throw rte;
	} catch (RemoteException rte) {
	    cmp20EntityContainer.unsetContext(entityInstance);
	    throw rte;
	} 
	return entityInstance;
    }

    /**
     * Replaces a1's collection-valued field with the members of c. Every partner in the old
     * collection is first unlinked and stored, then each new member is linked to a1 and stored,
     * and last a1's field is set to a new list of the new keys. A proxy failing with
     * NoSuchObjectLocalException becomes IllegalArgumentException, by which time the old partners
     * are already unlinked and stored.
     */
    private void makeAssignments(EntityInstance a1, Collection c, EJBRelationshipRoleMetaData roleA,
				 EJBRelationshipRoleMetaData roleB) throws Exception {

	// If there is an existing list of a1's assignments to b2, unlink 
	// must be done before making new assignments.

	CMRFieldMetaData cmrA = roleA.getCMRFieldMetaData();
	RelationshipRoleSourceMetaData roleSourceA = roleA.getRelationshipRoleSourceMetaData();
	String ejbNameA = roleSourceA.getEJBName();

	CMRFieldMetaData cmrB = roleB.getCMRFieldMetaData();

	EnterpriseBean a1bean = a1.getEnterpriseBean();

	Collection oldCollection = (Collection)getCMRField(a1bean, 
			cmrA.getCMRFieldName());

	if (oldCollection != null) {

	    RelationshipRoleSourceMetaData roleSourceB = roleB.getRelationshipRoleSourceMetaData();
	    String ejbNameB = roleSourceB.getEJBName();

	    Iterator oldIter = oldCollection.iterator();
	    while(oldIter.hasNext()) { 

		Object b2key = oldIter.next();

		EntityInstance b2 = loadRelatedInstance(ejbNameB, b2key);
        	if (Trace.ejb)
                    Trace.trace("CMP20EntityContainer.makeAssignments: unlink " +
				b2key + " from " + ejbNameB);

		// Any multiplicity other than Many on a1's role means each old b held a1 as a single key,
		// so that field is cleared; with Many, a1's key is removed from b's list. Without a field
		// on b's side there is nothing to clear, yet b is still stored below.
		if (!roleA.getMultiplicity().equals("Many")) {

		    // remove a1 from b2 assignments
		    if (cmrB != null) {
			setCMRField(b2.getEnterpriseBean(), cmrB.getCMRFieldName(), null);
		    }

		} else {

		    // remove a1 from b2 list of assignments
		    if (cmrB != null) {
			Collection a1List =
			    (Collection)getCMRField(b2.getEnterpriseBean(), cmrB.getCMRFieldName());
			a1List.remove(a1.getID());
		    }
		}

		b2.setDirty(true);
		storeRelatedInstance(ejbNameB, b2);
	    }
	}

	ArrayList list = new ArrayList();

	Iterator iter = c.iterator();

	while(iter.hasNext()) {

	    Object cProxy = iter.next();
	    if (Trace.ejb)
	    	Trace.trace("CMP20EntityContainer.makeAssignments: cProxy = " +
			cProxy);

	    Object cKey = null;
	    try {
		cKey = getPrimaryKey(cProxy);
	    } catch (NoSuchObjectLocalException exc) {
		throw new IllegalArgumentException(exc.getMessage());
	    }

	    // The new list keeps c's iteration order.
	    list.add(cKey);

	    // create new xref between a1 and b2

            RelationshipRoleSourceMetaData roleSourceB = roleB.getRelationshipRoleSourceMetaData();
            String ejbNameB = roleSourceB.getEJBName();

	    EntityInstance b2 = loadRelatedInstance(ejbNameB, cKey);

	    // With roleA One, each new b2 may already belong to another A, which loses b2 before a1
	    // takes it.
	    if (roleA.getMultiplicity().equals("One")) {

		EntityInstance anotherA = null;
		if (cmrB != null) {
		    // find the current a of b2 using the cmr field
		    Object anotherAKey =
			getCMRField(b2.getEnterpriseBean(), cmrB.getCMRFieldName());
		    if (anotherAKey != null)
			anotherA = loadRelatedInstance(ejbNameA, anotherAKey);
		} else {
		    // find the current a of b2 without cmr field
		    anotherA = loadInstanceByForeignKey(cmrA.getCMRFieldName(), cKey);
		}

		if (anotherA != null) {

		    // unlink b2 from the other a's assignments
		    Collection anotherAShadow =
			(Collection)getCMRField(anotherA.getEnterpriseBean(), cmrA.getCMRFieldName());
		    if (anotherAShadow != null)
			anotherAShadow.remove(cKey);
		    anotherA.setDirty(true);


		    storeRelatedInstance(ejbNameA, anotherA);
		}

		if (cmrB != null) {

		    if (Trace.ejb)
			Trace.trace("CMP20EntityContainer.makeAssignments: link c to a1");

		    // set assignment in c
		    if (roleA.getMultiplicity().equals("Many")) {

			Collection cList =
			    (Collection)getCMRField(b2.getEnterpriseBean(), cmrB.getCMRFieldName());
			if (cList == null) {
			    cList = new ArrayList();
			    cList.add(a1.getID());
			    setCMRField(b2.getEnterpriseBean(), cmrB.getCMRFieldName(), 
					cList);
			} else
			    cList.add(a1.getID());
		    } else

			setCMRField(b2.getEnterpriseBean(), cmrB.getCMRFieldName(), a1.getID());
		}
	    } else {

		// Here b2 may keep other owners, so nothing is unlinked first: with Many, a1's key joins
		// b2's list, which is created when null; otherwise b2's field is set to a1's key.
		if (cmrB != null) {

		    if (Trace.ejb)
			Trace.trace("CMP20EntityContainer.makeAssignments: link c to a1");

		    // set assignment in c
		    if (roleA.getMultiplicity().equals("Many")) {

			Collection cList =
			    (Collection)getCMRField(b2.getEnterpriseBean(), cmrB.getCMRFieldName());
			if (cList == null) {
			    cList = new ArrayList();
			    cList.add(a1.getID());
			    setCMRField(b2.getEnterpriseBean(), cmrB.getCMRFieldName(), 
					cList);
			} else
			    cList.add(a1.getID());
		    } else

			setCMRField(b2.getEnterpriseBean(), cmrB.getCMRFieldName(), a1.getID());

		}
	    }

	    b2.setDirty(true);
	    storeRelatedInstance(ejbNameB, b2);
	}

	// link a1 to c
	if (Trace.ejb)
	    Trace.trace("CMP20EntityContainer.makeAssignments: link a1 to c");

	a1.setDirty(true);
	// The new list replaces the old collection object outright; a1 is only marked dirty, not
	// stored here.
	setCMRField(a1bean, cmrA.getCMRFieldName(), list);
    }

    /**
     * Single-valued assignment: links b2 to a1, unlinks b2's previous owner where that applies,
     * unlinks a1's previous b1, then sets a1's field to b2key; a null b2key only clears a1's link,
     * and the b2 that a1 holds already leaves all as it is.
     */
    private void makeAssignments(EntityInstance a1, Object b2key, EJBRelationshipRoleMetaData roleA,
				 EJBRelationshipRoleMetaData roleB) throws Exception {

	// If there is an existing assignment of a1 to b1,
	// unlink must be done before making new assignments.

	if (Trace.ejb)
	    Trace.trace("CMP20EntityContainer.makeAssignments: a1 = " +
			getEJBMetaData().getEJBName() + "(" + a1.getID() + ")" + 
			", b2PrimaryKey = " + b2key);

	CMRFieldMetaData cmrA = roleA.getCMRFieldMetaData();
	RelationshipRoleSourceMetaData roleSourceA = roleA.getRelationshipRoleSourceMetaData();
	String ejbNameA = roleSourceA.getEJBName();

	if (Trace.ejb)
	    Trace.trace("CMP20EntityContainer.makeAssignments: ejbName = " + ejbNameA);

	EnterpriseBean a1bean = a1.getEnterpriseBean();

	CMRFieldMetaData cmrB = roleB.getCMRFieldMetaData();
	RelationshipRoleSourceMetaData roleSourceB = roleB.getRelationshipRoleSourceMetaData();
	String ejbNameB = roleSourceB.getEJBName();

	if (Trace.ejb)
	    Trace.trace("CMP20EntityContainer.makeAssignments: partnerEJBName = " + ejbNameB);

	Object a1key = a1.getID();

	// a1 already holds b2: nothing changes
	if (b2key != null && b2key.equals(getCMRField(a1bean, cmrA.getCMRFieldName())))
	    return;

	// link the new b2 to a1
        if (b2key != null) {

	    EntityInstance b2 = loadRelatedInstance(ejbNameB, b2key);
	    // Many on a1's role means b2 can have several A's: a1's key joins b2's list and no
	    // previous owner is unlinked. Otherwise b2's current owner a2, found by b2's field or by
	    // the foreign-key finder, gives b2 up first, and b2's field is then set to a1's key.
	    if (roleA.getMultiplicity().equals("Many")) {

		if (cmrB != null) {

		    if (Trace.ejb)
			Trace.trace("CMP20EntityContainer.makeAssignments: link B2 to A1");

		    // set assignment in b2 to a1
		    Collection b2List =
			(Collection)getCMRField(b2.getEnterpriseBean(), cmrB.getCMRFieldName());
		    if (b2List == null) {
			b2List = new ArrayList();
			b2List.add(a1key);
			setCMRField(b2.getEnterpriseBean(), cmrB.getCMRFieldName(), 
				    b2List);
		    } else
			b2List.add(a1key);

		}
	    } else {

		EntityInstance a2 = null;

		if (Trace.ejb)
		    Trace.trace("CMP20EntityContainer.makeAssignments: unlink A2 from B2");

		if (cmrB != null) {
		    // find the current a2 of b2 using the cmr field
		    Object a2key = getCMRField(b2.getEnterpriseBean(), cmrB.getCMRFieldName());
		    if (a2key != null)
			a2 = loadRelatedInstance(ejbNameA, a2key);
		} else
		    // find the current a2 of b2 without cmr field
		    a2 = loadInstanceByForeignKey(cmrA.getCMRFieldName(), b2key);

		if (a2 != null) {

		    if (Trace.ejb)
			Trace.trace("CMP20EntityContainer.makeAssignments: unlink A2 from B2");

		    // Many on b2's role means a2's field is a collection of B keys, so only b2's key is
		    // removed; otherwise a2's single-valued field is cleared.
		    if (roleB.getMultiplicity().equals("Many")) {
			// 1 a2 to * b2's
			Collection a2shadow = (Collection)getCMRField(a2.getEnterpriseBean(), 
				   cmrA.getCMRFieldName());
			if (a2shadow != null)
			    a2shadow.remove(b2key);
		    } else {
			// 1 a2 to 1 b2
			setCMRField(a2.getEnterpriseBean(), cmrA.getCMRFieldName(), null);
		    }

		    a2.setDirty(true);
		    storeRelatedInstance(ejbNameA, a2);
		}
		if (cmrB != null) {

		    // set assignment in b2 to a1
		    if (Trace.ejb)
			Trace.trace("CMP20EntityContainer.makeAssignments: link B2 to A1");

		    setCMRField(b2.getEnterpriseBean(), cmrB.getCMRFieldName(), a1key);
		}
	    }
	    b2.setDirty(true);
	    storeRelatedInstance(ejbNameB, b2);
	}

	// deassign a1 from b1 if the role exists and there is a b1 assigned to a1
	Object b1key = getCMRField(a1bean, cmrA.getCMRFieldName());
	// This runs after b2 is linked but before a1's field is overwritten, so b1 is still the old
	// value. Example: a1 held key 7 and b2key is 9: partner 9 gets a1, then partner 7 drops a1,
	// then a1's field becomes 9. Without a field on B's side, b1 holds nothing to clear and is not
	// loaded.
	if (cmrB != null && b1key != null) {

	    if (Trace.ejb)
		Trace.trace("CMP20EntityContainer.makeAssignments: unlink B1 from A1");

	    EntityInstance b1 = loadRelatedInstance(ejbNameB, b1key);
	    if (roleA.getMultiplicity().equals("Many")) {

		Collection a1List = (Collection)getCMRField(b1.getEnterpriseBean(),
				cmrB.getCMRFieldName());
		a1List.remove(a1key);
	    } else 
		setCMRField(b1.getEnterpriseBean(), cmrB.getCMRFieldName(), null);

	    b1.setDirty(true);
	    storeRelatedInstance(ejbNameB, b1);
	}

	if (Trace.ejb)
	    Trace.trace("CMP20EntityContainer.makeAssignments: link A1 to B2");

	a1.setDirty(true);
	setCMRField(a1bean, cmrA.getCMRFieldName(), b2key);

    }

    /**
     * Removes each partner whose key is in collection through the partner's own container, so each
     * removal runs that container's relationship cleanup and cascade as well. Partners are loaded
     * one at a time, and the first failure propagates and stops the loop.
     */
    private void remove(String ejbName, Collection collection) throws Exception {

	CMP20EntityContainer cmp20EntityContainer =
	    (CMP20EntityContainer)cmp20EntityContainers.get(ejbName);

        Iterator iterator = collection.iterator();
	while (iterator.hasNext()) {
	    Object key = iterator.next();
	    EntityInstance entityInstance = loadRelatedInstance(ejbName, key);
	    if (entityInstance != null)
		cmp20EntityContainer.remove(entityInstance, null, null);
	}
    }

    /**
     * Removal runs in three steps: partners referring to this instance are unlinked and stored,
     * the base container removes the instance, then partners marked cascade-delete are removed.
     * The bean is captured before super.remove and handed to cascadeDelete, which reads partner
     * keys from its CMR fields; removeFromRelationships changes only the partners, not these
     * fields.
     */
    protected void remove(Instance instance, Method method, Object [] args) throws RemoteException, RemoveException {

	if (Trace.ejb)
	    Trace.trace("CMP20EntityContainer.remove");

	EnterpriseBean enterpriseBean = instance.getEnterpriseBean();

	removeFromRelationships(instance);

	super.remove(instance, method, args);

	cascadeDelete(enterpriseBean);
    }

    /**
     * Clears this instance's key out of every partner that refers to it, for each relationship in
     * which this bean is the sink or, failing that, the source. Partner keys come from this bean's
     * own field when both sides have CMR fields, or else from the partner's store finder "jrun"
     * plus the partner's field name. A partner that cannot be loaded is skipped, in the sink case
     * only on NoSuchEntityException; any failure that escapes is printed, ends the cleanup and is
     * not rethrown.
     */
    private void removeFromRelationships(Instance instance)
            throws RemoteException, RemoveException {

	if (Trace.ejb)
	    Trace.trace("CMP20EntityContainer.removeRelationship: ejbName = " +
			    getEJBMetaData().getEJBName());

	try {

            Object relatedInstanceKey = ((EntityInstance)instance).getID();
            EnterpriseBean enterpriseBean = 
		((EntityInstance)instance).getEnterpriseBean();

	    EntityMetaData thisEntityMetaData =
		(EntityMetaData)getEJBMetaData();

	    Iterator iterator = thisEntityMetaData.getRelationships().iterator();
	    while (iterator.hasNext()) {

		EJBRelationMetaData relationshipMetaData = 
		    (EJBRelationMetaData)iterator.next();

		EJBRelationshipRoleMetaData sinkEJBRelationshipRoleMetaData =
		    relationshipMetaData.getSinkEJBRelationshipRoleMetaData();
		RelationshipRoleSourceMetaData sinkRelationshipRoleSourceMetaData =
		    sinkEJBRelationshipRoleMetaData.getRelationshipRoleSourceMetaData();
		String sinkEJBName = sinkRelationshipRoleSourceMetaData.getEJBName();

		CMRFieldMetaData sinkCMRFieldMetaData = 
		    sinkEJBRelationshipRoleMetaData.getCMRFieldMetaData();

		EJBRelationshipRoleMetaData sourceEJBRelationshipRoleMetaData =
		    relationshipMetaData.getSourceEJBRelationshipRoleMetaData();
		RelationshipRoleSourceMetaData sourceRelationshipRoleSourceMetaData =
		    sourceEJBRelationshipRoleMetaData.getRelationshipRoleSourceMetaData();
		String sourceEJBName = sourceRelationshipRoleSourceMetaData.getEJBName();

		CMRFieldMetaData sourceCMRFieldMetaData = 
		    sourceEJBRelationshipRoleMetaData.getCMRFieldMetaData();

		// unlink the related instances that refer to this one
		if (sinkEJBName.equals(thisEntityMetaData.getEJBName())) {

		    if (Trace.ejb)
			Trace.trace("CMP20EntityContainer.removeRelationship: source EJB name = " +
				sourceEJBName);

		    // the source instances hold nothing to clear without a CMR field of theirs
		    List keys = new ArrayList();
		    if (sinkCMRFieldMetaData != null && sourceCMRFieldMetaData != null) {

			sinkCMRFieldMetaData.getCMRFieldType();

			Object key =
			    getCMRField(enterpriseBean, 
				sinkCMRFieldMetaData.getCMRFieldName());
			if (key != null) {
			    // A collection-valued field contributes all its keys and a single-valued one its
			    // one key; an empty collection adds none.
			    if (key instanceof Collection) {
				if (!(((Collection)key).isEmpty()))
				    keys.addAll((Collection)key);
			    } else {
				keys.add(key);
			    }
			}

		    } else if (sourceCMRFieldMetaData != null) {

			CMP20EntityContainer cmp20EntityContainer =
			    (CMP20EntityContainer)cmp20EntityContainers.get(sourceEJBName);

			PersistenceStore persistence = cmp20EntityContainer.getPersistenceStore();
                	// Only the source side has a field, so the sources referring to this instance
                	// are found by querying the source's store with this instance's key.
                	Collection src_entities = persistence.findBy("jrun" + 
			    sourceCMRFieldMetaData.getCMRFieldName(), new Object [] {relatedInstanceKey}, null);
			keys.addAll(src_entities);
		    }
		
                    	Iterator iter = keys.iterator();
                    	while(iter.hasNext()) {
			    Object key = iter.next();
			    if (key != null) {

   				EntityInstance entityInstance = null;
				try {				   
       				    entityInstance = loadRelatedInstance(sourceEJBName, key);
 				} catch (NoSuchEntityException nsee) { }

				if (entityInstance != null) {

			    	    // Many on the sink role means each source holds a collection of sink keys,
			    	    // from which this key is removed; otherwise the source's single-valued
			    	    // field is cleared. Each changed source is stored at once.
			    	    if (sinkEJBRelationshipRoleMetaData.getMultiplicity().equals("Many")) {
				    	Collection listOfSinkKeys =
				    	    (Collection)getCMRField(entityInstance.getEnterpriseBean(), 
				    		    sourceCMRFieldMetaData.getCMRFieldName());
				    	listOfSinkKeys.remove(relatedInstanceKey);	
			    	    } else {
				    	setCMRField(entityInstance.getEnterpriseBean(), 
                                    	    sourceCMRFieldMetaData.getCMRFieldName(), null);
			    	    }

			    	    entityInstance.setDirty(true);
			    	    storeRelatedInstance(sourceEJBName, entityInstance);
			        }
			    }
			}
		} else if (sourceEJBName.equals(thisEntityMetaData.getEJBName())) {

		    if (Trace.ejb)
                        Trace.trace("CMP20EntityContainer.cascadeDelete: source EJB name = " + 
				sourceEJBName);

		    // the sink instances hold nothing to clear without a CMR field of theirs
		    List keys = new ArrayList();
		    if (sinkCMRFieldMetaData != null && sourceCMRFieldMetaData != null) {

			sinkCMRFieldMetaData.getCMRFieldType();

			Object key =
			    getCMRField(enterpriseBean, 
				sourceCMRFieldMetaData.getCMRFieldName());
			if (key != null) {
			    if (key instanceof Collection) {
				if (!(((Collection)key).isEmpty()))
				    keys.addAll((Collection)key);
			    } else {
				    keys.add(key);
			    }
			}
		    } else if (sinkCMRFieldMetaData != null) {

			CMP20EntityContainer cmp20EntityContainer =
			    (CMP20EntityContainer)cmp20EntityContainers.get(sinkEJBName);

			// With no CMR field on this side, the referring sink instances are found by the
			// finder "jrun" plus the sink's field name, using this key.
			keys.addAll(cmp20EntityContainer.getPersistenceStore().findBy("jrun" + 
			    sinkCMRFieldMetaData.getCMRFieldName(), new Object [] {relatedInstanceKey}, null));
		    }
		
                    	Iterator iter = keys.iterator();
                    	while(iter.hasNext()) {
			    Object key = iter.next();
			    if (key == null)
				continue;

   			    EntityInstance entityInstance = null;
			    // Any failure to load this partner, not only a missing entity, just skips it.
			    try {
				
       			    	entityInstance = loadRelatedInstance(sinkEJBName, key);
			    	
			    } catch (Exception e) {}

			    if (entityInstance != null) {
			    	// Mirror of the sink case: Many on the source role means each sink holds a
			    	// list of source keys, from which this key is removed.
			    	if (sourceEJBRelationshipRoleMetaData.getMultiplicity().equals("Many")) {
				    Collection listOfSourceKeys =
				    	(Collection)getCMRField(entityInstance.getEnterpriseBean(), 
				    	    sinkCMRFieldMetaData.getCMRFieldName());
				    listOfSourceKeys.remove(relatedInstanceKey);	
			    	} else {
				    setCMRField(entityInstance.getEnterpriseBean(), 
                                	sinkCMRFieldMetaData.getCMRFieldName(), null);
			    	}

			    	entityInstance.setDirty(true);
			    	storeRelatedInstance(sinkEJBName, entityInstance);
			    }
	    	    	}
		}
	    }

	} catch (Exception e) {
            e.printStackTrace();
	}
    }

    /**
     * Removes b2 from a1's field and, when b2's side has a CMR field, removes a1 from b2; a null
     * b2key only marks a1 dirty, and a b2 not in a1's collection is left as it is.
     */
    private void removeAssignments(EntityInstance a1, Object b2key, EJBRelationshipRoleMetaData roleA,
				   EJBRelationshipRoleMetaData roleB) throws Exception {

	if (Trace.ejb)
	    Trace.trace("CMP20EntityContainer.removeAssignments: a1 = " +
			getEJBMetaData().getEJBName() + "(" + a1.getID() + ")" + 
			", b2PrimaryKey = " + b2key);

	CMRFieldMetaData cmrA = roleA.getCMRFieldMetaData();
	RelationshipRoleSourceMetaData roleSourceA = roleA.getRelationshipRoleSourceMetaData();
	String ejbNameA = roleSourceA.getEJBName();

	if (Trace.ejb)
	    Trace.trace("CMP20EntityContainer.removeAssignments: ejbName = " + ejbNameA);

	EnterpriseBean a1bean = a1.getEnterpriseBean();

	CMRFieldMetaData cmrB = roleB.getCMRFieldMetaData();
	RelationshipRoleSourceMetaData roleSourceB = roleB.getRelationshipRoleSourceMetaData();
	String ejbNameB = roleSourceB.getEJBName();

	if (Trace.ejb)
	    Trace.trace("CMP20EntityContainer.removeAssignments: partnerEJBName = " + ejbNameB);

	Object a1key = a1.getID();

        if (b2key != null) {

	    if (Trace.ejb) {
                Trace.trace("CMP20EntityContainer.removeAssignments: multiplicity = " +
                        roleA.getMultiplicity() +
                        ", partner multiplicity = " + roleB.getMultiplicity());
		Trace.trace("CMP20EntityContainer.removeAssignments: unlink A1 from B2");
	    }

	    // we unlink either way
	    if (roleB.getMultiplicity().equals("Many")) {
		Collection oldCollection =
		    (Collection)getCMRField(a1bean, cmrA.getCMRFieldName());
		// a b2 that is not a member is left to its own links
		if (oldCollection == null || !oldCollection.remove(b2key))
		    return;
	    } else
		setCMRField(a1bean, cmrA.getCMRFieldName(), null);

	    // Reached when a1's collection lost b2, or for a single-valued field, which is cleared
	    // without checking that it held b2key. With Many on a1's role b2 holds a list and only
	    // a1's key leaves it; otherwise b2's field is cleared. b2 is stored at once, while a1 is
	    // only marked dirty.
	    if (cmrB != null) {

		EntityInstance b2 = loadRelatedInstance(ejbNameB, b2key);

		if (Trace.ejb)
		    Trace.trace("CMP20EntityContainer.removeAssignments: unlink B2 from A1");

		// remove the a1 key from the b2's assignments
		if (roleA.getMultiplicity().equals("Many")) {
		    Collection oldBCollection =
			(Collection)getCMRField(b2.getEnterpriseBean(), cmrB.getCMRFieldName());
		    oldBCollection.remove(a1key);
		} else
		    setCMRField(b2.getEnterpriseBean(), cmrB.getCMRFieldName(), null);

		b2.setDirty(true);
		storeRelatedInstance(ejbNameB, b2);
	    }
	}


	a1.setDirty(true);

    }

    /**
     * Runs an ejbSelect returning a collection: the parsed EJB-QL query for the method name gives
     * the returned bean's EJB name and whether results map to remote objects. With no bean name
     * the persistence manager's results are returned as they are, as values; otherwise each key
     * becomes a proxy on that bean's container, local unless the query maps to remote types,
     * gathered in a HashSet. Any failure is logged and rethrown as FinderException with its
     * message.
     */
    public Collection selectCollection(Method ejbSelectMethod, Object [] args,
				  EntityInstance entityInstance)
		    throws FinderException {

	EntityMetaData entityMetaData = (EntityMetaData)getEJBMetaData();
	EjbQLQuery ejbql = (EjbQLQuery)entityMetaData.getParsedEJBQLQueries().get(ejbSelectMethod.getName());
	String targetEJBName = ejbql.getReturnedSelectEjbName();
	boolean isRemoteTypeMapping = ejbql.getQueryMetaData().hasRemoteResultTypeMapping();
	if (Trace.ejb)
	    Trace.trace("CMP20EntityContainer.selectCollection " +
			ejbSelectMethod.getName() + " returns: " + targetEJBName + " is remote: " + isRemoteTypeMapping);

	Collection result = new HashSet();
	try {
	    Collection keys = getEntityPersistenceManager().findEntityCollection(entityInstance, ejbSelectMethod, args);
	    CMP20EntityContainer cmp20EntityContainer =
		(CMP20EntityContainer)cmp20EntityContainers.get(targetEJBName);
	    if (targetEJBName == null)
		return keys; // This select returns values.
	    Object securityID = entityInstance.getEJBInvocation().getSecurityID();
	    // A null key collection leaves the result an empty set.
	    if (keys != null) {
		Iterator iter = keys.iterator();
		while (iter.hasNext()) {
		    Object key = iter.next();
		    Object targetLocalProxy = EJBProxyFactory.createInstanceProxy(
			cmp20EntityContainer, 
			key, securityID,
			!isRemoteTypeMapping);
		    result.add(targetLocalProxy);
		}
            }

	} catch (Exception e) {
	    getLogger().logError(e);
	    throw new FinderException(e.getMessage());
	}

	return result;
    }

    /**
     * Runs a single-object ejbSelect. For a value query the store finder named after the method
     * must return exactly one result: none throws ObjectNotFoundException, more than one
     * FinderException. For an entity query an instance taken from the pool, or created, is loaded
     * by findEntity and its ID becomes a proxy, local unless remote types are mapped.
     * ObjectNotFoundException and FinderException pass through; other failures are logged and
     * wrapped in FinderException.
     */
    public Object selectObject(Method ejbSelectMethod, Object [] args,
				  EntityInstance entityInstance)
		    throws FinderException {

	EntityMetaData entityMetaData = (EntityMetaData)getEJBMetaData();
	EjbQLQuery ejbql = (EjbQLQuery)entityMetaData.getParsedEJBQLQueries().get(ejbSelectMethod.getName());
	String targetEJBName = ejbql.getReturnedSelectEjbName();
	boolean isRemoteTypeMapping = ejbql.getQueryMetaData().hasRemoteResultTypeMapping();
	if (Trace.ejb)
	    Trace.trace("CMP20EntityContainer.selectObject " +
			ejbSelectMethod.getName() + " returns: " + targetEJBName + " is remote: " + isRemoteTypeMapping);

	Object result = null;
	try {

	    CMP20EntityContainer cmp20EntityContainer =
		(CMP20EntityContainer)cmp20EntityContainers.get(targetEJBName);

	    if (targetEJBName == null) {
		// return value, not row
		Collection keys = getPersistenceStore().findBy(ejbSelectMethod.getName(), args);
		if (keys.size() < 1) {
		    throw new ObjectNotFoundException();
		} else if (keys.size() > 1) {
                    throw new FinderException();
		} else {
		    return keys.iterator().next();
		}
	    }

	    Instance instance = instancePool.get();
	    if (instance == null)
	        // Empty pool, create instance.
	        instance =
		    EntityInstanceFactory.createInstance(cmp20EntityContainer, true, false, null);
	    else if (instance.getEnterpriseBean() == null)
		// Instance initialized, but needs context associated with it.
	        EntityInstanceFactory.initInstance(cmp20EntityContainer, instance, true, false, null); 

	    instance.setPrincipal(entityInstance.getPrincipal());
	    // load the entity with the select method
            getEntityPersistenceManager().findEntity(instance, ejbSelectMethod, args);

	    Object securityID = entityInstance.getEJBInvocation().getSecurityID();

	    Object key = instance.getID();
	    result =
	        EJBProxyFactory.createInstanceProxy(cmp20EntityContainer, 
		    key, securityID,
		    !isRemoteTypeMapping);

	} catch (ObjectNotFoundException ofe) {
	    throw ofe;
	} catch (FinderException ofe) {
	    throw ofe;
	} catch (Exception e) {
	    getLogger().logError(e);
	    throw new FinderException(e.getMessage());
	}

	return result;
    }

    /**
     * Like selectCollection, but always builds a fresh HashSet: values are copied into it, so
     * equal values appear once, and entity keys become proxies on the target container. Any
     * failure is logged and rethrown as FinderException.
     */
    public Set selectSet(Method ejbSelectMethod, Object [] args,
				  EntityInstance entityInstance)
		    throws FinderException {

	EntityMetaData entityMetaData = (EntityMetaData)getEJBMetaData();
	EjbQLQuery ejbql = (EjbQLQuery)entityMetaData.getParsedEJBQLQueries().get(ejbSelectMethod.getName());
	String targetEJBName = ejbql.getReturnedSelectEjbName();
	boolean isRemoteTypeMapping = ejbql.getQueryMetaData().hasRemoteResultTypeMapping();
	if (Trace.ejb)
	    Trace.trace("CMP20EntityContainer.selectSet " +
			ejbSelectMethod.getName() + " returns: " + targetEJBName + " is remote: " + isRemoteTypeMapping);

	Set result = null;
	try {

	    Collection keys = getEntityPersistenceManager().findEntityCollection(entityInstance, ejbSelectMethod, args);

	    if (targetEJBName == null) {
		result = new HashSet(keys); // This select returns values.
	    } else { 
		result = new HashSet();
		CMP20EntityContainer cmp20EntityContainer =
	            (CMP20EntityContainer)cmp20EntityContainers.get(targetEJBName);

	        Object securityID = entityInstance.getEJBInvocation().getSecurityID();
                if (keys != null) {
                    Iterator iter = keys.iterator();
                    while (iter.hasNext()) {
                        Object key = iter.next();
                        Object targetLocalProxy = EJBProxyFactory.createInstanceProxy(
	    	                cmp20EntityContainer, 
	    	                key, securityID,
	    	                !isRemoteTypeMapping);
	    	        result.add(targetLocalProxy);
	    	    }
                }
	    }

	} catch (Exception e) {
	    getLogger().logError(e);
	    throw new FinderException(e.getMessage());
	}

	return result;
    }

    /**
     * Setter for a collection-valued CMR field. A null argument, or one that is not an
     * EntityCollection, is rejected with IllegalArgumentException before anything changes; an
     * IllegalArgumentException raised during assignment also passes through unchanged, while other
     * failures become RuntimeException. The role whose field name matches picks the direction
     * passed to makeAssignments, as in collectionAdd.
     */
    public void setCMR(String fieldName, EntityInstance entityInstance, Collection c)  {

	if (c == null) {
	    String errorMessage = RB.getString(this,
                "CMP20EntityContainer.NullCollection", fieldName);
            throw new IllegalArgumentException(errorMessage);
	}

	// Only entity collections are accepted for the c param
	if (!(c instanceof EntityCollection)) {
	    String errorMessage = RB.getString(this, 
		"CMP20EntityContainer.WrongTypeCollection", fieldName);
	    throw new IllegalArgumentException(errorMessage);
	}

	try {
	
	EntityMetaData entityMetaData = 
	    (EntityMetaData)getEJBMetaData();

	if (Trace.ejb)
	    Trace.trace("CMP20EntityContainer.setCMR: " + entityMetaData.getEJBName() + "(" + 
			entityInstance.getID() + ").set" +
			StringUtils.upperCaseFirstInitial(fieldName) + "(collection)");

	Iterator iter = entityMetaData.getRelationships().iterator();
	while (iter.hasNext()) {

	    EJBRelationMetaData relationshipMetaData =  
		(EJBRelationMetaData)iter.next();

	    EJBRelationshipRoleMetaData relationshipRoleMetaData1 =
		relationshipMetaData.getSourceEJBRelationshipRoleMetaData();
	    CMRFieldMetaData uni_cmrFieldMetaData =
		relationshipRoleMetaData1.getCMRFieldMetaData();

	    EJBRelationshipRoleMetaData relationshipRoleMetaData2 =
		relationshipMetaData.getSinkEJBRelationshipRoleMetaData();
	    CMRFieldMetaData uni_cmrFieldMetaData2 =
		relationshipRoleMetaData2.getCMRFieldMetaData();

	    if (uni_cmrFieldMetaData != null &&
		uni_cmrFieldMetaData.getCMRFieldName().equals(fieldName)) {

		makeAssignments(entityInstance, c, 
				relationshipRoleMetaData1, relationshipRoleMetaData2);

	    } else if (uni_cmrFieldMetaData2 != null &&
		uni_cmrFieldMetaData2.getCMRFieldName().equals(fieldName)) {

		makeAssignments(entityInstance, c, 
				relationshipRoleMetaData2, relationshipRoleMetaData1);

	    }
	}
	
	} catch (IllegalArgumentException ie) {
	    // rethrow
	    throw ie;
        } catch (Exception e) {
	    e.printStackTrace();
	    throw new RuntimeException(e.getMessage());
	}
    }

    /**
     * Setter for a single-valued CMR field: the argument proxy's key, or null for a null argument,
     * goes to makeAssignments for the matching role, and null clears the link.
     * NoSuchEntityException becomes IllegalArgumentException, other failures RuntimeException.
     */
    public void setCMR(String fieldName, EntityInstance entityInstance, Object childProxy)  {

	try {
	
	EntityMetaData entityMetaData = 
	    (EntityMetaData)getEJBMetaData();

	if (Trace.ejb)
	    Trace.trace("CMP20EntityContainer.setCMR: " + entityMetaData.getEJBName() + "(" + 
			entityInstance.getID() + ").set" +
			StringUtils.upperCaseFirstInitial(fieldName) + "(" + childProxy + ")");

	Object childKey = null;
	if (childProxy != null)
	    childKey = getPrimaryKey(childProxy);

	Iterator iter = entityMetaData.getRelationships().iterator();
	while (iter.hasNext()) {

	    EJBRelationMetaData relationshipMetaData =  
		(EJBRelationMetaData)iter.next();

	    EJBRelationshipRoleMetaData relationshipRoleMetaData1 =
		relationshipMetaData.getSourceEJBRelationshipRoleMetaData();
	    CMRFieldMetaData uni_cmrFieldMetaData =
		relationshipRoleMetaData1.getCMRFieldMetaData();
	    if (uni_cmrFieldMetaData != null && Trace.ejb)
		Trace.trace("CMP20EntityContainer.setCMR: source cmr field name = " + 
			uni_cmrFieldMetaData.getCMRFieldName());

	    EJBRelationshipRoleMetaData relationshipRoleMetaData2 =
		relationshipMetaData.getSinkEJBRelationshipRoleMetaData();
	    CMRFieldMetaData uni_cmrFieldMetaData2 =
		relationshipRoleMetaData2.getCMRFieldMetaData();
	    if (uni_cmrFieldMetaData2 != null && Trace.ejb)
		Trace.trace("CMP20EntityContainer.setCMR: sink cmr field name = " + 
			uni_cmrFieldMetaData2.getCMRFieldName());

	    if (uni_cmrFieldMetaData != null &&
		uni_cmrFieldMetaData.getCMRFieldName().equals(fieldName)) {

		makeAssignments(entityInstance, childKey, 
				relationshipRoleMetaData1, relationshipRoleMetaData2);

	    } else if (uni_cmrFieldMetaData2 != null &&
		uni_cmrFieldMetaData2.getCMRFieldName().equals(fieldName)) {

		makeAssignments(entityInstance, childKey, 
				relationshipRoleMetaData2, relationshipRoleMetaData1);

	    }
	}

	} catch (NoSuchEntityException nse) {
	    throw new IllegalArgumentException(nse.getMessage());
        } catch (Exception e) {
	    e.printStackTrace();
	    throw new RuntimeException(e.getMessage());
	}
    }

    /**
     * Writes a CMR field by reflection, found through ClassUtil.getField on the bean's runtime
     * class; the value is a key, a collection of keys, or null. An IllegalAccessException is
     * printed and leaves the field unchanged.
     */
    private void setCMRField(Object bean, String cmrFieldName, Object collection) {

	if (Trace.ejb)
	    Trace.trace("CMP20EntityContainer.setCMRField: object = " + bean +
			", fieldName = " + cmrFieldName + ", value = " + collection);

        try {

	    Field cmrField = ClassUtil.getField(bean.getClass(), cmrFieldName);
	    cmrField.setAccessible(true);
	    cmrField.set(bean, collection);

        } catch (IllegalAccessException e) { 
	    e.printStackTrace();
	}
    }

    /**
     * Stores a partner through its own container's persistence manager when its metadata says
     * always dirty, it is marked dirty, or its image has changed; otherwise the call does nothing.
     * After a store the image is refreshed and the dirty mark cleared, so a second call with no
     * change writes nothing unless always dirty is set.
     */
    private void storeRelatedInstance(String ejbName, EntityInstance entityInstance) {

	CMP20EntityContainer cmp20EntityContainer =
	    (CMP20EntityContainer)cmp20EntityContainers.get(ejbName);

	EntityMetaData entityMetaData = 
	    (EntityMetaData)cmp20EntityContainer.getEJBMetaData();

	boolean alwaysDirty = entityMetaData.isAlwaysDirty();

        if (alwaysDirty || entityInstance.isDirty() || entityInstance.hasImageChanged()) {
	    
	    EntityPersistenceManager entityPersistenceManager =
		cmp20EntityContainer.getEntityPersistenceManager();

	    entityPersistenceManager.store(entityInstance);
	    entityInstance.updateImage();
	    entityInstance.setDirty(false);

	    String commitOption = entityMetaData.getCommitOption();

	    // release if commit option is 'C', unless a call holds the instance (its store releases
	    // it); one cached under its key stays there, as after a call, others return to the pool
	    if ("C".equals (commitOption) && !entityInstance.isInUse()) {
		cmp20EntityContainer.unsetContext(entityInstance);
		entityInstance.setInUse(false);
		if (cmp20EntityContainer.getInstanceCache().get(entityInstance.getID()) != entityInstance)
		    cmp20EntityContainer.getInstancePool().pool(entityInstance);
	    }
	}
    }
}
