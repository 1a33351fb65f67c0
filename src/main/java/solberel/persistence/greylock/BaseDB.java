package solberel.persistence.greylock;

/**
 * Base of the database set-up programs.
 */
public class BaseDB{
}
