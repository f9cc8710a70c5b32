/*
 * Swaps in a Networking module built by NetworkingModuleUtils with a custom client, while every
 * other module name goes to the stock package.
 */
package global.nature.remo;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.network.NetworkingModuleUtils;
import com.facebook.react.shell.MainReactPackage;

public class MyReactMainPackage extends MainReactPackage {
  @Override
  public NativeModule getModule(String name, ReactApplicationContext reactContext) {
    if (name.equals("Networking")) {
      return NetworkingModuleUtils.createNetworkModuleWithCustomClient(reactContext);
    }
    return super.getModule(name, reactContext);
  }
}
