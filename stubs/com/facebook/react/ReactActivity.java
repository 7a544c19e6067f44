// Stand-in for React Native's runtime: the activity that hosts the main component. It hands the
// current activity and every activity event to the host's context, as React Native does.
package com.facebook.react;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import com.facebook.react.bridge.ReactApplicationContext;

public abstract class ReactActivity extends AppCompatActivity {

  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  private ReactApplicationContext context() {
    return ((ReactApplication) getApplication()).getReactHost().getReactContext();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    createReactActivityDelegate().onCreate();
  }

  @Override
  protected void onResume() {
    super.onResume();
    context().setCurrentActivity(this);
  }

  @Override
  protected void onPause() {
    context().setCurrentActivity(null);
    super.onPause();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    context().onActivityResult(this, requestCode, resultCode, data);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    context().onNewIntent(intent);
  }
}
