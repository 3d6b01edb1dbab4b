/*
 * Holds the server's base address as a single shared constant.
 */
package de.zenlavia.skyjo.core

object Server {
    const val BASE = "https://cards.example"
}
