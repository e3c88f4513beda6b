/*
 * Marks the app module so Glide's annotation processor generates its API.
 */
package com.ixdaren.mobileehr.common;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public final class MyAppGlideModule extends AppGlideModule { }
