package net.priredex.www.priredex

import net.priredex.www.priredex.features.main.MainActivity
import net.priredex.www.priredex.features.main.RoutingActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherRoutesToMainActivity() {
        val routing = Robolectric.buildActivity(RoutingActivity::class.java).setup().get()
        val next = shadowOf(routing).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        Robolectric.buildActivity(MainActivity::class.java, next).setup()
    }
}
