package jrun.ejb.ejbql;

/**
 * Tokens of the EJB QL language.
 */
public interface EjbQLConstants {
    
    /** Key words defined for EJB QL. */
    static final String FROM = "FROM";      
    static final String SELECT = "SELECT";
    static final String WHERE  = "WHERE";

    static final String ESCAPE  = "ESCAPE";

    static final String OBJECT_MODIFIER = "OBJECT";

    // Prefix of numbered input parameters
    static final String INPUT_PARAM_INDICATOR = "?";
    
    /** For declaring identifier variables. */
    static final String IDENT_VAR_DECL_SEPARATOR = ",";

    /** For navigating CMP and CMR fields (in that order). */
    static final String CMP_NAVIGATION_OP = ".";
    /**
     * Both navigation operators are ".", so CMP and CMR navigation can't be told apart by the
     * token. They must be resolved by field type.
     */
    static final String CMR_NAVIGATION_OP = ".";
    
}
