/*
 * Shows one page of a PDF template as a bitmap, with a layer of Android views above it, one for
 * each form control, placed from that control's PDF frame. bind picks the overlay and binder by
 * the kind of SView, links input overlays back to the view, and stores them by control id. redraw
 * copies each overlay's visibility, enabled state and caption onto its view, and layoutOverlays
 * scales the frames from page units to pixels. The page bitmap is rendered on an io thread and set
 * on the main thread, and nothing is placed until setWidth has given a page width above 0.
 */
package com.solrafen.norranex.ui.view.pdf

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.TextView
import com.norranex.library.pdf.PdfOverlayBinder
import com.norranex.library.pdf.overlay.BreakerPdfOverlay
import com.norranex.library.pdf.overlay.CheckboxPdfOverlay
import com.norranex.library.pdf.overlay.ImagePdfOverlay
import com.norranex.library.pdf.overlay.PdfOverlay
import com.norranex.library.pdf.overlay.RadioPdfOverlay
import com.norranex.library.pdf.overlay.TextInputPdfOverlay
import com.norranex.library.pdf.overlay.TextPdfOverlay
import com.solrafen.norranex.asynctask.FileLoader
import com.solrafen.norranex.config.controls.Control
import com.solrafen.norranex.config.controls.NorranexFrame
import com.solrafen.norranex.config.controls.PdfControl
import com.solrafen.norranex.config.controls.PdfForm
import com.solrafen.norranex.ui.view.SBooleanInputView
import com.solrafen.norranex.ui.view.SImageView
import com.solrafen.norranex.ui.view.SRadioInputView
import com.solrafen.norranex.ui.view.SSectionBreakerView
import com.solrafen.norranex.ui.view.SSimpleLabelView
import com.solrafen.norranex.ui.view.STextInputView
import com.solrafen.norranex.ui.view.SView
import com.solrafen.norranex.ui.view.pdf.binder.BreakerOverlayBinder
import com.solrafen.norranex.ui.view.pdf.binder.ClickableOverlayBinder
import com.solrafen.norranex.ui.view.pdf.binder.ImageFileOverlayBinder
import com.solrafen.norranex.ui.view.pdf.binder.ImageOverlayBinder
import com.solrafen.norranex.ui.view.pdf.binder.SBooleanInputViewPdfOverlayBinder
import com.solrafen.norranex.ui.view.pdf.binder.SPdfOverlayBinder
import com.solrafen.norranex.ui.view.pdf.binder.SRadioInputViewPdfOverlayBinder
import com.solrafen.norranex.ui.view.pdf.binder.TextLabelOverlayBinder
import com.solrafen.norranex.ui.view.pdf.binder.TextPdfOverlayBinder
import com.solrafen.norranex.values.SFileValue
import com.solrafen.norranex.values.SValue
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

/**
 * Whether the control is a form that can be shown over a PDF template.
 */
fun canDisplayAsPdfForm(control: Control?): Boolean =
        control is PdfForm && !control.pdfTemplate.isNullOrBlank()

/**
 * One page of a form shown over its PDF template: the template's page drawn to fit the width, and
 * over it, at each control's PDF frame, an overlay showing the control's value. Overlays of inputs
 * take values typed or tapped on the page and hand them to the form's views as a tap on the view would. Sizes and frames are
 * in the units of the page's canvas (setWidth, setHeight).
 */
class NorranexPdfFormView(context: Context) : FrameLayout(context) {

    // Keeps together what one control put on the page; view is null for section breakers, which
    // add nothing to the layout, and frame is the control's PDF frame in page units.
    private class BoundOverlay(val binder: SPdfOverlayBinder<*>, val overlay: PdfOverlay<*>, val view: View?, val frame: NorranexFrame)

    // pageLayout holds the page image at the bottom with every overlay view above it, and sits
    // inside a ScrollView so a page taller than this view can be scrolled.
    private val pageLayout = FrameLayout(context)
    private val pageImage = ImageView(context)
    // Keyed by control id; the LinkedHashMap keeps insertion order, and because a rebound control
    // is removed and put back, it moves to the end.
    private val overlays = LinkedHashMap<String, BoundOverlay>()
    // Page size in page units; both stay 0 until setWidth and setHeight are called, and
    // layoutOverlays does nothing while the width is 0.
    private var pageWidth = 0
    private var pageHeight = 0
    // The bitmap now shown, kept so it can be recycled when it is replaced or when recycle is
    // called.
    private var pageBitmap: Bitmap? = null
    // The page load still running; it is disposed before a new load starts or on recycle, so a
    // late result never replaces a newer page.
    private var loading: Disposable? = null

    init {
        // Light grey shows wherever the white page layout does not reach, such as below a page
        // shorter than the view.
        setBackgroundColor(Color.LTGRAY)
        pageLayout.setBackgroundColor(Color.WHITE)
        // FIT_XY stretches the bitmap to fill the page layout, whose height layoutOverlays sets
        // from pageWidth and pageHeight, so the bitmap's doubled size has no effect on the shown
        // size.
        pageImage.scaleType = ImageView.ScaleType.FIT_XY
        pageLayout.addView(pageImage, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val scrollView = ScrollView(context)
        // This WRAP_CONTENT height is replaced in layoutOverlays once the page size and the view
        // width are known.
        scrollView.addView(pageLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(scrollView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    // Page width in the same units as the controls' PDF frames; the scale is this view's width
    // divided by it.
    fun setWidth(width: Int) {
        pageWidth = width
    }

    fun setHeight(height: Int) {
        pageHeight = height
    }

    /**
     * Draws the page (0-based) of the template, a URL or a local path; the file is fetched and the
     * page drawn off the main thread.
     */
    fun loadPage(template: String, page: Int) {
        loading?.dispose()
        // The file fetch and the render run on an io thread, and only the bitmap swap runs on the
        // main thread, where pageImage may be touched; on failure the error is logged and the
        // previous picture stays.
        loading = Single.fromCallable { renderPage(FileLoader(template).load(), page) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ bitmap ->
                    pageBitmap?.recycle()
                    pageBitmap = bitmap
                    pageImage.setImageBitmap(bitmap)
                }, { error -> Timber.e(error, "Cannot draw page %d of %s", page, template) })
    }

    /**
     * Puts the overlay of the view's control on the page, replacing an earlier one of the same
     * control, and returns its binder.
     */
    fun bind(view: SView<*>, control: PdfControl): SPdfOverlayBinder<*> {
        // Rebinding a control first takes its old overlay view off the page, so each control id
        // has at most one overlay view in pageLayout.
        overlays.remove(view.controlId)?.view?.let { pageLayout.removeView(it) }
        // The first matching type wins, and any view that matches none of them falls to the
        // clickable picture or text overlay.
        val bound = when (view) {
            is SSectionBreakerView -> BreakerPdfOverlay().let { BoundOverlay(BreakerOverlayBinder(view, it), it, null, control.pdfFrame) }
            is SSimpleLabelView -> {
                val overlay = TextPdfOverlay()
                val textView = TextView(context)
                textView.setTextColor(Color.BLACK)
                overlay.textView = textView
                BoundOverlay(TextLabelOverlayBinder(view, overlay), overlay, textView, control.pdfFrame)
            }
            is SImageView -> {
                val overlay = ImagePdfOverlay()
                val imageView = ImageView(context)
                overlay.imageView = imageView
                BoundOverlay(ImageOverlayBinder(view, overlay), overlay, imageView, control.pdfFrame)
            }
            is SBooleanInputView -> {
                val overlay = CheckboxPdfOverlay()
                overlay.button = CheckBox(context)
                // Toggles only when the view's state differs from the checkbox, so a callback that
                // reports the view's own current state changes nothing.
                overlay.onCheckedChanged = { if (view.isChecked != it) view.toggle() }
                BoundOverlay(SBooleanInputViewPdfOverlayBinder(view, overlay), overlay, overlay.button, control.pdfFrame)
            }
            is SRadioInputView -> {
                val overlay = RadioPdfOverlay()
                overlay.button = RadioButton(context)
                // Only a change to checked toggles the view; unchecking a radio on the page leaves
                // the view as it is.
                overlay.onCheckedChanged = { if (it) view.toggle() }
                BoundOverlay(SRadioInputViewPdfOverlayBinder(view, overlay), overlay, overlay.button, control.pdfFrame)
            }
            is STextInputView -> {
                val overlay = TextInputPdfOverlay()
                val editText = EditText(context)
                // No padding lets the text fill the frame; layoutOverlays sets its size to 0.6 of
                // the scaled frame height.
                editText.setPadding(0, 0, 0, 0)
                editText.setTextColor(Color.BLACK)
                overlay.editText = editText
                // Each edit on the page writes the text straight into the form's view.
                overlay.onTextChanged = { view.setText(it) }
                val binder = TextPdfOverlayBinder(view, overlay)
                binder.afterCreate()
                BoundOverlay(binder, overlay, editText, control.pdfFrame)
            }
            else -> {
                // Files, pictures and buttons show a picture; a tap on it taps the form's view.
                val clickable = view as View
                // The value's type, not the view's class, picks the overlay here: an SFileValue
                // gets a picture with a caption, and any other value gets a text.
                if (view.value is SFileValue) {
                    val overlay = ImagePdfOverlay()
                    val frameLayout = FrameLayout(context)
                    val imageView = ImageView(context)
                    imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                    frameLayout.addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                    val caption = TextView(context)
                    caption.setTextColor(Color.BLACK)
                    // The caption is child 1 of this frame, and redraw and layoutOverlays reach it
                    // by that index, so the image must stay added first.
                    frameLayout.addView(caption, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
                    overlay.imageView = imageView
                    frameLayout.setOnClickListener { clickable.performClick() }
                    @Suppress("UNCHECKED_CAST")
                    BoundOverlay(ImageFileOverlayBinder(view as SView<SFileValue>, overlay), overlay, frameLayout, control.pdfFrame)
                } else {
                    val overlay = TextPdfOverlay()
                    val textView = TextView(context)
                    textView.setTextColor(Color.BLACK)
                    textView.setOnClickListener { clickable.performClick() }
                    overlay.textView = textView
                    @Suppress("UNCHECKED_CAST")
                    BoundOverlay(ClickableOverlayBinder(view as SView<SValue>, overlay), overlay, textView, control.pdfFrame)
                }
            }
        }
        // The overlay keeps its frame in page units, cut to whole numbers (12.7 becomes 12); only
        // the Android view is scaled, in layoutOverlays.
        with(bound.overlay) {
            x = bound.frame.left.toInt()
            y = bound.frame.top.toInt()
            setWidth(bound.frame.width.toInt())
            setHeight(bound.frame.height.toInt())
            initialized = true
        }
        bound.view?.let { pageLayout.addView(it) }
        overlays[view.controlId] = bound
        // Lays everything out now if the page width and the view width are already known; if not,
        // onSizeChanged does it later.
        layoutOverlays()
        return bound.binder
    }

    // Returns null for a control that was never bound.
    fun getBinder(controlId: String): PdfOverlayBinder<*>? = overlays[controlId]?.binder

    /**
     * Shows the overlays as their binders last set them.
     */
    fun redraw() {
        for (bound in overlays.values) {
            val view = bound.view ?: continue
            // INVISIBLE rather than GONE keeps the view laid out at its frame while hidden.
            view.visibility = if (bound.overlay.isVisible) View.VISIBLE else View.INVISIBLE
            view.isEnabled = bound.overlay.isEnabled
            // Only the file-picture overlay is a ViewGroup, with its caption TextView at index 1;
            // the plain ImageView of an SImageView is skipped.
            if (bound.overlay is ImagePdfOverlay && view is ViewGroup) {
                (view.getChildAt(1) as TextView).text = bound.overlay.description
            }
        }
        // Laying out again also applies any font size the binders changed on the overlays.
        layoutOverlays()
        invalidate()
    }

    /**
     * Drops the page's picture and stops a load still running.
     */
    fun recycle() {
        // Disposing first stops a render that is still running from setting a bitmap after this
        // one is dropped.
        loading?.dispose()
        // The image view lets go of the bitmap before it is recycled, so it never draws a recycled
        // bitmap.
        pageImage.setImageDrawable(null)
        pageBitmap?.recycle()
        pageBitmap = null
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Posted to run after the current layout pass, because layoutOverlays sets new layout
        // params on children.
        post { layoutOverlays() }
    }

    /**
     * Page units become pixels by the ratio of the view's width to the page's width.
     */
    private fun layoutOverlays() {
        // Without a page width, or before this view is measured, there is no scale; bind and
        // redraw call this again, and onSizeChanged covers the first measure.
        if (pageWidth <= 0 || width == 0) {
            return
        }
        // For example, a page 600 units wide in a view 1080 px wide gives a scale of 1.8, so a
        // page 800 units high becomes 1440 px tall.
        val scale = width.toFloat() / pageWidth
        // Setting the page layout's height from pageHeight keeps the stretched bitmap in the
        // page's proportions and gives the ScrollView its scroll range.
        pageLayout.layoutParams = pageLayout.layoutParams.apply { height = (pageHeight * scale).toInt() }
        for (bound in overlays.values) {
            val view = bound.view ?: continue
            // Each view gets fresh FrameLayout params whose margins put it at its frame's scaled
            // left and top; a frame at left 100 and width 200 at scale 1.8 lands at 180 px and is
            // 360 px wide, and toInt truncates, so 180.9 becomes 180.
            val params = LayoutParams((bound.frame.width * scale).toInt(), (bound.frame.height * scale).toInt())
            params.leftMargin = (bound.frame.left * scale).toInt()
            params.topMargin = (bound.frame.top * scale).toInt()
            view.layoutParams = params
            // Text sizes are set in pixels. Labels use the overlay's font size times the scale,
            // text inputs use 0.6 of the scaled frame height (a frame 20 high at scale 1.8 gives
            // 21.6 px), and file pictures scale their caption's font size.
            when (val overlay = bound.overlay) {
                is TextPdfOverlay -> (view as TextView).setTextSize(TypedValue.COMPLEX_UNIT_PX, overlay.fontSize * scale)
                is TextInputPdfOverlay -> (view as TextView).setTextSize(TypedValue.COMPLEX_UNIT_PX, bound.frame.height.toFloat() * scale * 0.6f)
                is ImagePdfOverlay -> (view as? ViewGroup)?.let { (it.getChildAt(1) as TextView).setTextSize(TypedValue.COMPLEX_UNIT_PX, overlay.fontSize * scale) }
            }
        }
    }

    /**
     * Draws the page twice the size of its points, on white.
     */
    private fun renderPage(file: java.io.File, page: Int): Bitmap {
        // The file is opened read-only, and use closes the descriptor, the renderer and the page
        // even when rendering throws or returns early; a page index outside the document makes
        // openPage throw, which the load's error handler logs.
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
            PdfRenderer(descriptor).use { renderer ->
                renderer.openPage(page).use { pdfPage ->
                    val bitmap = Bitmap.createBitmap(pdfPage.width * 2, pdfPage.height * 2, Bitmap.Config.ARGB_8888)
                    // The bitmap is twice the page's size each way (a 612 by 792 page gives 1224
                    // by 1584 pixels). Erasing it to white first gives the parts of the PDF with
                    // no content a white background, because render draws onto the bitmap's
                    // existing pixels.
                    bitmap.eraseColor(Color.WHITE)
                    pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    return bitmap
                }
            }
        }
    }
}
