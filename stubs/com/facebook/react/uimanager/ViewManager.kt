// Stand-in for React Native's runtime: the type of a native view's manager. The app has none.
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
