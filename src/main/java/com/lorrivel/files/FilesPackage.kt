/*
 * Registers BackupFileModule and SecureClipboardModule with React Native. Building
 * BackupFileModule here also makes it an activity-result listener. The package provides no view
 * managers.
 */
package com.lorrivel.files

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

// Registriert die nativen Module für Backup-Dateien und die Zwischenablage.
class FilesPackage : ReactPackage {
  override fun createNativeModules(ctx: ReactApplicationContext): List<NativeModule> =
    listOf(BackupFileModule(ctx), SecureClipboardModule(ctx))

  override fun createViewManagers(ctx: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
