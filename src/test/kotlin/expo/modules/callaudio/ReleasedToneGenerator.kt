package expo.modules.callaudio

import android.media.ToneGenerator
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToneGenerator

// Robolectric keeps no record of a released ToneGenerator: this shadow counts them.
@Implements(ToneGenerator::class)
class ReleasedToneGenerator : ShadowToneGenerator() {
  companion object {
    var released = 0
  }

  @Implementation
  protected fun release() {
    released++
  }
}
