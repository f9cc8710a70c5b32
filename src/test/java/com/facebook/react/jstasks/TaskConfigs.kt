/*
 * Test extensions that expose HeadlessJsTaskConfig's task key and its data.
 */
package com.facebook.react.jstasks

import com.facebook.react.bridge.WritableMap

// HeadlessJsTaskConfig's getters are package-private.
fun HeadlessJsTaskConfig.key(): String = taskKey

fun HeadlessJsTaskConfig.params(): WritableMap = data
