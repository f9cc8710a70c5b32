/*
 * Tests the boot path in two halves. The first checks that the boot broadcast leaves one
 * BootCompleteWorker request in WorkManager. The second checks that the worker turns its input
 * Data into a headless JS task config.
 */
package global.nature.remo

import android.content.Intent
import android.os.Looper

import androidx.work.Data
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper

import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.key
import com.facebook.react.jstasks.params

import io.github.wjaykim.rnheadlesstaskworker.HeadlessJsTaskWorker

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootTest {
  @Test
  fun bootEnqueuesTheWorker() {
    WorkManagerTestInitHelper.initializeTestWorkManager(app)
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    // sendBroadcast is queued on the main looper, and idling the looper delivers it to
    // BootCompleteReceiver before the query runs.
    shadowOf(Looper.getMainLooper()).idle()
    // WorkManager tags each request with its worker's class name, and this lookup finds the
    // request by that tag.
    val work = WorkManager.getInstance(app).getWorkInfosByTag(BootCompleteWorker::class.java.name).get()
    assertEquals(work.toString(), 1, work.size)
  }

  @Test
  fun workerRunsBootCompleteTaskWithItsData() {
    val data = Data.Builder().putString("s", "text").putBoolean("b", true).putInt("i", 3)
      .putStringArray("a", arrayOf("x", "y")).build()
    val worker = TestListenableWorkerBuilder<BootCompleteWorker>(app).setInputData(data).build()
    val config = HeadlessJsTaskWorker::class.java.getDeclaredMethod("getTaskConfig", Data::class.java)
      .apply { isAccessible = true }.invoke(worker, worker.inputData) as HeadlessJsTaskConfig
    assertEquals("BootCompleteWorker", config.key())
    // The bridge holds numbers as doubles, so the int 3 reads back as 3.0. The array is removed
    // here and compared separately as a list.
    assertEquals(mapOf("s" to "text", "b" to true, "i" to 3.0), config.params().toHashMap() - "a")
    assertEquals(listOf("x", "y"), config.params().getArray("a")!!.toArrayList())
  }
}
