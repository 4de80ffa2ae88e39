package com.valritec.bodyweightconnect

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    private val channel = "com.valritec.bodyweightconnect/launchActivity"

    @Test
    fun unknownMethodIsNotImplemented() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var reply = ""
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send(channel, MethodCall("battery", "[]"),
            object : MethodChannel.Result {
                override fun success(result: Any?) { reply = "success $result" }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error" }
                override fun notImplemented() { reply = "not implemented" }
            })
        assertEquals("not implemented", reply)
    }
}
