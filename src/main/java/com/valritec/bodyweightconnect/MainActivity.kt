/*
 * Bridges a Flutter method channel to native screens, and configureFlutterEngine must register the
 * handler before Dart can call. "exercise" starts PoseActivity with the map's "data" string,
 * "getBatteryLevel" starts MapsActivity with the raw string argument under "Paths", "deleteFile"
 * answers at once, and any other method gets notImplemented. For the two launches, the pending
 * result is kept in dataResult and answered later in onActivityResult. Both launches use request
 * code 1, so their results pass the same check there.
 */
package com.valritec.bodyweightconnect

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import com.valritec.bodyweightconnect.data.ConstantValues
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

class MainActivity: FlutterActivity() {
    private val TAG: String = "MainActivity"
    private val channelName = "com.valritec.bodyweightconnect/launchActivity"
    private val dataKey = "data"
    private val exerciseMethod = "exercise"

    private var resultData: String = ""
    /**
     * Each incoming call overwrites this, so onActivityResult answers whichever call came last.
     * Because it is lateinit, reading it before any call throws.
     */
    private lateinit var dataResult: MethodChannel.Result
    private lateinit var channel: MethodChannel

    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        dataResult = result
        // This is null when the arguments are not a map or have no "data" key. The exercise branch
        // needs it non-null for its !! to pass.
        val data = (call.arguments as? Map<*, *>)?.get(dataKey) as String?
        if (call.method == exerciseMethod) {
            startPoseActivity(data!!)

        } else if (call.method == "getBatteryLevel") {
            val bundle = Bundle()
            // This method expects the arguments to be a bare String rather than a map, so data
            // above is null here.
            val coord : String = call.arguments as String;
            Log.i("MSG", "Received: "+coord)
            bundle.putString("Paths",coord)
            // The activity's own intent is replaced by the one that launches MapsActivity
            intent = Intent(this, MapsActivity::class.java)
            intent.putExtras(bundle)
            startActivityForResult(intent, reqCode)
            dataResult = result
        } else if (call.method == "deleteFile") {
            val filePath : String = call.arguments as String
            val file: File = File(filePath)
            if (file.exists()) {
                val deleted: Boolean = file.delete()
                if (deleted)  println("file Deleted :$filePath")
                else  println("file not Deleted :$filePath")
            }
            // Dart is answered whether a file is left at the path.
            result.success(!file.exists())
        }else {
            result.notImplemented()
        }

    }
    /**
     * Holds 1, the same value as reqCode, which is what onActivityResult checks.
     */
    private val requestCode = 1
    private fun startPoseActivity(data: String) {
        val intent = Intent(this, PoseActivity::class.java)
        intent.putExtra(ConstantValues.EXERCISE_DATA, data)
        startActivityForResult(intent, requestCode)

    }


    private val reqCode = 1

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        Log.d(TAG, "onActivityResult1: Checking channel begin")

        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName)
        channel.setMethodCallHandler { call, result -> onMethodCall(call, result) }
    }

    private fun deliverResultDelayed(data: String) {
        // Answers the Result saved by the most recent call.
        dataResult.success(data)
    }

    override fun getFlutterEngine(): FlutterEngine? {
        return super.getFlutterEngine()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        Log.d(TAG, "onActivityResult1: Checking channel")
        if (requestCode == reqCode) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // A RESULT_OK is expected to carry a data intent. The "result" extra wins over
                    // "success", and if neither is set Dart gets no answer.
                    val result = intent!!.getStringExtra("result")
                    val success = intent.getStringExtra("success")
                    result?.let {
                        // Handler() binds to this thread's looper, so the delayed answer runs on
                        // the main thread two seconds later.
                        val handler = Handler()
                        // Deliver the result after a delay
                        handler.postDelayed({
                            deliverResultDelayed(result)
                        }, 2000) // Delay for 2 seconds
                        resultData = result
                    } ?: run {
                        success?.let {
                            Log.d(TAG, "onActivityResult: $success")
                            dataResult.success(success)
                        }

                    }
                }
                Activity.RESULT_CANCELED -> {
                    Log.d(TAG, "onActivityResult: Checking intent is not null")
                    if (intent == null) {
                        Log.d(TAG, "onActivityResult: Checking intent null")
                    }
                    // A cancel answers Dart, with or without a data intent (back on the map has none).
                    dataResult.success("User pressed back button and want to discard the exercise")
                }
            }
        }
    }
}
