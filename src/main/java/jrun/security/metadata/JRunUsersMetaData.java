/*
 * Holds XML-backed user and role entries plus an encryption flag. Name lookups scan the lists in
 * order and return the first match. The map views key each entry by its name, so with duplicate
 * names the map holds the later entry while getUser and getRole return the earlier one. Both lists
 * must be set through their setters before any lookup, iterator, map or removal call, or a
 * NullPointerException follows.
 */
package jrun.security.metadata;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import solberel.xml.XMLMetaData;

public class JRunUsersMetaData extends XMLMetaData {

	private boolean encryption = false;
    private List userMetaData;
    private List roleMetaData;
    
    /**
     * The parameter hides the field of the same name, so both calls act on the passed entry.
     * Neither add method puts the entry into a list here.
     */
    public void addRole(RoleMetaData roleMetaData){
        roleMetaData.setParent(this);
        roleMetaData.sync();
    }

    public void addUser(UserMetaData userMetaData){
        userMetaData.setParent(this);
        userMetaData.sync();
    }

    /**
     * An unknown name is a no-op. Otherwise the entry is taken out of the list first, and then its
     * own remove is called.
     */
    public void removeUser(String username){
        UserMetaData um = getUser(username);
        if (um == null)
            return;
        userMetaData.remove(um);
        um.remove();
    }


    public void removeRole(String rolename){
        RoleMetaData rm = getRole(rolename);
        if (rm == null)
            return;
        roleMetaData.remove(rm);
        rm.remove();
    }

	public boolean isEncryption() {
		return encryption;
	}

	public void setEncryption(boolean encryption) {
		this.encryption = encryption;
		// sync runs after the field is updated, so it sees the new flag.
		sync();
	}

    /**
     * Get the UserMetaData value.
     * @return Iterator over the UserMetaData 
     */
    public Iterator getUserMetaData() {
        return userMetaData.iterator();
    }

	public Map getUserMetaDataMap(){
        // The initial capacity is twice the entry count.
        Map map = new HashMap(userMetaData.size() * 2);
        Iterator iterator = userMetaData.iterator();
        while(iterator.hasNext()){
			UserMetaData data = (UserMetaData) iterator.next();
            map.put(data.getUserName(), data);
        }
        return map;
    }

    public UserMetaData getUser(String username){
        UserMetaData um = null;
        Iterator iter = userMetaData.iterator();
        while(iter.hasNext()){
            UserMetaData candidate = (UserMetaData) iter.next();
            // The argument's equals is called, so a null username throws a NullPointerException,
            // and entries whose name is null never match.
            if(username.equals(candidate.getUserName())) {
                um = candidate;
                break;
            }
        }
        return um;
    }
                    
    
    /**
     * Set the UserMetaData value.
     * @param newUserMetaData The new UserMetaData value.
     */
    public void setUserMetaData(List newUserMetaData) {
        this.userMetaData = newUserMetaData;
    }

    /**
     * Get the RoleMetaData value.
     * @return Iterator over the RoleMetaData
     */
    public Iterator getRoleMetaData() {
        return roleMetaData.iterator();
    }


    /**
     * Set the RoleMetaData value.
     * @param newRoleMetaData The new RoleMetaData value.
     */
    public void setRoleMetaData(List newRoleMetaData) {
        this.roleMetaData = newRoleMetaData;
    }


    public Map getRoleMetaDataMap(){
        Map map = new HashMap(roleMetaData.size() * 2);
        Iterator iterator = roleMetaData.iterator();
        while(iterator.hasNext()){
            RoleMetaData data = (RoleMetaData)  iterator.next();
            map.put(data.getRoleName(), data);
        }
        return map;
    }

    public RoleMetaData getRole(String rolename){
        RoleMetaData rm = null;
        Iterator iter = roleMetaData.iterator();
        while(iter.hasNext()){
            RoleMetaData candidate = (RoleMetaData) iter.next();
            if(rolename.equals(candidate.getRoleName())) {
                rm = candidate;
                break;
            }
        }
        return rm;
    }
}
