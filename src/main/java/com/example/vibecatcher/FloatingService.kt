/*
 * Runs a foreground service that turns a screen-capture grant into a mirror of the display and
 * floats a draggable button over other apps. onStartCommand builds the MediaProjection from the
 * DATA_INTENT and RESULT_CODE extras. It routes a VirtualDisplay into an ImageReader, and the
 * reader keeps only the newest frame in latestFrame. A tap copies that frame into a Bitmap, shows
 * a scan overlay and sends the bitmap to GeminiClient; the answer or error then replaces the scan
 * with a result card. Dropping the button on the dustbin stops the service, and onDestroy removes
 * the overlays and releases the capture.
 */
package com.example.vibecatcher

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import kotlin.math.abs

/**
 * The floating button over other apps. A tap sends the newest frame of the screen capture that
 * MainActivity obtained to Gemini and shows the generated prompt in a result card; dropping the
 * button on the dustbin stops the service.
 */
class FloatingService : Service() {
    private lateinit var windowManager: WindowManager
    private val mainHandler = Handler(Looper.getMainLooper())
    private val geminiClient = GeminiClient(GEMINI_API_KEYS, GEMINI_ENDPOINT)
    private var mediaProjection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    /** Receives the mirrored screen; only its newest frame is kept. */
    var imageReader: ImageReader? = null
        private set
    /**
     * Each new frame closes the one it replaces, so at most one image stays held here, within the
     * reader's limit of two.
     */
    private var latestFrame: Image? = null
    private var floatingIcon: View? = null
    private var dustbin: View? = null
    private var scanView: View? = null
    private var resultCard: View? = null

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * A later start with a new grant tears down the old capture first, but keeps the existing
     * button.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "PromptLens overlay", NotificationManager.IMPORTANCE_LOW))
        // The service goes foreground before getMediaProjection, which Android requires for screen
        // capture.
        startForeground(1, Notification.Builder(this, CHANNEL_ID).setContentTitle("PromptLens is active")
            .setSmallIcon(android.R.drawable.ic_menu_camera).build())

        val data = intent?.getParcelableExtra<Intent>("DATA_INTENT")
        val projectionManager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val projection = data?.let { projectionManager.getMediaProjection(intent.getIntExtra("RESULT_CODE", 0), it) }
        // Without a grant there is nothing to capture, so the service stops and asks not to be
        // restarted.
        if (projection == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        releaseCapture()
        mediaProjection = projection
        // Android 14 wants the callback before the virtual display, and one display per projection.
        projection.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() {
                // releaseCapture clears mediaProjection before calling stop, so this check ignores
                // onStop from a projection that was released or replaced. Only the current
                // projection ending, for example when the user stops sharing, stops the service.
                if (mediaProjection === projection) stopSelf()
            }
        }, mainHandler)
        val metrics = resources.displayMetrics
        // RGBA_8888 matches the ARGB_8888 bitmap in captureScreen, four bytes per pixel.
        val reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2)
        reader.setOnImageAvailableListener({
            // Runs on the main thread, like captureScreen, so latestFrame is only touched from one
            // thread.
            val frame = it.acquireNextImage()
            latestFrame?.close()
            latestFrame = frame
        }, mainHandler)
        imageReader = reader
        virtualDisplay = projection.createVirtualDisplay("PromptLensCapture", metrics.widthPixels, metrics.heightPixels,
            metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, mainHandler)
        if (floatingIcon == null) showFloatingIcon()
        return START_NOT_STICKY
    }

    /**
     * A null root leaves the view's placement entirely to overlayParams.
     */
    private fun addOverlay(layout: Int, gravity: Int, y: Int = 0): View {
        val view = LayoutInflater.from(this).inflate(layout, null)
        windowManager.addView(view, overlayParams(gravity, y))
        return view
    }

    /**
     * With TOP or START gravity, as the floating button uses, x and y are offsets from the
     * top-left corner, which the drag code relies on; FLAG_NOT_FOCUSABLE lets keys and outside
     * touches reach the app underneath.
     */
    private fun overlayParams(gravity: Int, y: Int) = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT
    ).also { it.gravity = gravity; it.y = y }

    @SuppressLint("ClickableViewAccessibility")
    private fun showFloatingIcon() {
        val icon = addOverlay(R.layout.floating_icon, Gravity.TOP or Gravity.START, 200)
        val params = icon.layoutParams as WindowManager.LayoutParams
        var startX = 0
        var startY = 0
        var downX = 0f
        var downY = 0f
        icon.setOnClickListener { captureAndGenerate() }
        // The listener consumes every event, so the click listener above only runs through
        // performClick on a lift that ended no drag.
        icon.setOnTouchListener { v, event ->
            val dx = event.rawX - downX
            val dy = event.rawY - downY
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    startX = params.x
                    startY = params.y
                    downX = event.rawX
                    downY = event.rawY
                }
                // A drag starts once the summed distance passes DRAG_SLOP_PX; for example, dx 10
                // and dy -8 give 18 > 16. From then on a non-null dustbin keeps the gesture a
                // drag, even if the finger returns near its start.
                MotionEvent.ACTION_MOVE -> if (dustbin != null || abs(dx) + abs(dy) > DRAG_SLOP_PX) {
                    if (dustbin == null) dustbin = addOverlay(R.layout.layout_dustbin, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 48)
                    params.x = startX + dx.toInt()
                    params.y = startY + dy.toInt()
                    windowManager.updateViewLayout(v, params)
                }
                MotionEvent.ACTION_UP -> if (dustbin == null) v.performClick() else {
                    removeView(dustbin)
                    dustbin = null
                    if (isOverDustbin(event.rawX, event.rawY)) stopSelf()
                }
            }
            true
        }
        floatingIcon = icon
    }

    /** The dustbin sits at the bottom centre; a drop within DUSTBIN_ZONE_DP of it counts. */
    private fun isOverDustbin(x: Float, y: Float): Boolean {
        val metrics = resources.displayMetrics
        // For density 2.75 the zone is 330 px; on a 1080 x 2400 screen a drop counts when y > 2070
        // and x lies between 210 and 870.
        val zone = DUSTBIN_ZONE_DP * metrics.density
        return y > metrics.heightPixels - zone && abs(x - metrics.widthPixels / 2f) < zone
    }

    private fun captureAndGenerate() {
        val bitmap = captureScreen()
        // A non-null scanView means a request is in flight, so a second tap is ignored; only a
        // failed capture shows a message.
        if (scanView != null || bitmap == null) {
            if (bitmap == null) Toast.makeText(this, "Could not capture the screen", Toast.LENGTH_SHORT).show()
            return
        }
        removeView(resultCard)
        scanView = addOverlay(R.layout.layout_gemini_scan, Gravity.CENTER)
        // Both callbacks post to mainHandler, so overlays and the history write happen on the main
        // thread whichever thread the client calls back on.
        geminiClient.generatePrompt(bitmap, SYSTEM_PROMPT, object : GeminiClient.Callback {
            override fun onSuccess(text: String) {
                mainHandler.post {
                    // Only successful text is saved to history; an error is shown in the same card
                    // but not saved.
                    PromptHistory.add(this@FloatingService, text)
                    showResult(text)
                }
            }

            override fun onError(message: String) {
                mainHandler.post { showResult(message) }
            }
        })
    }

    /** Copies the newest frame into a Bitmap, dropping the row padding. */
    private fun captureScreen(): Bitmap? {
        val image = latestFrame ?: return null
        val plane = image.planes[0]
        // rowStride is in bytes, so dividing by the 4-byte pixelStride gives the padded row width.
        // For example, width 1080 with rowStride 4352 gives 1088, and the crop below trims the
        // extra 8 columns.
        val rowWidth = plane.rowStride / plane.pixelStride
        val padded = Bitmap.createBitmap(rowWidth, image.height, Bitmap.Config.ARGB_8888)
        // Rewinding makes the copy start at byte 0 even when the same frame was copied on an
        // earlier tap.
        padded.copyPixelsFromBuffer(plane.buffer.rewind())
        return Bitmap.createBitmap(padded, 0, 0, image.width, image.height)
    }

    private fun showResult(text: String) {
        removeView(scanView)
        scanView = null
        val card = addOverlay(R.layout.floating_result_card, Gravity.CENTER)
        card.findViewById<View>(R.id.progressLoading).visibility = View.GONE
        card.findViewById<TextView>(R.id.txtPromptResult).text = text
        card.findViewById<View>(R.id.btnCopy).setOnClickListener {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("PromptLensPrompt", text))
            Toast.makeText(this, "Prompt copied!", Toast.LENGTH_SHORT).show()
        }
        // Closing detaches the card but keeps it in resultCard; removeView skips detached views,
        // so removing it again later does nothing.
        card.findViewById<View>(R.id.btnClose).setOnClickListener { removeView(card) }
        resultCard = card
    }

    private fun removeView(view: View?) {
        if (view?.isAttachedToWindow == true) windowManager.removeView(view)
    }

    private fun releaseCapture() {
        // mediaProjection is cleared before stop, so the onStop callback does not stop the
        // service; the display is released before the reader it renders into is closed.
        val projection = mediaProjection
        mediaProjection = null
        virtualDisplay?.release()
        latestFrame?.close()
        latestFrame = null
        imageReader?.close()
        projection?.stop()
    }

    override fun onDestroy() {
        listOf(floatingIcon, dustbin, scanView, resultCard).forEach { removeView(it) }
        releaseCapture()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "promptlens_overlay"
        /**
         * Raw pixels, not dp, summed over both axes.
         */
        private const val DRAG_SLOP_PX = 16
        private const val DUSTBIN_ZONE_DP = 120
        /** Gemini's generateContent: the stand-in in stubs/ on this machine (see README). */
        const val GEMINI_ENDPOINT = "http://127.0.0.1:54321/v1/models/gemini-2.5-flash:generateContent"
        val GEMINI_API_KEYS = listOf("AIza-promptlens-key-1", "AIza-promptlens-key-2", "AIza-promptlens-key-3")
        const val SYSTEM_PROMPT = "Write one detailed AI image prompt for this screenshot: subject, style, light and mood."
    }
}
