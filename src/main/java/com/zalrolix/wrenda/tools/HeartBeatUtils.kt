package com.zalrolix.wrenda.tools

import android.os.Handler
import android.os.Looper
import com.alnoro.wrenda.commonlibrary.tools.Logger
import com.zalrolix.wrenda.helper.HttpHelper
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI
import org.json.JSONObject

/**
 * Overview:
 * A utility class for managing and sending periodic heartbeats.
 *
 * This class handles scheduling periodic requests to the server and allows for
 * starting and stopping the heartbeat. The callback passed to `startHeartBeat` is
 * notified once with the result of the first heartbeat and then cleared.
 *
 * How to Use:
 * 1. Call `startHeartBeat(heartKey, callback)` to initiate the heartbeat process.
 * 2. Implement the `HeartBeatCallback` interface to handle feedback:
 *      - Use `onSuccess(json)` to react when a heartbeat succeeds.
 *      - Use `onFailed(json)` to manage failed heartbeat attempts.
 * 3. Call `stopHeartBeat()` to stop sending heartbeats when they are no longer needed.
 *
 * Heartbeat Intervals:
 * - The first heartbeat is posted to the main thread right away when `startHeartBeat` is called.
 * - Subsequent heartbeats adjust the interval based on the server response (`update_time` parameter).
 *   The value is given in seconds; if it is missing or not positive, the current interval
 *   is kept (300 seconds / 5 minutes by default).
 *
 * Server Response Parameters (inside `pb_books_editing`):
 * - `result` (boolean): Indicates whether the heartbeat succeeded (true) or failed (false).
 * - `update_time` (integer, optional): Specifies the interval (in seconds) for the next heartbeat.
 */

object HeartBeatUtils {

    /**
     * All scheduling runs on the main looper, so heartbeat requests start from the main thread
     * whichever thread calls startHeartBeat.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var callback: HeartBeatCallback? = null
    private var heartBeatKey: String? = null
    /**
     * Five minutes in milliseconds (1000 * 60 * 5 = 300000), kept until a successful response
     * supplies a positive update_time.
     */
    private var heartBeatInterval = 1000L * 60 * 5L
    private var isHeartBeatRunning = false

    private val heartBeatTask = Runnable {
        sendHeartBeat()
    }

    /**
     * Start sending heartbeat data with the specified key.
     * @param heartKey The identifier for the heartbeat session.
     */
    fun startHeartBeat(heartKey: String?, callback: HeartBeatCallback?) {
        this.heartBeatKey = heartKey
        this.callback = callback
        isHeartBeatRunning = true
        // Posts at once without removing earlier posts, so calling start twice before a response
        // can leave two heartbeat chains running.
        handler.post(heartBeatTask)
    }

    /**
     * Stop sending heartbeat data.
     */
    fun stopHeartBeat() {
        // Passing null clears every pending post on this handler, which includes any delayed retry
        // or next heartbeat.
        isHeartBeatRunning = false
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Send a heartbeat request.
     */
    private fun sendHeartBeat() {
        PhotoBookAPI.getsInstance().selfServiceHeartBeat(heartBeatKey, HeartBeatApiCallBack())
    }

    /**
     * Callback interface to report heartbeat success or failure.
     */
    interface HeartBeatCallback {
        /**
         * Called when heartbeat fails.
         */
        fun onFailed(json: JSONObject?)

        /**
         * Called when heartbeat succeeds.
         */
        fun onSuccess(json: JSONObject?)
    }


    private class HeartBeatApiCallBack : PhotoBookAPI.APICallBack() {
        override fun onSuccess(json: JSONObject?) {
            Logger.i("HeartBeatUtils","json $json")
            if (json != null) {
                val pbBooksEditing = json.optJSONObject("pb_books_editing")
                if (pbBooksEditing != null) {
                    val result = pbBooksEditing.optBoolean("result")
                    if (result) {
                        // update_time is in seconds; a missing, zero or negative value keeps the
                        // previous interval, e.g. 120 becomes 120000 ms.
                        if (pbBooksEditing.optInt("update_time") > 0) {
                            heartBeatInterval = pbBooksEditing.optInt("update_time").toLong() *1000
                        }
                        // The next beat is only scheduled on success, so a failed response ends
                        // the cycle unless onFailed reschedules.
                        if (isHeartBeatRunning) {
                            handler.postDelayed(heartBeatTask, heartBeatInterval)
                        }
                        callback?.onSuccess(json)
                        // The caller hears only about the first result; later beats run silently.
                        callback = null
                    } else {
                        onFailed(json)
                    }
                } else {
                    // pbBooksEditing is null here, so onFailed receives null and reports nothing
                    // to retry on.
                    onFailed(pbBooksEditing)
                }
            } else {
                onFailed(null)
            }
        }

        override fun onFailed(json: JSONObject?) {
            var jsonReport = json
            val pbBooksEditing = json?.optJSONObject("pb_books_editing")
            if (pbBooksEditing != null) {
                jsonReport = pbBooksEditing

                // Error 17 never triggers a retry, even when the server-unavailable flag is also
                // set.
                if (!(pbBooksEditing.has("error") && pbBooksEditing.optInt("error") == 17)) {
                    // Only a server-unavailable response retries; every other failure stops the
                    // heartbeat until startHeartBeat is called again.
                    if (pbBooksEditing.optBoolean(HttpHelper.kRepFPServerUnavailable)) {
                        // If the server is not available, try again delayed
                        if (isHeartBeatRunning) {
                            handler.postDelayed(heartBeatTask, heartBeatInterval)
                        }
                    }
                }
            }
            // Reports the inner pb_books_editing object when present, otherwise whatever was
            // passed in, which may be null.
            callback?.onFailed(jsonReport)
            callback = null
        }
    }
}
