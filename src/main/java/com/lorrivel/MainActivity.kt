/*
 * Hosts the React Native root component registered as "cipher" in one activity, using the Fabric
 * setting from the default entry point, and cancels every notification this app has shown whenever
 * the activity returns to the foreground.
 */
package com.lorrivel

import android.app.NotificationManager
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {

  override fun getMainComponentName(): String = "cipher"

  override fun onCreate(savedInstanceState: Bundle?) {
    // Passing null instead of savedInstanceState means the activity never restores saved view or
    // fragment state after being recreated.
    super.onCreate(null)
  }

  // Sobald die App wieder im Vordergrund ist, alle angezeigten Mitteilungen entfernen.
  override fun onResume() {
    super.onResume()
    getSystemService(NotificationManager::class.java)?.cancelAll()
  }

  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)
}
