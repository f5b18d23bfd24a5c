/*
 * Builds the settings screen as one scrolling column of cards. The cards show whether the
 * accessibility service is on, let the user choose which app to watch, check for and install
 * updates, and show or share the last stored screen dump. Values read from preferences and the
 * service status are cached with tick as the key, so they are reread only when the caller changes
 * tick. Dialog, diagnostics and update-check flags live in remembered state that survives those
 * rereads. StatusCard and AppPickerDialog are the building blocks for the first two cards and the
 * app chooser.
 */
package hu.talvavio.futarfigyelo

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The tick parameter carries no data of its own; the caller bumps it to make the tick-keyed values
 * below be recomputed.
 */
@Composable
fun SettingsScreen(tick: Int) {
    val context = LocalContext.current
    // Remembered without a key, so the same preferences object is reused for the whole time this
    // screen stays in composition.
    val prefs = remember { Prefs.get(context) }
    val scope = rememberCoroutineScope()

    // tick változásakor újraolvassuk az állapotot
    val serviceEnabled = remember(tick) { isAccessibilityServiceEnabled(context) }
    // Because this value is keyed only on tick, a package chosen in the picker shows up here only
    // after the next tick change.
    val targetPackage = remember(tick) { prefs.getString(Prefs.KEY_TARGET_PACKAGE, null) }
    val lastDump = remember(tick) { prefs.getString(Prefs.KEY_LAST_DUMP, null) }
    // A value of 0L means no dump time has been stored; the age text in the diagnostics card is
    // then hidden.
    val lastDumpAt = remember(tick) { prefs.getLong(Prefs.KEY_LAST_DUMP_AT, 0L) }

    // These flags are not keyed on tick, so opening the picker or the diagnostics survives a tick
    // change.
    var showPicker by remember { mutableStateOf(false) }
    var showDiagnostics by remember { mutableStateOf(false) }

    // Frissítés-ellenőrzés állapota
    var checkingUpdate by remember { mutableStateOf(false) }
    // Null here covers both "no check has finished yet" and "no newer version"; checkedOnce tells
    // the two apart.
    var updateInfo by remember { mutableStateOf<UpdateInfo?>(null) }
    var checkedOnce by remember { mutableStateOf(false) }

    // Induláskor csendben lekérdezzük: ha van új verzió, megjelenik a banner.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once each time the screen enters composition. The flag is set
        // first so the manual button stays disabled until this check returns.
        checkingUpdate = true
        updateInfo = UpdateChecker.checkForUpdate(BuildConfig.VERSION_CODE)
        checkingUpdate = false
        // This is set only after a result arrives, so the "up to date" message cannot appear
        // before any check has finished.
        checkedOnce = true
    }

    if (showPicker) {
        // The dialog is composed only while showPicker is true. Selecting an app writes the
        // package name and then closes the dialog; dismissing closes it without writing anything.
        AppPickerDialog(
            onDismiss = { showPicker = false },
            onSelect = { pkg ->
                prefs.edit().putString(Prefs.KEY_TARGET_PACKAGE, pkg).apply()
                showPicker = false
            }
        )
    }

    // The padding comes after verticalScroll, so the 20dp inset belongs to the scrolled content
    // and moves with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("Beállítások", style = MaterialTheme.typography.headlineMedium)

        StatusCard(
            title = "Kisegítő lehetőségek engedély",
            ok = serviceEnabled,
            okText = "Engedélyezve",
            badText = "Nincs engedélyezve"
        ) {
            // This only opens the system accessibility settings. The status shown above changes
            // only after the user comes back and tick changes.
            Button(onClick = {
                context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            }) { Text("Kisegítő beállítások megnyitása") }
        }

        // The card is ok whenever a package is stored. The empty-string fallback is never shown,
        // because okText is displayed only when the value is non-null.
        StatusCard(
            title = "Figyelt app",
            ok = targetPackage != null,
            okText = targetPackage ?: "",
            badText = "Nincs kiválasztva"
        ) {
            Button(onClick = { showPicker = true }) { Text("App kiválasztása") }
        }

        Card {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("Verzió", style = MaterialTheme.typography.titleMedium)
                        Text(
                            "Jelenlegi: ${BuildConfig.VERSION_NAME}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    // The button is disabled while a check runs, which keeps manual checks from
                    // overlapping each other or the startup check. The scope belongs to this
                    // composition, so leaving the screen cancels a check that is still running.
                    Button(
                        enabled = !checkingUpdate,
                        onClick = {
                            checkingUpdate = true
                            scope.launch {
                                updateInfo = UpdateChecker.checkForUpdate(BuildConfig.VERSION_CODE)
                                checkingUpdate = false
                                checkedOnce = true
                            }
                        }
                    ) { Text(if (checkingUpdate) "Ellenőrzés…" else "Frissítések keresése") }
                }

                // Van új verzió -> banner + telepítés
                val info = updateInfo
                // updateInfo is a delegated var and cannot be smart-cast, so it is copied into the
                // local val info first. The notes are appended after a dash only when they are
                // non-null.
                if (info != null) {
                    Text(
                        "Új verzió elérhető: ${info.versionName}" +
                            (info.notes?.let { " — $it" } ?: ""),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // The UpdateInfo from the latest completed check is passed as it is; no new
                    // check is made before installing.
                    Button(onClick = {
                        AppUpdater.downloadAndInstall(context, info)
                    }) { Text("Frissítés telepítése") }
                } else if (checkedOnce && !checkingUpdate) {
                    // Nincs új verzió — csak tájékoztatás
                    Text(
                        "A legfrissebb verziót használod.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                }

                // Opens the fixed release page with ACTION_VIEW, so whichever app handles web
                // links shows it. This works even when the automatic check found nothing.
                OutlinedButton(onClick = {
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://releases.example/latest")
                        )
                    )
                }) { Text("Kézi letöltés weben") }
            }
        }

        Card {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("Tudnivalók", style = MaterialTheme.typography.titleMedium)
                Text(
                    "A szolgáltatás a kiválasztott app képernyőjét figyeli.",
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }

        // Pressing the button flips the diagnostics card on or off; the card's content is composed
        // only while it is visible.
        TextButton(onClick = { showDiagnostics = !showDiagnostics }) {
            Text(if (showDiagnostics) "Diagnosztika elrejtése" else "Diagnosztika mutatása")
        }
        if (showDiagnostics) {
            Card {
                Column(
                    Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("Utolsó képernyő-lenyomat", style = MaterialTheme.typography.titleMedium)
                        // Sharing is possible only when the dump is non-null and non-empty. The
                        // text goes out as text/plain through a chooser, so the user picks the
                        // target app.
                        Button(
                            enabled = !lastDump.isNullOrEmpty(),
                            onClick = {
                                val send = Intent(Intent.ACTION_SEND).apply {
                                    type = "text/plain"
                                    putExtra(Intent.EXTRA_TEXT, lastDump ?: "")
                                    putExtra(Intent.EXTRA_SUBJECT, "Futarfigyelő – képernyő-lenyomat")
                                }
                                context.startActivity(Intent.createChooser(send, "Lenyomat megosztása"))
                            }
                        ) { Text("Megosztás") }
                    }

                    // The zero check keeps the "never recorded" case from being shown as a huge
                    // age.
                    if (lastDumpAt > 0L) {
                        // Integer division truncates. For example, a dump stored 95,400 ms ago
                        // gives 95. The value is computed during composition, so it does not count
                        // up on its own; it changes only when the screen recomposes.
                        val ageSec = (System.currentTimeMillis() - lastDumpAt) / 1000
                        Text(
                            "Frissítve: ${ageSec}s ezelőtt",
                            style = MaterialTheme.typography.labelSmall
                        )
                    }

                    // SelectionContainer lets the user select and copy the dump. A null or empty
                    // dump is replaced by a placeholder hint, and the monospace font keeps columns
                    // in the dump lined up.
                    SelectionContainer {
                        Text(
                            text = if (lastDump.isNullOrEmpty())
                                "Még nincs lenyomat. Nyisd meg a Futár alkalmazást, hogy a szolgáltatás rögzítse az aktuális képernyőt."
                            else lastDump,
                            fontFamily = FontFamily.Monospace,
                            fontSize = 10.sp,
                            lineHeight = 13.sp
                        )
                    }
                }
            }
        }
    }
}

/** A card with a status that is either ok or not, and the controls that change it. */
@Composable
fun StatusCard(title: String, ok: Boolean, okText: String, badText: String, content: @Composable () -> Unit) {
    // The same color is used for both the icon and the status text, so the two always agree.
    val color = if (ok) AppPrimary else AppWarning
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(if (ok) Icons.Rounded.CheckCircle else Icons.Rounded.Warning, contentDescription = null, tint = color)
                Text(if (ok) okText else badText, color = color, style = MaterialTheme.typography.bodyMedium)
            }
            // The caller's controls go below the status row, inside the same card and spacing.
            content()
        }
    }
}

/** Lists the launcher apps by label; a tap hands back the app's package name. */
@Composable
fun AppPickerDialog(onDismiss: () -> Unit, onSelect: (String) -> Unit) {
    val context = LocalContext.current
    // Remembered without a key, so the app list loads once each time the dialog is shown. Because
    // the dialog leaves composition when it closes, reopening it loads the list again.
    val apps = remember { loadInstalledApps(context) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Figyelt app kiválasztása") },
        text = {
            LazyColumn {
                // Tapping a row only reports the package name through onSelect. Closing the dialog
                // is up to the caller.
                items(apps) { app ->
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(app.packageName) }
                            .padding(vertical = 10.dp)
                    ) {
                        Text(app.label, style = MaterialTheme.typography.bodyLarge)
                        Text(app.packageName, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Mégse") } },
    )
}
