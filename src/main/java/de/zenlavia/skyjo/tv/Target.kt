/*
 * Kinds of focus target: grid slot, pile, action or head entry. As data classes they compare by
 * value, so Nav can find them with indexOf.
 */
package de.zenlavia.skyjo.tv

import de.zenlavia.skyjo.core.ActionId

/** Where the focus stands. */
sealed interface Target {
    data class Cell(val slot: Int) : Target
    data class Pile(val deck: Boolean) : Target
    data class Act(val id: ActionId) : Target
    data class Head(val index: Int) : Target
}
