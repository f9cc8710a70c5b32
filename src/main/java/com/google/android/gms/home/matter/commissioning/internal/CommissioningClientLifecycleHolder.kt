package com.google.android.gms.home.matter.commissioning.internal

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

/**
 * The CommissioningClientLifecycleHolder adds an observer to Android's ProcessLifecycleOwner in
 * order to detect whether the app is in the foreground or not.
 */
object CommissioningClientLifecycleHolder {
  private val processLifecycleOwner: LifecycleOwner = ProcessLifecycleOwner.get()
  private var lifecycleObserver: ApplicationLifecycleObserver? = null

  /**
   * Adds the lifecycle observer to the processLifecycleOwner.
   *
   * This also ensures that the observer never adds itself to the lifecycle twice.
   *
   * @param applicationContext The application context
   */
  @JvmStatic
  fun initialize(applicationContext: Context) {
    // The null check keeps repeated calls from registering a second observer, so each ON_START and
    // ON_STOP reaches the tracker once. It is not synchronized, so concurrent first calls could
    // both pass.
    if (lifecycleObserver == null) {
      ApplicationLifecycleObserver(applicationContext).also {
        processLifecycleOwner.lifecycle.addObserver(it)
        lifecycleObserver = it
      }
    }
  }

  /**
   * Maps process lifecycle events onto ForegroundStateTracker. ON_START means the app became
   * visible and ON_STOP means it left the foreground.
   */
  class ApplicationLifecycleObserver(applicationContext: Context) : LifecycleEventObserver {
    private val delegate = ForegroundStateTracker(applicationContext)

    /**
     * Based on the Lifecycle Event, this passes the current foreground state to the delegate.
     *
     * @param source Lifecycle owner.
     * @param event Lifecycle event.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
      when (event) {
        Lifecycle.Event.ON_START -> delegate.setForeground(true)
        Lifecycle.Event.ON_STOP -> delegate.setForeground(false)
        else -> {}
      }
    }
  }
}
