package jalvirio.galleryvault.key;

import com.bumptech.glide.load.Key;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

/**
 * A key that adds nothing to the digest.
 */
public final class EmptyKey implements Key {

  /**
   * Single shared instance; the constructor is private, so getInstance is the only way to get one.
   */
  private static final EmptyKey instance = new EmptyKey();

  public static EmptyKey getInstance() {
    return instance;
  }

  private EmptyKey() {
    // empty constructor
  }

  /**
   * Writes nothing, so a cache key built with this instance depends only on its other parts.
   */
  @Override
  public void updateDiskCacheKey(MessageDigest messageDigest) throws UnsupportedEncodingException {
    // empty impl.
  }
}
