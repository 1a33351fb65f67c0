package solberel.persistence.greylock;

/**
 * Marker shared by the type store; it holds no constants of its own.
 */
public interface Const{
}
