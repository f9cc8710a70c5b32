package global.nature.remo

import com.facebook.soloader.SoLoader

/** The host's part: SoLoader cannot find native libraries under Robolectric, so it runs in test mode. */
class TestMainApplication : MainApplication() {
  override fun onCreate() {
    // Set before super.onCreate(), so it holds for whatever that starts.
    SoLoader.setInTestMode()
    super.onCreate()
  }
}
