// Stand-in for React Native's NativeArray without its static ReactBridge.staticInit(), which loads
// the JNI library that cannot load on this JVM (README, stubs/). Same field and constructor.
package com.facebook.react.bridge;

import com.facebook.jni.HybridData;

public abstract class NativeArray implements NativeArrayInterface {
  private HybridData mHybridData;

  protected NativeArray(HybridData hybridData) {
    mHybridData = hybridData;
  }

  @Override
  public native String toString();
}
