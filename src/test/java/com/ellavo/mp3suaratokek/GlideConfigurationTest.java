/*
 * Checks that Glide's ManifestParser finds exactly one module declared in the manifest, that this
 * module is GlideConfiguration, and that its applyOptions asks the builder for PREFER_ARGB_8888.
 */
package com.ellavo.mp3suaratokek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

  @Test
  public void glideFindsTheModuleAndItAsksForArgb8888() {
    Context context = RuntimeEnvironment.getApplication();
    List<GlideModule> modules = new ManifestParser(context).parse();
    assertEquals(1, modules.size());
    assertTrue(modules.get(0) instanceof GlideConfiguration);
    // A one-element array lets the anonymous subclass hand the value back, since captured locals
    // must be effectively final.
    final DecodeFormat[] format = new DecodeFormat[1];
    modules.get(0).applyOptions(context, new GlideBuilder(context) {
      @Override
      public GlideBuilder setDecodeFormat(DecodeFormat decodeFormat) {
        format[0] = decodeFormat;
        // Calling super keeps the builder's own behaviour while the argument is recorded.
        return super.setDecodeFormat(decodeFormat);
      }
    });
    assertEquals(DecodeFormat.PREFER_ARGB_8888, format[0]);
  }
}
