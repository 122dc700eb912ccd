/*
 * Robolectric tests drive MainActivity through Launch.launch, taps on its buttons and the latest
 * shadow AlertDialog. Store state is set through CustomServiceStore before launch, so onCreate
 * draws it. After each tap, the main looper is idled so dialog clicks run. Network checks use a
 * local HttpServer and a port that was closed after binding. waitFor polls for the results that
 * the coroutines post to Main. Apps are installed into the shadow package manager with a launcher
 * filter, so the picker lists them next to this app.
 */
package com.daldeto.urltest

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Built-in names in the order MainActivity declares them, as list assertions expect.
     */
    private val builtIns = listOf("YouTube", "Telegram", "Instagram", "WhatsApp", "Discord", "ChatGPT")

    /**
     * Runs tasks queued on the main looper, such as dialog handlers and coroutine resumptions on
     * Main.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls every 20 ms for up to 15 s and returns quietly on timeout, leaving the following
     * assertions to fail.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle()
        }
    }

    /**
     * Every text under the view, in child order, so the services list yields its row texts.
     */
    private fun list(activity: MainActivity, id: Int) = Launch.texts(activity.findViewById(id))

    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * Each child is taken as a TextView, which is what showServices adds.
     */
    private fun rows(activity: MainActivity): List<TextView> {
        val list = activity.findViewById<ViewGroup>(R.id.servicesList)
        return (0 until list.childCount).map { list.getChildAt(it) as TextView }
    }

    /**
     * Action 0 is edit; action 1 is hide for built-ins and delete for custom services.
     */
    private fun tapRow(activity: MainActivity, name: String, action: Int) {
        rows(activity).first { it.text == name }.performClick()
        shadowOf(dialog()).clickOnItem(action)
        idle()
    }

    /**
     * The form holds the name field at 0 and the URL field at 1; with a title, the joined texts
     * must equal the prefilled name and URL.
     */
    private fun fill(name: String, url: String, title: String? = null) {
        val form = shadowOf(dialog()).view as LinearLayout
        if (title != null) assertEquals(title, Launch.texts(form).joinToString(" "))
        (form.getChildAt(0) as EditText).setText(name)
        (form.getChildAt(1) as EditText).setText(url)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun startListsShownBuiltInsThenCustomServices() {
        // Done before launch so the first showServices sees both changes.
        CustomServiceStore.hideBuiltIn(context, "youtube")
        CustomServiceStore.add(context, "Мой", "my.example")
        val activity = Launch.launch() as MainActivity
        assertEquals(builtIns.drop(1) + "Мой", list(activity, R.id.servicesList))
    }

    @Test
    fun checkShowsTimeOfAnsweringServiceAndNoAccessElsewhere() {
        // Port 0 takes any free port; the handler answers 404 with no body, which still counts as
        // an answer.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { it.sendResponseHeaders(404, -1); it.close() }
        server.start()
        // The port is bound and released at once, so a connection to it is expected to be refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        CustomServiceStore.add(context, "Local", "http://127.0.0.1:${server.address.port}/")
        CustomServiceStore.add(context, "Closed", "http://127.0.0.1:$closedPort/")
        val activity = Launch.launch() as MainActivity
        activity.findViewById<Button>(R.id.checkButton).performClick()
        // The last row is "Closed", the slowest to fail, so waiting for its separator covers the
        // local row too.
        waitFor { list(activity, R.id.servicesList).last().contains("—") }
        server.stop(0)

        val rows = rows(activity)
        // Rows 6 and 7 are the two custom services after the six built-ins.
        assertTrue(rows[6].text.toString(), Regex("Local — \\d+ ms").matches(rows[6].text))
        assertEquals("Closed — НЕТ ДОСТУПА", rows[7].text)
        assertEquals("YouTube — НЕТ ДОСТУПА", rows[0].text)
        assertEquals(Color.rgb(0, 128, 0), rows[6].currentTextColor)
        assertEquals(Color.RED, rows[7].currentTextColor)
    }

    @Test
    fun addSavesBareHostAsHttpsAndBadInputSavesNothing() {
        val activity = Launch.launch() as MainActivity
        activity.findViewById<Button>(R.id.addButton).performClick()
        fill("Пример", "example.com")
        assertEquals(builtIns + "Пример", list(activity, R.id.servicesList))
        assertEquals("https://example.com", CustomServiceStore.getAll(context).single().url)

        // A blank name and an ftp URL are each refused, and the list stays unchanged.
        for ((name, url) in listOf(" " to "example.org", "Плохой" to "ftp://example.org")) {
            activity.findViewById<Button>(R.id.addButton).performClick()
            fill(name, url)
            assertEquals(builtIns + "Пример", list(activity, R.id.servicesList))
        }
        assertEquals("Нужно название и правильный URL", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun editCustomService() {
        CustomServiceStore.add(context, "Старый", "https://old.example")
        val activity = Launch.launch() as MainActivity
        tapRow(activity, "Старый", 0)
        // The edit form opens with the old name and URL.
        fill("Новый", "new.example", title = "Старый https://old.example")
        assertEquals(builtIns + "Новый", list(activity, R.id.servicesList))
        assertEquals("https://new.example", CustomServiceStore.getAll(context).single().url)
    }

    @Test
    fun deleteCustomService() {
        CustomServiceStore.add(context, "Старый", "https://old.example")
        val activity = Launch.launch() as MainActivity
        // On a custom service, action 1 deletes it from the store.
        tapRow(activity, "Старый", 1)
        assertEquals(builtIns, list(activity, R.id.servicesList))
        assertEquals(emptyList<CustomService>(), CustomServiceStore.getAll(context))
    }

    @Test
    fun hideBuiltIn() {
        val activity = Launch.launch() as MainActivity
        tapRow(activity, "YouTube", 1)
        assertEquals(builtIns.drop(1), list(activity, R.id.servicesList))
        // A fresh activity reads the hidden set from the store, so the hide persisted.
        assertEquals(builtIns.drop(1), list(Launch.launch() as MainActivity, R.id.servicesList))
    }

    @Test
    fun replaceBuiltInAndRefuseBadInput() {
        val activity = Launch.launch() as MainActivity
        tapRow(activity, "YouTube", 0)
        // The ftp URL is refused and YouTube stays; the bare host then succeeds, and YT appears
        // after the remaining built-ins.
        fill("YT", "ftp://youtu.be", title = "YouTube https://www.youtube.com")
        assertEquals(builtIns, list(activity, R.id.servicesList))
        tapRow(activity, "YouTube", 0)
        fill("YT", "youtu.be")
        assertEquals(builtIns.drop(1) + "YT", list(activity, R.id.servicesList))
    }

    @Test
    fun restoreShowsBuiltInsAndDropsCustomServices() {
        // Restoring brings YouTube back and leaves no custom rows.
        CustomServiceStore.hideBuiltIn(context, "youtube")
        CustomServiceStore.add(context, "Мой", "my.example")
        val activity = Launch.launch() as MainActivity
        activity.findViewById<Button>(R.id.restoreButton).performClick()
        assertEquals(builtIns, list(activity, R.id.servicesList))
    }

    /**
     * Installs a package with a label and a launcher activity, so queryIntentActivities returns
     * it.
     */
    private fun install(pkg: String, label: String) {
        val pm = shadowOf(context.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        val component = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        })
    }

    /**
     * The form's children are: search at 0, select all at 1, clear all at 2 and the RecyclerView
     * at 3.
     */
    private fun openPicker(activity: MainActivity): LinearLayout {
        activity.findViewById<Button>(R.id.appsButton).performClick()
        idle()
        return shadowOf(dialog()).view as LinearLayout
    }

    // Each row as "label package checked", after the RecyclerView has laid its rows out again.
    private fun pickerRows(form: LinearLayout): List<String> {
        val recycler = form.getChildAt(3) as RecyclerView
        // Measuring and laying out with a fixed 800×2000 size binds rows after adapter changes;
        // that height fits the four apps used here.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 800, 2000)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }.map {
            it.findViewById<TextView>(R.id.appLabelText).text.toString() + " " +
                it.findViewById<TextView>(R.id.appPackageText).text + " " +
                it.findViewById<CheckBox>(R.id.appCheckBox).isChecked
        }
    }

    /**
     * Reads only rows already laid out, so pickerRows must have run first.
     */
    private fun pickerRow(form: LinearLayout, label: String): View {
        val recycler = form.getChildAt(3) as RecyclerView
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.appLabelText).text == label }
    }

    @Test
    fun pickerListsFiltersSelectsAndToggles() {
        install("org.telegram.messenger", "Telegram")
        install("com.example.notes", "Notes")
        install("com.example.pad", "Pad")
        val form = openPicker(Launch.launch() as MainActivity)
        // Rows are sorted by label and include this app's own launcher entry.
        assertEquals(listOf("Notes com.example.notes false", "Pad com.example.pad false",
            "Telegram org.telegram.messenger false", "urltest com.daldeto.urltest false"), pickerRows(form))

        (form.getChildAt(0) as EditText).setText("EXAMPLE")
        // "EXAMPLE" matches both com.example packages, so filtering ignores case and looks at
        // package names.
        assertEquals(listOf("Notes com.example.notes false", "Pad com.example.pad false"), pickerRows(form))
        (form.getChildAt(1) as Button).performClick()
        (form.getChildAt(0) as EditText).setText("")
        // Select all marked only the filtered rows; Telegram and urltest stay unchecked after the
        // filter is cleared.
        assertEquals(listOf("Notes com.example.notes true", "Pad com.example.pad true",
            "Telegram org.telegram.messenger false", "urltest com.daldeto.urltest false"), pickerRows(form))

        // Tapping a row and tapping its checkbox both toggle the pick.
        pickerRow(form, "Telegram").performClick()
        pickerRow(form, "Notes").findViewById<CheckBox>(R.id.appCheckBox).performClick()
        assertEquals(listOf("Notes com.example.notes false", "Pad com.example.pad true",
            "Telegram org.telegram.messenger true", "urltest com.daldeto.urltest false"), pickerRows(form))
        (form.getChildAt(2) as Button).performClick()
        // Clear all unchecks all four rows.
        assertEquals(4, pickerRows(form).count { it.endsWith("false") })
    }

    @Test
    fun checkAppsShowsStatusOfEachPickedApp() {
        install("org.telegram.messenger", "Telegram")
        install("com.example.notes", "Notes")
        val activity = Launch.launch() as MainActivity
        val form = openPicker(activity)
        // Lays out the rows so pickerRow can find them.
        pickerRows(form)
        pickerRow(form, "Telegram").performClick()
        pickerRow(form, "Notes").performClick()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { list(activity, R.id.appsList).size == 2 }
        // Results follow the label-sorted picks; the guessed hosts for Notes add the ≈ mark, and
        // the known Telegram hosts do not.
        assertEquals(listOf("Notes: ≈ НЕТ ДОСТУПА", "Telegram: НЕТ ДОСТУПА"), list(activity, R.id.appsList))
        assertEquals(Color.RED, (activity.findViewById<ViewGroup>(R.id.appsList).getChildAt(0) as TextView).currentTextColor)
    }
}
