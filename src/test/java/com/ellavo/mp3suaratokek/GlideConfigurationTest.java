package com.ellavo.mp3suaratokek;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;
import org.junit.Test;

public class GlideConfigurationTest {

  @Test
  public void setsArgb8888OnTheBuilder() {
    f_2 builder = new f_2();
    new GlideConfiguration().a(builder);
    assertEquals(DecodeFormat.PREFER_ARGB_8888, builder.g);
  }
}
