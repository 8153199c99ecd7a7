/*
 * Loads the community group QR image and keeps the decoded Bitmap on QipaoApiClient. Later calls
 * return that bitmap without touching the network.
 */
package com.daltetix.qipao.network

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import okhttp3.Request

suspend fun fetchCommunityGroupQrBitmap(): Result<Bitmap> = runCatching {
    // Returning from runCatching wraps the cached bitmap in a successful Result.
    QipaoApiClient.cachedCommunityQrBitmap?.let { return@runCatching it }
    // Changes every 10 minutes so the image is re-fetched past any HTTP cache.
    val cacheBust = System.currentTimeMillis() / 600_000L
    val request = Request.Builder()
        .url("https://oss.vendor.example/jlq.png?t=$cacheBust")
        .get()
        .build()
    QipaoApiClient.http.newCall(request).execute().use { response ->
        if (!response.isSuccessful) {
            throw RuntimeException("二维码加载繁忙，可直接点击上方联系在线客服邀您入群")
        }
        val bytes = response.body?.bytes()
            ?: throw RuntimeException("二维码数据为空")
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw RuntimeException("二维码解析失败")
        // The cache is filled only after a successful decode, so any failure leaves it empty and
        // the next call retries the download.
        QipaoApiClient.cachedCommunityQrBitmap = bitmap
        bitmap
    }
}
