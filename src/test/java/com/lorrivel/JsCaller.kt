package com.lorrivel

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.Promise
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The JavaScript caller's part: starts the app's screen, takes a module by name from the host
// that MainApplication fills, and hands it a Promise whose answer the test then reads.

/** Plays the picker or screen that the activity started: answers it, returns what was started. */
fun Activity.answer(resultCode: Int, data: Intent? = null): Intent {
  val started = shadowOf(this).nextStartedActivityForResult.intent
  shadowOf(this).receiveResult(started, resultCode, data)
  return started
}

fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

val app get() = RuntimeEnvironment.getApplication() as MainApplication

@Suppress("UNCHECKED_CAST")
fun <T> module(name: String): T = app.reactHost.modules.getValue(name) as T

class JsPromise : Promise {
  private val done = CountDownLatch(1)
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) { this.value = value; done.countDown() }
  override fun reject(code: String, message: String?) { this.code = code; done.countDown() }

  /** Waits for a module's worker thread to answer. */
  fun await(): JsPromise = apply { assertTrue(done.await(10, TimeUnit.SECONDS)) }

  val map get() = value as Map<*, *>
}
