// Stand-in for React Native's WritableNativeArray, whose JNI library cannot load on this JVM
// (README, stubs/): the same name, kept in Java by a JavaOnlyArray.
package com.facebook.react.bridge;

public class WritableNativeArray extends JavaOnlyArray {
}
