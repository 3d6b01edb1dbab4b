package de.zenlavia.skyjo.core

import org.json.JSONObject

// A card on a pile or in the hand; the value is null while it lies face down.
data class Card(val id: Int, val value: Int?) {
    companion object {
        /**
         * Read like [Slot.from]: an absent or null "val" yields null, an absent "id" 0.
         */
        fun from(o: JSONObject) = Card(
            id = o.optInt("id"),
            value = if (o.has("val") && !o.isNull("val")) o.getInt("val") else null
        )
    }
}
