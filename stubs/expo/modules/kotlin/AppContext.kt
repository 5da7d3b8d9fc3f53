// Stand-in for Expo's modules runtime (expo-modules-core, which npm serves only as React Native
// source over native JSI parts): the app's side as a module sees it, here the app's Context.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)
