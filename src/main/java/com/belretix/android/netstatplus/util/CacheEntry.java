package com.belretix.android.netstatplus.util;

/**
 * A mutable holder for a cached value.
 *
 * @param <V> the type of cached value
 */
public class CacheEntry<V> {
  /**
   * Whether this instance holds a valid value or not.
   */
  private volatile boolean valid = false;

  /**
   * The cached value.
   */
  private volatile V value = null;


  /**
   * Create an instance with no value cached.
   */
  public CacheEntry() {
  }


  /**
   * Create an instance with a value cached.
   *
   * @param value the cached value
   */
  public CacheEntry(V value) {
    this.value = value;
    this.valid = true;
  }


  /**
   * Clear the cached value and mark this instance invalid.
   */
  public void clear() {
    this.valid = false;
    this.value = null;
  }


  /**
   * Get the current cached value.
   *
   * @return the current cached value
   */
  public V get() {
    return valid ? value : null;
  }


  /**
   * Return whether this instance holds a valid value.
   *
   * @return true if this instance holds a valid value; otherwise, false
   */
  public boolean isValid() {
    return valid;
  }


  /**
   * Set the current cached value and mark this instance valid.
   *
   * @param value the new value to cache
   */
  public void set(final V value) {
    this.value = value;
    this.valid = true;
  }


  @Override
  public boolean equals(Object o) {
    if (!(o instanceof CacheEntry<?>)) {
      return false;
    }
    final CacheEntry<?> other = (CacheEntry<?>) o;
    return valid == other.valid && value == other.value;
  }

}
