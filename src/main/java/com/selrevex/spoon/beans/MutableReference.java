package com.selrevex.spoon.beans;

/**
 * A holder whose value can be replaced, also from another thread (a lambda or a callback can
 * set what the caller reads afterwards).
 */
public class MutableReference<T> {
  protected volatile T reference;

  public MutableReference() {
  }

  public MutableReference(T reference) {
    this.reference = reference;
  }

  public T get() {
    return this.reference;
  }

  public void set(T reference) {
    this.reference = reference;
  }

  public boolean hasReference() {
    return this.reference != null;
  }
}
