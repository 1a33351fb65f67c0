/*
 * Holds a password-based encryption salt and iteration count, and copies the salt array when it is
 * stored and again each time it is read.
 */
package javax.crypto.spec;

import java.security.spec.AlgorithmParameterSpec;

public class PBEParameterSpec implements AlgorithmParameterSpec
{
  public PBEParameterSpec(byte[] salt, int iterationCount)
  {
    this.salt = salt.clone();
    this.iterationCount = iterationCount;
  }

  public int getIterationCount()
  {
    return iterationCount;
  }

  public byte[] getSalt()
  {
    return salt.clone();
  }

  private byte[] salt;
  private int iterationCount;
}
