/*
 * Downloads a URL into a file on the RxJava io scheduler and gives callers a ReplaySubject that
 * emits the URL-file pair once the bytes are written. A shared map keeps one pending subject per
 * URL. download starts work only for a URL not yet in the map, and the chain drops the entry on
 * success or failure.
 */
package com.solrafen.norranex.network

import android.util.Log
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.ReplaySubject
import java.io.File
import java.io.FileOutputStream
import java.util.HashMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.apache.commons.io.IOUtils

object AsyncFileDownloader {

    // Downloads in progress, keyed by URL, so repeated requests share one subject
    private val downloadSubjects: MutableMap<String, ReplaySubject<Pair<String, File>>> = HashMap()

    /**
     * A call for a URL that is already pending gets the existing subject, whose pair holds the
     * first call's file, not this one.
     */
    fun download(url: String, file: File, client: OkHttpClient): ReplaySubject<Pair<String, File>> {
        val dataToDownload = Pair(url, file)
        return if (downloadSubjects.containsKey(url)) {
            downloadSubjects[url]!!
        }
        else {
            // A ReplaySubject lets callers that subscribe after the download finished or failed
            // still receive the pair or the error.
            val subject = ReplaySubject.create<Pair<String, File>>()
            downloadSubjects[url] = subject

            Observable
                .just(dataToDownload)
                .subscribeOn(Schedulers.io())
                .map {
                    downloadSync(it.first, it.second, client)
                    it
                }.doOnNext {
                    Log.d("Download:", "File loaded ${it.second} from ${it.first}")
                    // The entry is removed on success here and on error below, so a later call for
                    // that URL starts a new download.
                    downloadSubjects.remove(it.first)
                }.doOnError {
                    downloadSubjects.remove(url)
                }
                .subscribe(subject)

            subject
        }
    }

    private fun downloadSync(url: String, file: File, client: OkHttpClient) {
        Log.d("Download:", "Start $file from $url")
        val request = Request.Builder()
            .get()
            .url(url)
            .build()

        // The derived client keeps the caller's other settings but allows 90 seconds to connect
        // and 15 minutes per read. A non-2xx status throws, and subscribers receive it as onError.
        val response = client.newBuilder()
            .connectTimeout(90, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.MINUTES)
            .build().newCall(request).execute()

        if (!response.isSuccessful) {
            throw Exception("Request unsuccessful. Error loading file $url")
        }

        FileOutputStream(file).use {
            IOUtils.copy(response.body()!!.byteStream(), it)
        }
    }

}
