package de.zenlavia.skyjo.tv

import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.lifecycle.lifecycleScope
import de.zenlavia.skyjo.core.CardArt
import de.zenlavia.skyjo.core.FlightLayer
import de.zenlavia.skyjo.core.GameClient
import de.zenlavia.skyjo.core.Server
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Einstiegspunkt der Fernseh-App. Diese Activity verdrahtet Client, Kartenbilder und Vollbild,
 * baut den Bildschirm über `setContent` und leitet Tasten an den [AppState] weiter.
 */
class MainActivity : ComponentActivity() {
    companion object {
        /// Fest eingetragener Server-Standort.
        const val SERVER = "https://game-server.example"
    }

    /**
     * Set in onCreate before any key can arrive, so onKeyDown can read it without a check.
     */
    private lateinit var app: AppState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bildschirm nicht dimmen oder sperren, solange dieses Fenster sichtbar ist.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The launch setting "server" points the app at another game server.
        val server = intent.getStringExtra("server") ?: Server.BASE
        val gameClient = GameClient(this, server)
        val cardArt = CardArt(server)
        app = AppState(gameClient, lifecycleScope)

        // Every state the client reports goes through app.track as well as the state flow
        // collected below.
        gameClient.onState = { state -> app.track(state) }
        // Runs in lifecycleScope, so loading stops when the activity is destroyed; images arrive
        // through cardArt.images.
        lifecycleScope.launch { cardArt.loadAll() }

        setContent {
            val scope = rememberCoroutineScope()
            val state by gameClient.state.collectAsState()
            val keepArmed by gameClient.keepArmed.collectAsState()
            val art by cardArt.images.collectAsState()

            // Kartenbilder gelten als bereit, sobald mindestens 16 geladen sind.
            LaunchedEffect(art) { app.artReady = art.size >= 16 }

            // Restarts on every new state or keep-armed change, and a running refresh is cancelled
            // first.
            LaunchedEffect(state, keepArmed) { app.refresh(state, keepArmed) }

            // Ist die Partie vorbei und fliegt keine Karte mehr, kurz warten und dann das Ergebnis zeigen.
            val quiet = app.moves.legs.isEmpty()
            // Keyed on both values: if a flight starts during the 1.2 s wait, quiet turns false
            // and the pending delay is cancelled.
            LaunchedEffect(state?.over, quiet) {
                if (state?.over == true && quiet) {
                    delay(1_200)
                    app.showResult()
                }
            }

            // Den gespeicherten Raum vorbelegen und das Beitreten verdrahten.
            LaunchedEffect(Unit) {
                // Only a saved code of exactly four characters is prefilled; anything else leaves
                // the code empty.
                gameClient.savedRoom
                    ?.takeIf { it.length == 4 }
                    ?.let { saved -> app.code = saved.toCharArray() }
                app.onJoin { room ->
                    if (app.joining) return@onJoin
                    app.joining = true
                    app.joinError = null
                    scope.launch {
                        runCatching { gameClient.join(scope, room, "") }
                            .onSuccess { app.enterGame() }
                            .onFailure { error ->
                                app.joinError = error.message ?: "Beitreten fehlgeschlagen"
                            }
                        // Reached after either outcome, so a failed join can be retried.
                        app.joining = false
                    }
                }
            }

            val rootModifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.linearGradient(listOf(Color(0xFF1D3352), Color(0xFF16263F), Color(0xFF101827)))
                )
                // Merkt sich den Ursprung der Wurzel im Fenster für die Flugkoordinaten.
                .onGloballyPositioned { coords -> app.geo.origin = coords.positionInWindow() }
            Box(modifier = rootModifier, contentAlignment = Alignment.Center) {
                // A local copy lets the null check smart-cast the delegated state.
                val game = state
                if (app.inGame && game != null) {
                    TableScreen(game, art, app, keepArmed)
                } else {
                    LobbyScreen(app, art)
                }
                // Box draws later children on top, so flights appear above both screens.
                FlightLayer(
                    app.moves.legs,
                    art,
                    app.geo,
                    { step -> app.moves.step = step },
                    { app.moves.clear() },
                )
                // Drawn last, above flights; with no game the result overlay shows nothing.
                when (app.overlay) {
                    Overlay.RULES -> OverlayScrim { RULES_LAMBDA() }
                    Overlay.LOG -> LogOverlay(game?.log.orEmpty())
                    Overlay.RESULT -> game?.let { ResultOverlay(it) }
                    Overlay.NONE -> Unit
                }
            }
        }
    }

    /**
     * Zurück geht zuerst an [AppState.onBack], alle anderen Tasten an [AppState.onKey];
     * was dort nicht behandelt wird, übernimmt das System.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return if (app.onBack()) true else super.onKeyDown(keyCode, event)
        }
        return if (app.onKey(keyCode)) true else super.onKeyDown(keyCode, event)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The bars can come back while focus is elsewhere, so they are hidden again each time
        // focus returns.
        if (hasFocus) hideSystemBars()
    }

    /**
     * Versteckt die Systemleisten.
     */
    private fun hideSystemBars() {
        // insetsController exists only from API 30; older versions use the deprecated flags.
        if (Build.VERSION.SDK_INT >= 30) {
            window.insetsController?.hide(WindowInsets.Type.systemBars())
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                )
        }
    }
}
