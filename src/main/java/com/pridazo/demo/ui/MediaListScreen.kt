/*
 * Lists the phone's audio or video files and casts one when it is tapped. The screen first
 * resolves the read permission for this API level and checks it. Granting it flips granted, and
 * that change restarts produceState to run the media query. Until the permission is given, the
 * list shows a prompt and a grant button. Each row loads its own thumbnail in a separate
 * produceState keyed on the item's URI, and a tap on the row runs CastItemAction.
 */
package com.pridazo.demo.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import com.pridazo.demo.ui.theme.Aurora
import com.pridazo.demo.ui.theme.glass

/** The phone's audio or video files; a tap casts one to the selected device. */
@Composable
internal fun MediaListScreen(nav: NavHostController, isVideo: Boolean) {
    val s = L10n.s
    val ctx = LocalContext.current
    // Below API 33 one storage permission covers both kinds; from 33 on, audio and video each need
    // their own media permission.
    val perm = when {
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU -> Manifest.permission.READ_EXTERNAL_STORAGE
        isVideo -> Manifest.permission.READ_MEDIA_VIDEO
        else -> Manifest.permission.READ_MEDIA_AUDIO
    }
    // Checked once when the screen enters composition. After that only the launcher's result
    // changes it.
    var granted by remember { mutableStateOf(ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED) }
    // A denial sets granted to false, so the prompt stays on screen.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    // Keyed on granted, so the query runs once the permission arrives. Until then the value is
    // null, which keeps "no media" from showing before a query has finished.
    val items by produceState<List<MediaLibrary.Item>?>(null, granted) {
        if (granted) value = MediaQuery(isVideo, ctx)()
    }
    LazyColumn(
        Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { ScreenHeader(if (isVideo) s.videoFiles else s.audioFiles, nav) }
        // While permission is missing, items is null, so the items call below adds no rows.
        if (!granted) {
            item { Text(s.mediaPermission, color = Aurora.textSecondary, fontSize = 15.sp) }
            item { PrimaryButton(s.grant, onClick = LaunchPermission(launcher, perm)) }
        } else if (items?.isEmpty() == true) {
            item { Text(s.noMedia, color = Aurora.textDim, fontSize = 15.sp) }
        }
        // The URI string is the row key, so rows keep their state, including the loaded thumbnail,
        // when the list changes.
        items(items.orEmpty(), key = { it.uri.toString() }) { MediaRow(it, isVideo) }
    }
}

@Composable
private fun MediaRow(item: MediaLibrary.Item, isVideo: Boolean) {
    val ctx = LocalContext.current
    // Stays null while the thumbnail loads, or when there is none, leaving just the tinted box.
    val thumb by produceState<Bitmap?>(null, item.uri) { value = mediaRowThumb(ctx, item) }
    Row(
        Modifier.fillMaxWidth().glass(16.dp).clickable(onClick = CastItemAction(isVideo, ctx, item)).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(48.dp).clip(RoundedCornerShape(10.dp)).background(Aurora.cyanSoft)) {
            thumb?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(item.title, color = Aurora.textPrimary, fontSize = 15.sp, maxLines = 1)
            // Integer division drops the milliseconds, e.g. 185_400 ms gives 185 s, shown as
            // "3:05".
            val secs = item.durationMs / 1000
            Text("%d:%02d".format(secs / 60, secs % 60), color = Aurora.textDim, fontSize = 12.sp)
        }
    }
}
