/*
 * Builds React Native's Networking module with the OkHttp client that MyHttpClient.extend makes
 * from OkHttpClientProvider's default client for the same context.
 */
package com.facebook.react.modules.network;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import global.nature.remo.MyHttpClient;

/**
 * Sits in NetworkingModule's package to reach its package-private constructor.
 */
public class NetworkingModuleUtils {
  public static NativeModule createNetworkModuleWithCustomClient(ReactApplicationContext context) {
    return new NetworkingModule(context, null, MyHttpClient.extend(OkHttpClientProvider.createClient(context)));
  }
}
