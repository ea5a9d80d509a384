// Host stand-in: Robolectric records the services that the app starts, binds and stops without
// running them. pump() runs them as Android would: a started service is created once and gets
// onStartCommand, a stopped one is destroyed, and a bound one is created and its binder handed to
// bindService.
package host

import android.app.Application
import android.app.Service
import android.content.ComponentName
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object Host {
    private val running = HashMap<String, ServiceController<out Service>>()
    private val bound = HashSet<Class<out Service>>()
    private var startId = 0

    /** The service that bindService hands out (created now, as BIND_AUTO_CREATE would). */
    fun bindable(app: Application, cls: Class<out Service>) {
        bound += cls
        val c = running.getOrPut(cls.name) { Robolectric.buildService(cls).create() }
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, cls), c.get().onBind(null))
    }

    fun pump(app: Application) {
        val shadow = shadowOf(app)
        while (true) {
            val intent = shadow.nextStartedService ?: break
            val cls = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            running.getOrPut(cls.name) { Robolectric.buildService(cls, intent).create() }.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = shadow.nextStoppedService ?: break
            running.remove(intent.component!!.className)?.destroy()
        }
        bound.filter { it.name !in running }.forEach { bindable(app, it) }
    }

    /** Destroys every service still running (end of a test). */
    fun stopAll() {
        running.values.forEach { runCatching { it.destroy() } }
        running.clear()
        bound.clear()
    }
}
