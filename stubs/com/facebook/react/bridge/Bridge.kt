// Stand-in for React Native's runtime: the bridge types that native modules use.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent

interface NativeModule {
  fun getName(): String
}

/** Marks a method that the JavaScript may call. */
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

/** The JavaScript caller's answer to an asynchronous method. */
interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?)
}

interface ActivityEventListener {
  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
  fun onNewIntent(intent: Intent)
}

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  /** The resumed ReactActivity, or null while none is. */
  var currentActivity: Activity? = null
  private val listeners = mutableListOf<ActivityEventListener>()

  fun addActivityEventListener(listener: ActivityEventListener) {
    listeners += listener
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    listeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }

  fun onNewIntent(intent: Intent) = listeners.forEach { it.onNewIntent(intent) }
}

abstract class ReactContextBaseJavaModule(reactApplicationContext: ReactApplicationContext) :
  NativeModule

/** Values handed to the JavaScript; the caller reads them back as a map and a list. */
class WritableMap : HashMap<String, Any?>() {
  fun putString(key: String, value: String?) = put(key, value)
  fun putInt(key: String, value: Int) = put(key, value)
}

class WritableArray : ArrayList<String?>() {
  fun pushString(value: String?) = add(value)
}

object Arguments {
  @JvmStatic
  fun createMap() = WritableMap()

  @JvmStatic
  fun createArray() = WritableArray()
}
