/*
 * Lets the user choose a date range and a name, turns them into an HTML report through
 * PdfViewModel, renders that page in an off-screen WebView, prints it to a PDF in app-private
 * storage and offers the PDF through a share chooser. Each press of the generate button runs
 * prepareHtml, then loadWebView, then onWebViewFinished, then createPdf, then shareCreatedFile.
 * progressDialog is shown at the start of that chain and cancelled on success or failure. The
 * range is kept in the view model as epoch milliseconds, and the name is saved in default shared
 * preferences.
 */
package no.garvavo.diabetesdiary.diani.ui.pdf

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.util.Pair
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import androidx.webkit.WebViewAssetLoader
import com.google.android.material.button.MaterialButton
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.DateValidatorPointBackward
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import com.webviewtopdf.PdfView
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import no.garvavo.diabetesdiary.DiabetesDiaryApplication
import no.garvavo.diabetesdiary.R
import no.garvavo.diabetesdiary.database.SyncDBSession
import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter
import timber.log.Timber

class PdfActivity : AppCompatActivity(), MyWebViewClient.WebViewCallback {

    private lateinit var progressDialog: AlertDialog
    private lateinit var startDateTv: TextView
    private lateinit var endDateTv: TextView
    private lateinit var usernameTv: TextInputLayout
    private lateinit var generateBtn: MaterialButton
    private lateinit var webView: WebView
    private lateinit var viewModel: PdfViewModel

    private lateinit var prefs: SharedPreferences
    /**
     * Preference key for the saved name. It is read once in setupUI and rewritten on every edit.
     */
    private val PREFS_USERNAME = "UserFullName"

    /**
     * Must match the authority of the app's FileProvider, otherwise getUriForFile in createPdf
     * throws.
     */
    private val fileProviderAuthority = "no.garvavo.diabetesdiary.fileprovider"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.diani_activity_pdf)
        // The repository and factory are built on every onCreate, but ViewModelProvider returns
        // the existing PdfViewModel after a configuration change, so the factory only runs on
        // first creation.
        val dbSession = SyncDBSession((application as DiabetesDiaryApplication).dbInstance)
        val pdfRepository = PdfRepository(dbSession)

        val viewModelFactory =
            PdfViewModelFactory(pdfRepository, application)
        viewModel = ViewModelProvider(this, viewModelFactory)[PdfViewModel::class.java]

        prefs = PreferenceManager.getDefaultSharedPreferences(this)

        // -1 is PackageManager.PERMISSION_DENIED. The request runs without waiting for an answer,
        // and setupUI runs immediately after it.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == -1){
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),123)
        }


        setupUI()
    }

    /**
     * Called back by the MyWebViewClient created in loadWebView. createPdf relies on webView
     * already holding the page loaded there.
     */
    override fun onWebViewFinished() {
        createPdf()
    }

    private fun setupUI() {

        startDateTv = findViewById(R.id.start_date)
        endDateTv = findViewById(R.id.end_date)
        usernameTv = findViewById(R.id.nameTv)
        val name: String? = prefs.getString(PREFS_USERNAME, "")
        // The saved name is filled in before the watcher is attached, so this first fill does not
        // write back to preferences.
        usernameTv.editText?.setText(name)
        usernameTv.editText?.addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(p0: Editable?) {
                // Saves on every edit, so no separate save step is needed when leaving the screen.
                prefs.edit().putString(PREFS_USERNAME, p0.toString()).apply()
            }

        })

        generateBtn = findViewById(R.id.generate_report_button)

        setupTextViews()

        setupDatePicker()

        // Must run before the click listener can fire, because progressDialog is lateinit and is
        // shown on each click.
        createAlertDialog()

        generateBtn.setOnClickListener {
            progressDialog.show()
            // The name comes from the field at click time, not from preferences.
            val html = viewModel.prepareHtml(usernameTv.editText?.text.toString())
            loadWebView(html)
        }
    }

    /**
     * Writes the HTML as UTF-8 to export.html in filesDir, replacing any earlier file. Write
     * errors are logged rather than thrown, while a failure to open the file propagates as
     * FileNotFoundException.
     */
    @Throws(FileNotFoundException::class)
    private fun saveHtmlToTile(html: String) {
        val file = File(filesDir, "export.html")
        val stream: OutputStream = FileOutputStream(file)
        val writer = OutputStreamWriter(stream, Charsets.UTF_8)
        try {
            writer.write(html)
            writer.close()
        } catch (e: Exception) {
            Timber.e(e, "exception writing to file ")
        }
    }

    private fun setupTextViews() {
        // Reads the labels from the view model, so they show the default interval at start and the
        // picked interval after each confirm.
        startDateTv.text = viewModel.formatToLocalDate(
            viewModel.selectionInterval.first,
        )
        endDateTv.text = viewModel.formatToLocalDate(
            viewModel.selectionInterval.second,
        )
    }

    private fun setupDatePicker() {
        val dateRangePicker =
            MaterialDatePicker.Builder.dateRangePicker()
                .setTitleText(getString(R.string.pdf_export_picker_title))
        // Built once with the interval current at setup time. DateValidatorPointBackward.now()
        // disables days after today. Both labels open this same picker instance under the same
        // tag.
        val picker =
            dateRangePicker.setSelection(viewModel.selectionInterval)
                .setInputMode(MaterialDatePicker.INPUT_MODE_CALENDAR)
                .setCalendarConstraints(
                    CalendarConstraints.Builder()
                        .setValidator(DateValidatorPointBackward.now())
                        .build()
                )
                .build()

        // The range picker returns its selection as UTC milliseconds for each chosen day; the
        // end moves to the last millisecond of its day, as in the default interval.
        picker.addOnPositiveButtonClickListener { selection ->
            viewModel.selectionInterval = Pair(selection.first, selection.second + 86400000L - 1)
            setupTextViews()
        }

        startDateTv.setOnClickListener {
            picker.show(supportFragmentManager, "date-range-picker")
        }

        endDateTv.setOnClickListener {
            picker.show(supportFragmentManager, "date-range-picker")
        }


    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun loadWebView(html: String) {
        // A new WebView is created on every press and replaces the field, so createPdf prints the
        // page from the latest press.
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true

        // Serves bundled assets and resources to the page under /assets/ and /res/ on the loader's
        // default domain, so the report HTML can refer to them.
        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .addPathHandler("/res/", WebViewAssetLoader.ResourcesPathHandler(this))
            .build()

        webView.webViewClient = MyWebViewClient(loader = assetLoader, this)

        webView.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null)
    }


    private fun createPdf() {
        val tempFileFolder = filesDir
        // The timestamp has minute precision, so two reports made within the same minute get the
        // same file name.
        val timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyMMdd_HHmm"))
        val filename = "pdf_report_$timestamp.pdf"
        val file = File(tempFileFolder, filename)
        // The content URI is derived from the path before the PDF exists. The file only has to be
        // present by the time the receiving app opens it.
        val contentUri = FileProvider.getUriForFile(this, fileProviderAuthority, file)

        // PdfView writes into filesDir under filename. Both callbacks cancel the progress dialog,
        // but only success leads to sharing.
        PdfView.createWebPrintJob(this, webView, tempFileFolder, filename,
            object : PdfView.Callback {
                override fun success(path: String) {
                    progressDialog.cancel()
                    shareCreatedFile(contentUri, Intent.ACTION_SEND)
                }

                override fun failure() {
                    progressDialog.cancel()
                    MaterialAlertDialogBuilder(this@PdfActivity)
                        .setTitle(R.string.error)
                        .setMessage(getString(R.string.pdf_report_failed))
                        .setNeutralButton(android.R.string.cancel, null)
                        .create()
                        .show()
                }
            })
    }

    private fun shareCreatedFile(contentUri: Uri, intentAction: String) {
        val intent = Intent()
        intent.action = intentAction
        intent.putExtra(Intent.EXTRA_STREAM, contentUri)
        intent.type = "application/pdf"

        // setDataAndType sets the type again and also puts the URI in the data field, alongside
        // EXTRA_STREAM.
        intent.setDataAndType(contentUri, "application/pdf")
        // These flags let the app picked in the chooser open the FileProvider URI, which is
        // otherwise private to this app.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        val chooserIntent = Intent.createChooser(intent, null)
        // If the chooser cannot start, this is only logged, and the PDF stays in filesDir.
        try {
            startActivity(chooserIntent)
        } catch (e: Exception) {
            Timber.e(e, "start chooser activity")
        }
    }

    private fun createAlertDialog() {
        // Built once and reused for every press. The neutral Cancel button only dismisses the
        // dialog.
        progressDialog =
            MaterialAlertDialogBuilder(this).setView(R.layout.diani_alert_dialog_progress)
                .setTitle(R.string.pdf_report_generating)
                .setNeutralButton(android.R.string.cancel, null)
                .create()
    }


}
