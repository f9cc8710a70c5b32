// Stand-in for React Native's WritableNativeMap, whose JNI library cannot load on this JVM (README,
// stubs/): the same name, kept in Java by a JavaOnlyMap, so Arguments.createMap() works off-device.
package com.facebook.react.bridge;

public class WritableNativeMap extends JavaOnlyMap {
}
