package com.daltetix.qipao.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import com.daltetix.qipao.network.StandIn
import java.io.File
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: starts the app here as a phone would, under Robolectric. The stand-in server from
 * stubs/ starts on a free port with qipao.api.origin pointing at it, QipaoApp is created,
 * MainActivity launched and resumed; the screen's texts are printed and the screen is saved as
 * target/start.png. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
class AppStart {
    @After fun close() = Screen.closeAll()

    @Test fun start() {
        println("stand-in server: " + StandIn.server.origin())
        val screen = Screen()
        screen.texts().forEach(::println)
        val view = screen.activity.window.decorView
        val png = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(png))
        File("target/start.png").outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved: target/start.png")
    }
}
