/*
 * Lists web services (the built-ins that are not hidden, then the stored custom ones) and checks
 * each with a timed GET, colouring its row green or red. Each row carries its service id as a tag.
 * That tag lets results from the parallel IO probes find their rows again. Add, edit, hide, delete
 * and restore go through CustomServiceStore and then redraw the whole list. A second flow picks
 * launchable apps in a dialog, keeps the picks in selectedPackages and shows one AppNetworkChecker
 * result per picked app. All coroutines run on a main-thread scope that onDestroy cancels.
 */
package com.daldeto.urltest

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MainActivity : Activity() {

    /**
     * One launcher entry in the picker; the picker keeps only one entry per packageName.
     */
    data class LaunchableApp(val label: String, val packageName: String)

    /**
     * Their ids are what the store's hidden set and replaceBuiltIn refer to, and this order is the
     * order of the first rows.
     */
    private val builtIns = listOf(
        CustomService("youtube", "YouTube", "https://www.youtube.com"),
        CustomService("telegram", "Telegram", "https://telegram.org"),
        CustomService("instagram", "Instagram", "https://www.instagram.com"),
        CustomService("whatsapp", "WhatsApp", "https://web.whatsapp.com"),
        CustomService("discord", "Discord", "https://discord.com"),
        CustomService("chatgpt", "ChatGPT", "https://chatgpt.com"),
    )

    /**
     * SupervisorJob keeps one failed check from cancelling the other launches, and
     * Dispatchers.Main lets results touch views directly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Picks stay while the activity lives; AppPickerAdapter changes this set in place.
    private val selectedPackages = mutableSetOf<String>()

    private lateinit var servicesList: LinearLayout
    private lateinit var appsList: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        servicesList = findViewById(R.id.servicesList)
        appsList = findViewById(R.id.appsList)

        findViewById<Button>(R.id.checkButton).setOnClickListener { checkServices() }
        findViewById<Button>(R.id.addButton).setOnClickListener {
            // Adding succeeds when the store hands back a non-null service; the dialog redraws the
            // list on success.
            showServiceDialog("Добавить", "", "") { name, url -> CustomServiceStore.add(this, name, url) != null }
        }
        findViewById<Button>(R.id.restoreButton).setOnClickListener {
            // The store changes no views itself, so the list is rebuilt right after.
            CustomServiceStore.restoreBuiltIns(this)
            showServices()
        }
        findViewById<Button>(R.id.appsButton).setOnClickListener { showAppPicker() }
        showServices()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Built-ins keep their declared order and come before all stored ones; hiding youtube and
     * adding one custom service gives Telegram through ChatGPT, then that service.
     */
    private fun shownServices(): List<CustomService> {
        val hidden = CustomServiceStore.hiddenBuiltIns(this)
        return builtIns.filter { it.id !in hidden } + CustomServiceStore.getAll(this)
    }

    private fun showServices() {
        servicesList.removeAllViews()
        shownServices().forEach { service ->
            val row = TextView(this).apply {
                text = service.name
                // checkServices finds the row by this tag, so ids must match CheckResult.id.
                tag = service.id
                setPadding(16, 24, 16, 24)
                setOnClickListener { showServiceActions(service) }
            }
            servicesList.addView(row)
        }
    }

    private fun checkServices() {
        // The list is taken before the launch, so the probes use the services shown at the time of
        // the tap.
        val services = shownServices()
        scope.launch {
            // Each probe runs in its own async on IO, and awaitAll resumes on Main only when every
            // probe has ended; a dead host costs up to 2.5 s to connect plus 2.5 s to read.
            val results = services.map { async(Dispatchers.IO) { probe(it) } }.awaitAll()
            results.forEach { result ->
                val row = servicesList.findViewWithTag<TextView>(result.id) ?: return@forEach
                row.text = "${result.title} — ${result.label}"
                row.setTextColor(statusColor(result.available))
            }
        }
    }

    // A GET as AppNetworkChecker.checkHost sends: any HTTP status is an answer, an exception is none.
    private fun probe(service: CustomService): CheckResult {
        // Timing starts before the connection is opened, so the figure includes connect and the
        // wait for the status line; 120_000_000 ns becomes 120 ms.
        val start = System.nanoTime()
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(service.url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 2500
                readTimeout = 2500
            }
            // Reading responseCode sends the request; a 404 still counts as an answer with a time.
            val code = conn.responseCode
            CheckResult(service.id, service.name, (System.nanoTime() - start) / 1_000_000, code)
        } catch (e: Exception) {
            // A malformed URL, a refused connection and a timeout all end here with no time and no
            // code.
            CheckResult(service.id, service.name, null, null)
        } finally {
            // conn stays null when URL parsing or openConnection threw, hence the safe call.
            conn?.disconnect()
        }
    }

    private fun showServiceActions(service: CustomService) {
        // Decides whether the second action hides the built-in in the store or deletes the custom
        // entry.
        val builtIn = service in builtIns
        AlertDialog.Builder(this)
            .setTitle(service.name)
            .setItems(arrayOf("Изменить", if (builtIn) "Скрыть" else "Удалить")) { _, which ->
                if (which == 0) {
                    // The lambda returns the store's verdict, which decides between redraw and
                    // toast.
                    showServiceDialog("Изменить", service.name, service.url) { name, url ->
                        if (builtIn) CustomServiceStore.replaceBuiltIn(this, service.id, name, url)
                        else CustomServiceStore.update(this, service.id, name, url)
                    }
                } else {
                    if (builtIn) CustomServiceStore.hideBuiltIn(this, service.id)
                    else CustomServiceStore.remove(this, service.id)
                    // Hide and remove change only the store, so the list is redrawn here.
                    showServices()
                }
            }
            .show()
    }

    // One dialog serves add and both edits; save returns false when the store refused the input.
    private fun showServiceDialog(title: String, name: String, url: String, save: (String, String) -> Boolean) {
        // Empty strings give a blank form for adding; edits start from the current name and URL.
        val nameEdit = EditText(this).apply { hint = "Название"; setText(name) }
        val urlEdit = EditText(this).apply { hint = "URL"; setText(url) }
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(nameEdit)
            addView(urlEdit)
        }
        // The dialog closes on OK either way; refused input only shows a toast and leaves the list
        // as it was.
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(form)
            .setPositiveButton("OK") { _, _ ->
                if (save(nameEdit.text.toString(), urlEdit.text.toString())) showServices()
                else Toast.makeText(this, "Нужно название и правильный URL", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun showAppPicker() {
        // Several launcher activities of one package collapse to the first, and rows are sorted by
        // label.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val apps = packageManager.queryIntentActivities(launcher, 0)
            .map { LaunchableApp(it.loadLabel(packageManager).toString(), it.activityInfo.packageName) }
            .distinctBy { it.packageName }
            .sortedBy { it.label }
        // The adapter gets the activity's own set, so picks survive closing and reopening the
        // picker.
        val adapter = AppPickerAdapter(apps, selectedPackages)
        val search = EditText(this).apply { hint = "Поиск" }
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Each edit of the search text filters the adapter again.
            override fun afterTextChanged(s: Editable?) = adapter.filter(s.toString())
        })
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(search)
            addView(Button(context).apply { text = "Выбрать все"; setOnClickListener { adapter.selectAll() } })
            addView(Button(context).apply { text = "Снять все"; setOnClickListener { adapter.clearAll() } })
            addView(RecyclerView(context).apply {
                layoutManager = LinearLayoutManager(context)
                this.adapter = adapter
            })
        }
        AlertDialog.Builder(this)
            .setTitle("Приложения")
            .setView(form)
            .setPositiveButton("Проверить") { _, _ -> checkApps(apps.filter { it.packageName in selectedPackages }) }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun checkApps(apps: List<LaunchableApp>) {
        scope.launch {
            // Checks start together on this scope; whether check leaves the main thread is up to
            // AppNetworkChecker.
            val results = apps.map { async { AppNetworkChecker.check(it.packageName, it.label) } }.awaitAll()
            // Old results stay on screen until every new check has finished.
            appsList.removeAllViews()
            results.forEach { result ->
                appsList.addView(TextView(this@MainActivity).apply {
                    text = "${result.appLabel}: ${result.statusText}"
                    setPadding(16, 24, 16, 24)
                    setTextColor(statusColor(result.isAvailable))
                })
            }
        }
    }

    /**
     * Dark green for available, red otherwise; the tests compare against these exact values.
     */
    private fun statusColor(available: Boolean) = if (available) Color.rgb(0, 128, 0) else Color.RED
}
