/*
 * Runs the app's single screen and imports shared PDF invoices. On creation the activity loads the
 * PDF library's resources, schedules two background workers, asks for notification permission
 * where needed, and stores the launch intent in Compose state. AppRoot handles that state when it
 * is set: a share intent carrying a stream Uri is imported through importInvoicePdf, and the
 * intent is then cleared through onIntentConsumed. AppRoot also runs a one-second ticker that
 * redraws three tabs. A separate counter redraws the bookkeeping tab only after an import.
 */
package hu.talvavio.futarfigyelo

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    // The intent that AppRoot has yet to handle: the launch intent, then each later one.
    private var pendingIntent by mutableStateOf<Intent?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // PdfTextExtractor reads through pdfbox-android, which needs its resources loaded first.
        PDFBoxResourceLoader.init(applicationContext)
        // Both workers are scheduled on every onCreate, which includes activity recreation.
        UpdateCheckWorker.schedule(this)
        TaxDeadlineWorker.schedule(this)
        // Notification permission is requested at runtime only from API 33 onward; older versions
        // have no runtime check for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        // This is assigned before setContent, so the first composition already sees the launch
        // intent.
        pendingIntent = intent
        setContent {
            FutarFigyeloTheme {
                AppRoot(incomingIntent = pendingIntent, onIntentConsumed = { pendingIntent = null })
            }
        }
    }

    /**
     * The activity is reused, so a later share arrives here. Writing the state recomposes AppRoot
     * and restarts the keyed LaunchedEffect with the new intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        pendingIntent = intent
    }
}

@Composable
fun AppRoot(incomingIntent: Intent?, onIntentConsumed: () -> Unit) {
    val context = LocalContext.current
    var tab by remember { mutableStateOf(Tab.TODAY) }
    // Folyamatos frissítéshez 1 másodpercenként ticket ad ki
    var tick by remember { mutableStateOf(0) }
    // Külön ticket a könyvelés-fül frissítéséhez (új import esetén)
    var bookkeepingRefresh by remember { mutableStateOf(0) }

    // The loop runs until AppRoot leaves composition, which cancels delay. Each pass increments
    // tick, which recomposes the tabs that read it.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            tick++
        }
    }

    // Megosztott PDF fogadása: ha egy ACTION_SEND intent-tel felugrik az app,
    // azonnal importáljuk, és a Könyvelés fülre ugrunk, hogy rögtön lássuk az eredményt.
    LaunchedEffect(incomingIntent) {
        // A null value means nothing is pending. Clearing the state also restarts this effect with
        // null, and that run exits here.
        val intent = incomingIntent ?: return@LaunchedEffect
        // Intents other than a share, such as a normal launcher start, are cleared without any
        // action.
        if (intent.action != Intent.ACTION_SEND) {
            onIntentConsumed()
            return@LaunchedEffect
        }
        // A share without a Uri in EXTRA_STREAM is also cleared, and the tab stays unchanged.
        val uri = intent.getParcelableExtraCompat() ?: run {
            onIntentConsumed()
            return@LaunchedEffect
        }
        // The tab switches before the import starts, so the bookkeeping screen is already visible
        // while the file is read.
        tab = Tab.BOOKKEEPING
        // PDF reading and storage run on the IO dispatcher. If a new intent replaces this one
        // mid-import, the effect is cancelled when withContext returns. This run then shows no
        // Toast and does not refresh.
        val msg = withContext(Dispatchers.IO) { importInvoicePdf(context, uri) }
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        // Incrementing the counter makes BookkeepingScreen reload and show the new entry.
        // onIntentConsumed runs last, so the state is cleared only after the work is done.
        bookkeepingRefresh++
        onIntentConsumed()
    }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        bottomBar = {
            FloatingBottomBar(selected = tab, onSelect = { tab = it })
        }
    ) { innerPadding ->
        Box(modifier = Modifier.padding(bottom = innerPadding.calculateBottomPadding())) {
            when (tab) {
                Tab.TODAY -> TodayScreen(tick = tick)
                Tab.HISTORY -> HistoryScreen(tick = tick)
                // This tab gets its own counter instead of the one-second tick, so it redraws only
                // after imports, including ones it starts itself through onImported.
                Tab.BOOKKEEPING -> BookkeepingScreen(tick = bookkeepingRefresh, onImported = { bookkeepingRefresh++ })
                Tab.SETTINGS -> SettingsScreen(tick = tick)
            }
        }
    }
}

// Importálja a Wolt-számlát egy Uri-ból,
// és egy felhasználó-barát visszajelző üzenetet ad vissza a Toast-hoz.
fun importInvoicePdf(context: Context, uri: Uri): String {
    // Each stage returns a ready-made message on failure: unreadable PDF, unrecognised content, or
    // a duplicate. The caller therefore always gets text it can show.
    val pdfRawText = PdfTextExtractor.extractText(context, uri)
        ?: return "Nem sikerült megnyitni a PDF-et."

    val invoice = WoltInvoiceParser.parse(pdfRawText)
        ?: return "Ez nem egy felismerhető Wolt kifizetési PDF, vagy hiányoznak belőle az adatok."

    // addIfNew returns false when the invoice is already stored, and the duplicate message below
    // is chosen.
    val added = InvoiceStore.addIfNew(context, invoice)
    return if (added) {
        "Importálva: ${formatHuf(invoice.total)} (${invoice.periodStart}–${invoice.periodEnd})"
    } else {
        "Ez a fuvarozási időszak már korábban importálva volt."
    }
}

@Composable
private fun FloatingBottomBar(selected: Tab, onSelect: (Tab) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 14.dp)
            .shadow(
                elevation = 18.dp,
                shape = RoundedCornerShape(28.dp),
                ambientColor = AppPrimary.copy(alpha = 0.25f)
            )
            .clip(RoundedCornerShape(28.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(6.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // One item is drawn per enum constant, in declaration order. Each has weight 1, so all
        // items share the width equally.
        Tab.values().forEach { t ->
            val isSelected = t == selected
            BottomBarItem(tab = t, isSelected = isSelected, onClick = { onSelect(t) }, modifier = Modifier.weight(1f))
        }
    }
}

@Composable
private fun BottomBarItem(tab: Tab, isSelected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The pill and content colors animate over 220 ms. The pill width uses the default spring,
    // going from 40 dp to 60 dp when the item is selected.
    val pillColor by animateColorAsState(
        targetValue = if (isSelected) AppPrimaryContainer else Color.Transparent,
        animationSpec = tween(220),
        label = "pill"
    )
    val contentColor by animateColorAsState(
        targetValue = if (isSelected) AppPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
        animationSpec = tween(220),
        label = "content"
    )
    val pillWidth by animateDpAsState(
        targetValue = if (isSelected) 60.dp else 40.dp,
        label = "pillWidth"
    )
    // With indication set to null there is no ripple, so the pill animation is the only tap
    // feedback.
    val interaction = remember { MutableInteractionSource() }

    Column(
        modifier = modifier.clickable(interactionSource = interaction, indication = null, onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .height(34.dp)
                .width(pillWidth)
                .clip(RoundedCornerShape(999.dp))
                .background(pillColor),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = tab.icon,
                contentDescription = tab.label,
                modifier = Modifier.size(20.dp),
                tint = contentColor
            )
        }
        Text(
            text = tab.label,
            color = contentColor,
            fontSize = 10.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

// Android 13 (API 33) felett a getParcelableExtra új, típusbiztos API-ját használja, régen pedig a régit.
@Suppress("DEPRECATION")
private fun Intent.getParcelableExtraCompat(): Uri? {
    // The typed overload exists from API 33. Both branches return null when the extra is missing
    // or is not a Uri.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
    } else {
        // This older overload is deprecated, which the Suppress annotation covers.
        getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
    }
}
