/*
 * Suspending thumbnail loader for a media row that returns MediaLibrary's nullable bitmap
 * unchanged.
 */
package com.pridazo.demo.ui

import android.content.Context
import android.graphics.Bitmap

internal suspend fun mediaRowThumb(
  ctx: Context, it: MediaLibrary.Item,
): Bitmap? = MediaLibrary.thumbnail(ctx, it)
