package com.ampool.cdap.functions;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Stand-in for the table store's key class: a row or column key, equal and hashed by its bytes.
 */
public class AmpoolTableKey implements Serializable {
  private static final long serialVersionUID = 1L;
  private final byte[] keyBytes;

  public AmpoolTableKey(byte[] keyBytes) {
    this.keyBytes = keyBytes;
  }

  public byte[] getKeyBytes() {
    return keyBytes;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof AmpoolTableKey && Arrays.equals(keyBytes, ((AmpoolTableKey) other).keyBytes);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(keyBytes);
  }
}
