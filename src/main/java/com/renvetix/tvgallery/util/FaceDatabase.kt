package com.renvetix.tvgallery.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.RectF
import android.media.FaceDetector
import android.net.Uri

import androidx.annotation.WorkerThread
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.RequestOptions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.util.concurrent.ExecutionException

class FaceDatabase private constructor (context: Context) : ViewModel() {

  val LOG_TAG = "FaceDatabase"

  private val database: MutableMap<Uri, ImageData> = HashMap()
  private val context : Context = context.applicationContext

  companion object : SingletonHolder<FaceDatabase, Context>(::FaceDatabase)


  fun hasFace(uri: Uri): Boolean {
    return database[uri]?.hasFace ?: false
  }

  /**
   * Needs a finished result for uri, or the !! throws; check hasFace first. Scales from sample
   * pixels to the target size, e.g. sample 640x480 and target 1280x960 give factors of 2.
   */
  fun getFaceRect(uri: Uri, targetRect: RectF): RectF {
    val data = database[uri]!!
    val widthFactor = targetRect.width() / data.sampleWidth
    val heightFactor = targetRect.height() / data.sampleHeight

    return RectF(
      data.faceBounds.left * widthFactor,
      data.faceBounds.top * heightFactor,
      data.faceBounds.right * widthFactor,
      data.faceBounds.bottom * heightFactor
    )
  }

  /**
   * The map holds only finished results, so a repeat call before detection ends starts another
   * detection.
   */
  fun preload(uri: Uri) {
    if (database.containsKey(uri)) {
      return
    }
    // Detect faces asynchronously and cache the result
    viewModelScope.launch {
      try {
        val data = findFaces(uri)
        database[uri] = data
      } catch (e: ExecutionException) {
        // An image that can't be loaded gets no result, so it has no face
      }
    }
  }

  private suspend fun findFaces(uri: Uri): ImageData {
    return withContext(Dispatchers.Default) {
      val bitmap = loadBitmap(uri)
      val faceArea = findFacesAreaFallback(bitmap)
      ImageData(bitmap.width, bitmap.height, faceArea)
    }
  }

  private fun findFacesAreaFallback(bitmap: Bitmap): RectF {
    val faceArea = RectF()
    val maxFaces = 4
    val faceDetector = FaceDetector(bitmap.width, bitmap.height, maxFaces)
    val faces = arrayOfNulls<FaceDetector.Face>(maxFaces)
    // Empty slots get a zero-size rect, which union ignores.
    if (faceDetector.findFaces(bitmap, faces) > 0) {
      // Merge all found faces into one rectangle
      val eyesPosition = PointF()
      val faceRect = RectF()
      for (face in faces) {
        face?.getMidPoint(eyesPosition)
        val distance = face?.eyesDistance() ?: 0f
        faceRect.set(eyesPosition.x - distance, eyesPosition.y - distance,
          eyesPosition.x + distance, eyesPosition.y + distance)
        faceArea.union(faceRect)
      }
      // Negative inset grows each side by half, doubling the size around the same centre: 100x80
      // becomes 200x160, then is clipped to the bitmap.
      faceArea.inset(-faceArea.width() / 2, -faceArea.height() / 2)
      faceArea.intersect(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
    }
    return faceArea
  }


  /**
   * get() blocks until decoding ends. FaceDetector needs an RGB_565 bitmap with readable pixels,
   * hence no hardware config. RGB_565 is only preferred: an image with alpha decodes to another
   * config and is copied. The size bound keeps detection work small.
   */
  @WorkerThread
  private fun loadBitmap(uri: Uri): Bitmap {
    return Glide.with(context)
      .asBitmap()
      .load(uri)
      .apply(RequestOptions
          .formatOf(DecodeFormat.PREFER_RGB_565)
          .disallowHardwareConfig()
      )
      .submit(640, 480)
      .get() // will be called from a worker thread
      .let { if (it.config == Bitmap.Config.RGB_565) it else it.copy(Bitmap.Config.RGB_565, false) }
  }

  private class ImageData(val sampleWidth: Int, val sampleHeight: Int, val faceBounds: RectF) {
    val hasFace get() = !faceBounds.isEmpty
  }
}
