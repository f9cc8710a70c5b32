/*
 * Registers the app's own native modules with React Native and adds no view managers.
 * createNativeModules builds a new list on every call and gives each module the same context.
 */
package global.nature.remo;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyReactPackage implements ReactPackage {
  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // No custom native views are exposed.
    return Collections.emptyList();
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    List<NativeModule> modules = new ArrayList<>();
    modules.add(new GeofencingModule(reactContext));
    modules.add(new SecureStorageModule(reactContext));
    modules.add(new ActivityModule(reactContext));
    modules.add(new ConnectivityManagerModule(reactContext));
    modules.add(new MyNativeHttpsClientModule(reactContext));
    modules.add(new CryptoModule(reactContext));
    modules.add(new IntentModule(reactContext));
    modules.add(new NatureFirebaseMessagingModule(reactContext));
    modules.add(new NatureFirebaseAnalyticsModule(reactContext));
    modules.add(new NatureLinking(reactContext));
    modules.add(new OverrideUserInterfaceStyleModule(reactContext));
    // Taken from getInstance rather than a constructor, unlike the other modules here.
    modules.add(LocaleModule.getInstance(reactContext));
    modules.add(new RouteBAuthStoreModule(reactContext));
    return modules;
  }
}
