/*
 * Runs Android's SpeechRecognizer in a loop inside a dialog and collects each recognized phrase
 * into one string until the user taps the stop button. onResume creates the recognizer and starts
 * listening, but only when RECORD_AUDIO is already granted. After each result or recoverable
 * error, listening restarts until onClick sets isStopped. The next onResults or onError after that
 * hands the text, or an error message, to the SpeechListener and dismisses the dialog. onPause
 * tears the recognizer down, and SpeechProgressView animates in step with the recognizer
 * callbacks.
 */
package com.solrafen.norranex.speechtotext

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import java.util.Locale

class SpeechToTextDialogFragment : DialogFragment(), RecognitionListener, View.OnClickListener {

    private var listener: SpeechListener? = null
    private var speechRecognizer: SpeechRecognizer? = null
    private var speechProgressView: SpeechProgressView? = null
    /**
     * Set only by the stop button, and never reset; it decides whether a result or error restarts
     * listening or ends the dialog.
     */
    private var isStopped: Boolean = false
    /**
     * Stays null until the first non-empty result; later results are appended after a space, so
     * "hello" then "world" gives "hello world".
     */
    private var recognizedText: String? = null

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.speech_to_text_picker, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        var title: String? = null
        var buttonText: String? = null
        val arguments = arguments
        if (arguments != null) {
            title = arguments.getString(ARG_TITLE)
            buttonText = arguments.getString(ARG_BUTTON_TEXT)
        }
        // The title view is made visible only when a title argument was supplied.
        if (title != null) {
            (view.findViewById<View>(R.id.speech_title) as TextView).apply {
                text = title
                visibility = View.VISIBLE
            }
        }
        if (buttonText != null) {
            (view.findViewById<View>(R.id.speech_stop) as TextView).text = buttonText
        }

        speechProgressView = view.findViewById<View>(R.id.recognition_view) as SpeechProgressView
        val stop = view.findViewById<View>(R.id.speech_stop) as Button
        stop.setOnClickListener(this)
        if (buttonText != null) {
            stop.text = buttonText
        }
    }

    override fun onResume() {
        // The recognizer is created only when RECORD_AUDIO is already granted; otherwise the
        // dialog shows with no recognizer, and tapping stop then just closes it.
        if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(activity)
            speechRecognizer!!.setRecognitionListener(this)
            startRecognition()
        }
        super.onResume()
    }

    override fun onPause() {
        // Assumes onViewCreated has already bound the progress view.
        speechProgressView!!.stop()
        speechRecognizer?.apply {
            stopListening()
            cancel()
            destroy()
        }
        // Clearing the field makes the next onResume build a fresh recognizer, and makes onClick
        // fall back to dismissing directly.
        speechRecognizer = null
        super.onPause()
    }

    override fun onClick(view: View) {
        if (view.id == R.id.speech_stop) {
            isStopped = true
            // stopListening returns Unit, so dismiss runs only when there is no recognizer.
            // Otherwise the final onResults or onError callback delivers the outcome and
            // dismisses.
            speechRecognizer?.stopListening() ?: dismiss()
            speechProgressView!!.onEndOfSpeech()
        }
    }

    private fun startRecognition() {
        startVoiceRecognition()
        speechProgressView!!.play()
    }

    private fun startVoiceRecognition() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, activity?.packageName)
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        // Tells the recognizer to treat 5000 ms of silence as a possible end of input.
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 5000)
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault())
        speechRecognizer!!.startListening(intent)
    }

    override fun onReadyForSpeech(bundle: Bundle) {
    }

    override fun onBeginningOfSpeech() {
        speechProgressView!!.onBeginningOfSpeech()
    }

    override fun onRmsChanged(v: Float) {
        speechProgressView!!.onRmsChanged(v)
    }

    override fun onBufferReceived(bytes: ByteArray) {
    }

    override fun onEndOfSpeech() {
        speechProgressView!!.onEndOfSpeech()
    }

    override fun onError(i: Int) {
        // Audio, network, no-match, busy, server and unknown codes count as recoverable. Client,
        // permission and speech-timeout codes end the dialog. For example, ERROR_NO_MATCH before
        // stop cancels and restarts listening, while ERROR_SPEECH_TIMEOUT sends "No speech input"
        // and dismisses.
        var isErrorNotCritical = false
        val message: String
        when (i) {
            SpeechRecognizer.ERROR_AUDIO -> {
                isErrorNotCritical = true
                message = "Audio recording error"
            }
            SpeechRecognizer.ERROR_CLIENT -> message = "Client side error"
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> message = "Insufficient permissions"
            SpeechRecognizer.ERROR_NETWORK -> {
                isErrorNotCritical = true
                message = "Network error"
            }
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> {
                isErrorNotCritical = true
                message = "Network timeout"
            }
            SpeechRecognizer.ERROR_NO_MATCH -> {
                isErrorNotCritical = true
                message = "No match"
            }
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> {
                isErrorNotCritical = true
                message = "RecognitionService busy"
            }
            SpeechRecognizer.ERROR_SERVER -> {
                isErrorNotCritical = true
                message = "error from server"
            }
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> message = "No speech input"
            else -> {
                isErrorNotCritical = true
                message = "Not recognised"
            }
        }
        Log.d(TAG, "code = $i, message = $message")

        // Once stop was tapped, even a recoverable error finishes the dialog instead of looping.
        if (isErrorNotCritical && !isStopped) {
            speechRecognizer!!.cancel()
            startVoiceRecognition()
        } else {
            // sendResult prefers accumulated text, so earlier phrases still reach onSuccess even
            // when this error ends the session.
            sendResult(message)
            dismiss()
        }
    }

    override fun onResults(bundle: Bundle) {
        // Only the first hypothesis in the list is used; a missing list or an empty string leaves
        // recognizedText unchanged.
        val s = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.get(0)
        if (s != null && s.isNotEmpty()) {
            if (recognizedText != null) {
                recognizedText += " $s"
            } else {
                recognizedText = s
            }
        }
        // Before stop, every result immediately starts another listening pass, so dictation
        // continues across pauses.
        if (isStopped) {
            sendResult(null)
            dismiss()
        } else {
            startVoiceRecognition()
        }
    }

    /**
     * Calls onSuccess if any text was gathered, otherwise onError if a message was given. When
     * both are null, for example stop followed by an empty result, the listener hears nothing.
     */
    private fun sendResult(error: String?) {
        if (recognizedText != null) {
            listener?.onSuccess(recognizedText!!)
        } else if (error != null) {
            listener?.onError(error)
        }
    }

    override fun onEvent(i: Int, bundle: Bundle) {
    }

    override fun onPartialResults(bundle: Bundle) {
    }

    private fun setListener(listener: SpeechListener) {
        this.listener = listener
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    interface SpeechListener {
        fun onSuccess(text: String)

        fun onError(errorMessage: String)
    }

    companion object {
        private val TAG = SpeechToTextDialogFragment::class.java.simpleName
        /**
         * Bundle keys shared by newInstance and onViewCreated for the title and stop-button text.
         */
        private const val ARG_TITLE = "speech_title"
        private const val ARG_BUTTON_TEXT = "text_stop"

        /**
         * Builds the dialog from a title, the stop-button text and a result listener.
         */
        fun newInstance(title: String,
                        stop: String,
                        listener: SpeechListener): SpeechToTextDialogFragment {
            val args = Bundle()
            args.putString(ARG_TITLE, title)
            args.putString(ARG_BUTTON_TEXT, stop)

            val fragment = SpeechToTextDialogFragment()
            // Back presses and outside touches cannot dismiss it, so it ends only through the stop
            // button, a terminal error or the final result.
            fragment.isCancelable = false

            // The listener is held only in a field, not in arguments, so it is lost if the
            // fragment is recreated by the system, and sendResult then delivers nothing.
            fragment.setListener(listener)
            fragment.arguments = args
            return fragment
        }
    }
}
