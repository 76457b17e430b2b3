/*
 * Draws the home screen from CastEngine's Compose state: the selected device, the cast phase, the
 * status line, the spectrum and the video position are read as .value during composition, so any
 * change to them redraws the screen. Two pieces of local state drive it: showList toggles the
 * device list under the chip, and renameTarget is shared with DeviceList so that the rename dialog
 * can be opened from a row's menu. The dialog itself is drawn at the end of MainScreen.
 * DevicePrefs supplies the names to show and which devices to leave out. PinDialog is a separate
 * composable that asks for a four-character PIN and passes it to PinSubmitAction.
 */
package com.pridazo.demo.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.pridazo.demo.ui.theme.Aurora
import com.pridazo.demo.ui.theme.glass
import com.pridazo.sender.api.AirDevice

/** The device picker, the cast status and the way to every other screen. */
@Composable
internal fun MainScreen(nav: NavHostController) {
    val s = L10n.s
    // Reading .value here subscribes this composition, so picking or hiding a device redraws the
    // chip and the row colours.
    val selected = CastEngine.selected.value
    val casting = CastEngine.phase.value == CastPhase.CASTING
    val showList = remember { mutableStateOf(false) }
    // Held here rather than inside DeviceList, so the dialog drawn after the Column does not
    // depend on the list staying open.
    val renameTarget = remember { mutableStateOf<AirDevice?>(null) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PridaZoLogo(Modifier.size(36.dp), level = CastEngine.level.value)
            Spacer(Modifier.width(10.dp))
            Text(s.appName, Modifier.weight(1f), color = Aurora.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            IconButton(onClick = { nav.navigate("settings") }) {
                Icon(Icons.Rounded.Settings, contentDescription = s.settings, tint = Aurora.textSecondary)
            }
        }
        // The chip shows the user's custom name through DevicePrefs.nameOf and the device type's
        // enum name. Both are null when nothing is selected, and a tap flips showList.
        DeviceChip(selected?.let(DevicePrefs::nameOf), selected?.type?.name, casting) { showList.value = !showList.value }
        // onPicked closes the list again, so picking a device collapses it.
        if (showList.value) DeviceList(renameTarget) { showList.value = false }
        // An empty status line draws nothing at all, not even a blank Text.
        if (CastEngine.statusLine.value.isNotEmpty()) {
            Text(CastEngine.statusLine.value, color = Aurora.textSecondary, fontSize = 13.sp)
        }
        if (casting) {
            // StopCast is handed over as the bar's stop action.
            CastingBar(CastEngine.castingDeviceName.value, CastEngine.startedAt.value, CastEngine.spectrum.value, StopCast)
            // A video or file's place in it, where the receiver reports one.
            if (CastEngine.videoDur.value > 0) {
                // Truncates to whole seconds and never rolls minutes into hours, e.g. 125.7 gives
                // "2:05" and 3725.0 gives "62:05". The parameter s hides the outer L10n s inside
                // this helper.
                fun t(s: Double) = "%d:%02d".format(s.toInt() / 60, s.toInt() % 60)
                // The pause glyph is appended only while videoPaused is true.
                Text(
                    t(CastEngine.videoPos.value) + " / " + t(CastEngine.videoDur.value) + if (CastEngine.videoPaused.value) "  ❚❚" else "",
                    color = Aurora.textSecondary, fontSize = 14.sp,
                )
            }
        }
        // Each button navigates by a route string, so these strings must match the NavHost's
        // routes.
        GlassButton(s.mirror) { nav.navigate("mirror") }
        GlassButton(s.audioFiles) { nav.navigate("audio") }
        GlassButton(s.videoFiles) { nav.navigate("video") }
    }
    // Shown whenever a target is set, whether or not the list is open; dismissing clears the
    // target and so removes the dialog.
    renameTarget.value?.let { RenameDialog(it) { renameTarget.value = null } }
}

/** The devices discovery found, hidden ones left out; a tap selects, the menu renames or hides. */
@Composable
private fun DeviceList(renameTarget: MutableState<AirDevice?>, onPicked: () -> Unit) {
    val s = L10n.s
    val ctx = LocalContext.current
    // Holds the id of the one device whose menu is open. A single value means opening one menu
    // closes any other, and null closes them all.
    val menuFor = remember { mutableStateOf<String?>(null) }
    // Recomputed on each composition. Because DevicePrefs keeps hidden ids in a state list, hiding
    // a device drops its row at once.
    val visible = CastEngine.devices.filterNot(DevicePrefs::isHidden)
    Column(Modifier.fillMaxWidth().glass(16.dp).padding(8.dp)) {
        // The message also shows when devices were found but every one of them is hidden.
        if (visible.isEmpty()) Text(s.noDevices, Modifier.padding(12.dp), color = Aurora.textDim, fontSize = 14.sp)
        // A row tap stores the device as the selection before onPicked collapses the list.
        visible.forEach { d ->
            Row(
                Modifier.fillMaxWidth().clickable { CastEngine.selected.value = d; onPicked() }
                    .padding(start = 12.dp, top = 4.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        DevicePrefs.nameOf(d), fontSize = 15.sp,
                        color = if (d.id == CastEngine.selected.value?.id) Aurora.cyan else Aurora.textPrimary,
                    )
                    Text("${d.type.name} · ${d.host}", color = Aurora.textDim, fontSize = 11.sp)
                }
                Box {
                    IconButton(onClick = { menuFor.value = d.id }) {
                        Icon(Icons.Rounded.MoreVert, contentDescription = s.more, tint = Aurora.textSecondary)
                    }
                    // Each row owns a menu, but only the row whose id equals menuFor has its menu
                    // expanded.
                    DropdownMenu(expanded = menuFor.value == d.id, onDismissRequest = { menuFor.value = null }) {
                        DropdownMenuItem(text = { Text(s.rename) }, onClick = RenameDeviceClick(d, renameTarget, menuFor))
                        DropdownMenuItem(text = { Text(s.hide) }, onClick = HideDeviceClick(ctx, d, menuFor))
                    }
                }
            }
        }
    }
}

/**
 * Edits a device's display name in a one-line field, which starts from the current name. OK goes
 * through RenameDeviceConfirmAction, and Cancel or an outside tap only calls onDismiss.
 */
@Composable
private fun RenameDialog(device: AirDevice, onDismiss: () -> Unit) {
    val s = L10n.s
    val ctx = LocalContext.current
    // Keyed on the device id, so opening the dialog for another device starts again from that
    // device's current name rather than from old text.
    val text = remember(device.id) { mutableStateOf(DevicePrefs.nameOf(device)) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(s.renameTitle) },
        text = { OutlinedTextField(text.value, RenameTextChangeAction(text), singleLine = true) },
        confirmButton = { TextButton(onClick = RenameDeviceConfirmAction(ctx, device, onDismiss, text)) { Text(s.ok) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(s.cancel) } },
    )
}

/** Shown over any screen while pairing waits for the PIN the receiver shows. */
@Composable
internal fun PinDialog() {
    val s = L10n.s
    // Starts empty each time the dialog enters composition, so a second pairing begins with a
    // blank field.
    val pin = remember { mutableStateOf("") }
    // Outside taps and Cancel share PinDialogCancelAction, and OK stays disabled unless the field
    // holds exactly four characters.
    AlertDialog(
        onDismissRequest = PinDialogCancelAction,
        title = { Text(s.pinTitle) },
        text = {
            OutlinedTextField(
                pin.value, PinDigitsAction(pin), label = { Text(s.pinHint) }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            )
        },
        confirmButton = { TextButton(onClick = PinSubmitAction(pin), enabled = pin.value.length == 4) { Text(s.ok) } },
        dismissButton = { TextButton(onClick = PinDialogCancelAction) { Text(s.cancel) } },
    )
}
