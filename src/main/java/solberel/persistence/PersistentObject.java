package solberel.persistence;

/**
 * An object whose state a PersistenceStore keeps as bytes.
 */
public interface PersistentObject
{
  public byte[] serialize() throws Exception;

  /**
   * Takes the bytes that serialize gave when the state was stored.
   */
  public void deserialize(byte[] state) throws Exception;
}
