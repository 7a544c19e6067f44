// Stand-in for React Native's runtime, which is native (JS engine, JNI bridge, renderer) and cannot
// run on the JVM: only the members that the app calls. The JavaScript's part (taking a module by
// name and calling its methods) is played by the tests.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import android.view.View
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

interface ReactApplication {
  val reactHost: ReactHost
}

interface ReactPackage {
  fun createNativeModules(ctx: ReactApplicationContext): List<NativeModule>
  fun createViewManagers(ctx: ReactApplicationContext): List<ViewManager<*, *>>
}

/**
 * Creates one context for the application and asks every package for its native modules, in the
 * packages' order, keeping them by name as the JavaScript looks them up.
 */
class ReactHost(context: Context, packages: List<ReactPackage>) {
  val reactContext = ReactApplicationContext(context)
  val modules: Map<String, NativeModule> =
    packages.flatMap { it.createNativeModules(reactContext) }.associateBy { it.getName() }
  var mainComponent: String? = null
    private set

  /** Starts the given component. There is no JavaScript here, so its root view stays empty. */
  fun start(activity: Activity, component: String?): View {
    mainComponent = component
    return View(activity)
  }
}

open class ReactActivityDelegate(
  private val activity: ReactActivity,
  private val mainComponentName: String?
) {
  open fun onCreate() {
    val host = (activity.application as ReactApplication).reactHost
    activity.setContentView(host.start(activity, mainComponentName))
  }
}

object ReactNativeApplicationEntryPoint {
  /** Nothing to load here: no native libraries and no JavaScript bundle. */
  @JvmStatic
  fun loadReactNative(context: Context) {}
}

/**
 * What React Native's build generates from the JavaScript dependencies' native packages; there
 * are none in this repository.
 */
class PackageList(application: Application) {
  val packages: List<ReactPackage> = emptyList()
}
