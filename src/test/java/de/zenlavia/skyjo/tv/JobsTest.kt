package de.zenlavia.skyjo.tv

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class JobsTest {
    private lateinit var tv: Remote

    @After fun close() = tv.close()

    @Test fun startShowsLobbyAndLoadsArt() {
        tv = Remote()
        assertTrue(tv.until { tv.shows("▲▼ Auswahl · OK bestätigen") })
        println(tv.texts())
    }
}
