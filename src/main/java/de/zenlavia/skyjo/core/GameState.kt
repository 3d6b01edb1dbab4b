/*
 * Turns a server JSON object into an immutable snapshot of the game and answers simple questions
 * about it. from reads every key with opt getters, so a missing key becomes 0, an empty string, an
 * empty list or a null card, unless an explicit default is given (closer and winner -1, target
 * 100, cols 4, rows 3). Slot.from builds the grid entries and Card.from builds the cards.
 */
package de.zenlavia.skyjo.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * Snapshot des Spielzustands.
 */
data class GameState(
    val room: String,
    val you: Int,
    val names: List<String>,
    val online: List<Boolean>,
    val phase: String,
    val turn: Int,
    val grids: List<List<Slot>>,
    val hidden: List<Int>,
    val open: List<Int>,
    val sums: List<Int>,
    val deckCount: Int,
    val discardTop: Card?,
    val drawn: Card?,
    val drawnFrom: String,
    val closer: Int,            // -1 = niemand geschlossen
    val round: Int,
    val totals: List<Int>,
    val roundPts: List<Int>,
    val doubled: List<Boolean>,
    val winner: Int,
    val ready: List<Boolean>,
    val waiting: Boolean,
    val log: List<String>,
    val target: Int,
    val cols: Int,
    val gridCols: List<Int>,
    val rows: Int,
) {
    /**
     * Mirrors the seat index for two seats: you 0 gives 1, and you 1 gives 0.
     */
    val opponent: Int get() = 1 - you
    val myTurn: Boolean get() = turn == you
    /**
     * Only the two end phases count as over; any other phase string, including the empty default,
     * counts as a running round.
     */
    val over: Boolean get() = phase == "roundEnd" || phase == "matchEnd"

    /**
     * An out-of-range seat returns an empty list instead of throwing.
     */
    fun grid(p: Int): List<Slot> = if (p in grids.indices) grids[p] else emptyList()

    /** Spalten des jeweiligen Grids (ohne Eintrag gilt [cols]), mindestens 1. */
    fun colsOf(p: Int): Int = (gridCols.getOrNull(p) ?: cols).coerceAtLeast(1)

    companion object {
        // A null array yields length 0, so the range is empty and a!! is never reached.
        private fun ints(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getInt(it) }
        private fun bools(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getBoolean(it) }
        private fun strs(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getString(it) }

        fun from(o: JSONObject): GameState {
            val g = o.optJSONArray("grids")
            // Each entry is one player's grid as a flat list of slots. A missing key gives no
            // grids, but a non-array entry makes getJSONArray throw a JSONException.
            val grids = (0 until (g?.length() ?: 0)).map { p ->
                val row = g!!.getJSONArray(p)
                (0 until row.length()).map { Slot.from(row.getJSONObject(it)) }
            }
            // The explicit defaults for closer and winner use -1 to mean nobody.
            return GameState(
                room = o.optString("room"),
                you = o.optInt("you"),
                names = strs(o.optJSONArray("names")),
                online = bools(o.optJSONArray("online")),
                phase = o.optString("phase"),
                turn = o.optInt("turn"),
                grids = grids,
                hidden = ints(o.optJSONArray("hidden")),
                open = ints(o.optJSONArray("open")),
                sums = ints(o.optJSONArray("sums")),
                deckCount = o.optInt("deckCount"),
                discardTop = o.optJSONObject("discardTop")?.let { Card.from(it) },
                drawn = o.optJSONObject("drawn")?.let { Card.from(it) },
                drawnFrom = o.optString("drawnFrom"),
                closer = o.optInt("closer", -1),
                round = o.optInt("round"),
                totals = ints(o.optJSONArray("totals")),
                roundPts = ints(o.optJSONArray("roundPts")),
                doubled = bools(o.optJSONArray("doubled")),
                winner = o.optInt("winner", -1),
                ready = bools(o.optJSONArray("ready")),
                waiting = o.optBoolean("waiting"),
                log = strs(o.optJSONArray("log")),
                target = o.optInt("target", 100),
                cols = o.optInt("cols", 4),
                gridCols = ints(o.optJSONArray("gridCols")),
                rows = o.optInt("rows", 3),
            )
        }
    }
}
