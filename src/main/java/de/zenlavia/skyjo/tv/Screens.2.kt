package de.zenlavia.skyjo.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.zenlavia.skyjo.core.Ink
import de.zenlavia.skyjo.core.Label

// lobby

@Composable
fun LobbyScreen(app: AppState, art: Map<String, ImageBitmap>) {
    Row(
        Modifier.fillMaxSize().padding(horizontal = 54.dp, vertical = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(40.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.CenterVertically
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Label("ZWÖLF KARTEN, UND KEINE DAVON KENNST DU", 11.dp, Ink.gold, FontWeight.Bold, TextAlign.Center)
            Spacer(Modifier.height(8.dp)); Label("SKYJO", 44.dp, Ink.goldLight, FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Label("Tausche Hohes gegen Niedriges und sammle drei gleiche in einer Spalte.", 15.dp, Ink.dim,
                align = TextAlign.Center, modifier = Modifier.width(400.dp))
            Spacer(Modifier.height(18.dp))
            Panel(pad = 16.dp) {
                val s = app
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // lobbyRow picks the focused item: 0 quick game, 1 room code, 2 rules.
                    TvButton("Schnelles Spiel", s.lobbyRow == 0, Modifier.width(392.dp))
                    Spacer(Modifier.height(12.dp)); Label("— oder gemeinsam im Raum —", 13.dp, Ink.dim); Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Row 1 has five focus stops: columns 0–3 select a code character in the
                        // box, and column 4 is the join button, so the box shows no cursor then.
                        CodeBox(s.code, if (s.lobbyRow == 1) s.lobbyCol.takeIf { it < 4 } else null, s.editingCode)
                        Spacer(Modifier.width(12.dp))
                        TvButton("Beitreten", s.lobbyRow == 1 && s.lobbyCol == 4)
                    }
                    Spacer(Modifier.height(12.dp)); TvButton("Spielregeln", s.lobbyRow == 2, Modifier.width(392.dp))
                }
            }
            Spacer(Modifier.height(14.dp))
            // Only one status line is shown, by priority: joining, then join error, then art
            // loading, then the key hints for code editing or menu navigation.
            when {
                app.joining -> Label("Verbinde…", 14.dp, Ink.dim)
                // The null check above is on a property read, so the error is read again here and
                // asserted non-null.
                app.joinError != null -> Label(app.joinError!!, 14.dp, Ink.bad)
                !app.artReady -> Label("Kartenbilder werden geladen…", 14.dp, Ink.dim)
                app.editingCode -> KeyHint("▲▼ Zeichen · ◀▶ Stelle · OK fertig")
                else -> KeyHint("▲▼ Auswahl · OK bestätigen")
            }
        }
        LobbyArt(art)
    }
}
