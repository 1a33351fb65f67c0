package jrun.ejb.metadata;

import solberel.xml.XMLMetaData;

/**
 * SecurityRoleRefMetaData holds a security-role-ref: the role name a bean's code uses and the
 * role it links to.
 */
public class SecurityRoleRefMetaData extends XMLMetaData
{
    private String roleName;
    private String roleLink;

    public String getRoleName()
    {
        return(roleName);
    }

    public String getRoleLink()
    {
        // Null when the descriptor gives no role-link.
        return(roleLink);
    }
}
