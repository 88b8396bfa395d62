/** All tests share one sandbox that draws real pixels, so the native core loads once. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package local.kage.field;

import org.robolectric.annotation.GraphicsMode;
