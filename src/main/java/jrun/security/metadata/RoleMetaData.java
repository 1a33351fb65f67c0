package jrun.security.metadata;

import java.util.Iterator;
import java.util.List;

import jrun.j2ee.metadata.DescriptionMetaData;

/**
 * A role name with the user names assigned to it; each change syncs right away.
 */
public class RoleMetaData extends DescriptionMetaData {

    private String roleName;
    private List userNames;
    
    /**
     * Leaves userNames null, so it must be set before adding, removing or iterating names.
     */
    public RoleMetaData() {
    }

    public RoleMetaData(String rolename, List usernames) {
        this.roleName = rolename;
        this.userNames = usernames;
    }


    public void addUserName(String username){
        userNames.add(username);
        sync();
    }

    public void removeUserName(String username){
        // Removes just the first equal entry; a missing name changes nothing, yet sync still runs.
        userNames.remove(username);
        sync();
    }
    
    /**
     * Get the RoleName value.
     * @return RoleName value.
     */
    public String getRoleName() {
        return roleName;
    }

    /**
     * Set the RoleName value.
     * @param rolename The new RoleName value.
     */
    public void setRoleName(String rolename) {
        this.roleName = rolename;
        sync();
    }


    /**
     * Get the UserNames value.
     * @return Iterator over the user names.
     */
    public Iterator getUserNames() {
        return userNames.iterator();
    }

	/**
	 * Returns the live list, and changes made through it do not call sync.
	 */
	public List getUserNameList(){
    	return userNames;
    }

    /**
     * Set the UserNames value.
     * @param usernames The new UserNames value.
     */
    public void setUserNames(List usernames) {
        this.userNames = usernames;
        sync();
    }
}
