/*
 * Tests, without any UI, the data rules that the picker, the library and Pro depend on:
 * RemoteResourceCache's fetch policy, parsing and disk caching of catalogs, series, manifests and
 * topics, the order of locale candidates, and ProAccessStore's handling of status answers. HTTP
 * goes to the StubServer rule, and a test adds its own handler where it needs chosen status codes.
 * Time is moved with ShadowSystemClock, so freshness and retry windows are crossed without real
 * waiting.
 */
package org.melvovik.drawcomic

import android.content.Context
import android.os.LocaleList
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.melvovik.drawcomic.data.CatalogTopicRepository
import org.melvovik.drawcomic.data.RemoteResourceCache
import org.melvovik.drawcomic.data.RemoteResourceFetchStatus.Failed
import org.melvovik.drawcomic.data.RemoteResourceFetchStatus.Modified
import org.melvovik.drawcomic.data.RemoteResourceFetchStatus.NotModified
import org.melvovik.drawcomic.data.RemoteResourceFetchStatus.Skipped
import org.melvovik.drawcomic.data.TraceCatalogRepository
import org.melvovik.drawcomic.data.TraceLibraryRepository
import org.melvovik.drawcomic.model.CatalogTopic
import org.melvovik.drawcomic.model.TraceDrawingKitConfiguration
import org.melvovik.drawcomic.model.remoteImageUrl
import org.melvovik.drawcomic.store.ProAccessStore
import org.melvovik.drawcomic.stubs.StubServer
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** The rules the picker, the library and Pro rest on: fetches, parsing, locales, purchase status. */
@RunWith(RobolectricTestRunner::class)
class TraceRulesTest {
    @get:Rule val stub = StubServer()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun fetchesSendValidatorsOnlyWithACopyKeep304AndRetryOnlyTimeoutsAndServerErrors() {
        // answers is a queue of status codes, one taken per request; validators records each
        // request's If-None-Match. Their final sizes show how many requests were made.
        val answers = ArrayDeque<Int>()
        val validators = mutableListOf<String?>()
        stub.server.createContext("/rule/") { exchange ->
            validators += exchange.requestHeaders.getFirst("If-None-Match")
            val code = answers.removeFirst()
            exchange.responseHeaders.add("ETag", "\"v1\"")
            // A length of −1 sends no body, so only 200 answers carry "hello".
            exchange.sendResponseHeaders(code, if (code == 200) 5 else -1)
            exchange.responseBody.use { if (code == 200) it.write("hello".toByteArray()) }
        }
        val root = File(context.filesDir, "rules")
        // key names the cached copy under root, 300.0 is the freshness in seconds, local stands
        // for a copy already being held, force asks despite freshness, and validateData decides
        // whether a body is accepted.
        fun fetch(key: String, local: Boolean, force: Boolean = false, valid: Boolean = true) =
            RemoteResourceCache.fetch("${stub.url}/rule/$key", root, key, 300.0, local, force, validateData = { valid })

        answers += 200
        val first = fetch("a", local = false)
        // The first request has no copy, so it carries no If-None-Match and records null.
        assertEquals(Modified to "hello", first.status to first.text)
        // Fresh for 300 s: a copy is served without asking; forced, it asks with the ETag.
        assertEquals(Skipped, fetch("a", local = true).status)
        // After 2 s the copy is still fresh, but force makes the request anyway, with the ETag
        // "v1", and the 304 becomes NotModified.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        answers += 304
        assertEquals(NotModified, fetch("a", local = true, force = true).status)
        assertEquals(listOf(null, "\"v1\""), validators)
        // Without a copy the validators stay home, and a 304 would give nothing.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(9))
        answers += 304
        // The 304 cannot be used without a copy, so the fetch ends Failed.
        assertEquals(Failed, fetch("a", local = false).status)
        assertNull(validators.last())
        // An automatic attempt within 8 s of the last one is skipped.
        assertEquals(Skipped, fetch("a", local = false).status)

        // Key b: 503, 429 and 408 are each retried, and after these three requests the fetch ends
        // Failed.
        answers += listOf(503, 429, 408)
        assertEquals(Failed, fetch("b", local = false).status)
        // Key c: a 500 is retried and the following 200 succeeds.
        answers += listOf(500, 200)
        assertEquals(Modified, fetch("c", local = false).status)
        // Key d: a 404 is not retried, so it uses one request.
        answers += 404
        assertEquals(Failed, fetch("d", local = false).status)
        answers += 200
        // Key e: the 200 body is rejected by validateData, so the fetch fails.
        assertEquals(Failed, fetch("e", local = false, valid = false).status)
        // Ten requests in all: key a 3 (the two Skipped fetches send none), b 3, c 2, d 1 and e 1.
        assertEquals(10, validators.size)
        assertTrue(answers.isEmpty())
    }

    @Test
    fun catalogsSeriesAndManifestsParseFromTheServerAndComeBackFromDisk() = runBlocking {
        val catalog = TraceCatalogRepository(context).loadCatalog()
        // cat is free and fox is not, which matches the locked Fox in the picker tests.
        assertEquals(listOf("cat" to true, "fox" to false), catalog.templates.map { it.id to it.isFree })
        assertEquals("Animals", catalog.templates[1].category.title)
        // There is no en-US catalog: the next candidate, en, is the one used.
        assertEquals("en", catalog.activeLocaleCode)
        assertEquals("${stub.url}/images/cat.png", catalog.templates[0].remoteImageUrl)
        // The catalog read back from disk has the same templates as the fetched one.
        assertEquals(catalog.templates, TraceCatalogRepository(context).loadCachedCatalog().templates)

        val root = catalog.topLevelConfiguration
        // traceLibraries splits into the story library and the topics catalog.
        val (stories, topics) = catalog.traceLibraries
        val libraries = TraceLibraryRepository(context)
        val series = libraries.loadCatalog(root, stories).series
        // The id and the Pro flag are read under the same (hidden) key.
        assertEquals(listOf("moon" to false, "true" to true), series.map { it.id to it.isPro })
        // The Pro series "true" offers one free preview page.
        assertEquals(1, series[1].freePreviewPageCount)
        val pages = libraries.loadManifest(root, stories, series[0]).pages
        assertEquals(listOf("p1", "p2", "p3"), pages.map { it.id })
        // Page index 1 with the "en" locale builds the template whose id joins the catalog name,
        // series id and page id.
        val page = pages[1].toTraceTemplate(stories, series[0], "en", 1, isFree = false)
        assertEquals("trace_drawing_story_library_catalog_moon_p2", page.id)
        assertEquals("${stub.url}/images/moon-2.png", page.remoteImageUrl)
        assertEquals(series, libraries.loadCachedCatalog(root, stories)!!.series)

        val topic = CatalogTopicRepository(context).load(root, topics).topics.single()
        // The single topic "space" points at the story library catalog by its jsonName.
        assertEquals("space" to "trace_drawing_story_library_catalog", topic.id to topic.catalog.jsonName)
    }

    @Test
    fun topicsSortByOrderThenIdAndRejectDuplicatesAndNesting() {
        // id falls back to jsonName unless given; "z" has no sort_order and sorts ahead of the two
        // with order 1, and among those "a" comes before "b" by id.
        val topics = CatalogTopic.parse("""{"topics": [{"jsonName": "b", "sort_order": 1}, {"jsonName": "z"}, {"jsonName": "x", "id": "a", "sort_order": 1}]}""")
        assertEquals(listOf("z", "a", "b"), topics.map { it.id })
        // A duplicate id (an explicit "a" next to jsonName "a") and a nested "topics" type each
        // make parse throw.
        for (bad in listOf("""[{"jsonName": "a"}, {"jsonName": "b", "id": "a"}]""", """[{"jsonName": "a", "type": "topics"}]""")) {
            assertTrue(runCatching { CatalogTopic.parse("""{"topics": $bad}""") }.isFailure)
        }
    }

    @Test
    fun localeCandidatesGoFromTheFullTagToTheLanguageForEachPreferredLocale() {
        val locale = Locale.getDefault()
        try {
            // Both the default Locale and the default LocaleList are set; the finally block
            // restores them so other tests keep their locale.
            Locale.setDefault(Locale.forLanguageTag("sr-Latn-RS"))
            LocaleList.setDefault(LocaleList.forLanguageTags("sr-Latn-RS,fr-CA"))
            // Each preferred locale is expanded by dropping one subtag at a time: sr-Latn-RS,
            // sr-Latn, sr, then fr-CA, fr.
            assertEquals(listOf("sr-Latn-RS", "sr-Latn", "sr", "fr-CA", "fr"), TraceDrawingKitConfiguration.localeCandidates(context))
        } finally {
            Locale.setDefault(locale)
            LocaleList.setDefault(LocaleList(locale))
        }
    }

    @Test
    fun theProStoreKeepsWhatTheStatusSays() {
        val preferences = context.getSharedPreferences("stripe_pro", Context.MODE_PRIVATE)
        // Sets the status answer, starts a refresh, then idles the main looper until two more
        // requests (product and status) are logged, counting ten such rounds before returning.
        fun refresh(status: String, store: ProAccessStore) {
            stub.payments["status"] = status
            val asked = stub.requests.size
            store.refresh()
            // Product, then status; then the answer reaches the main thread.
            var settled = 0
            while (settled < 10) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(20)
                if (stub.requests.size == asked + 2) settled++
            }
        }
        val store = ProAccessStore(context, "id")
        // An unlocked status with a recovery code unlocks Pro, takes the price from the product,
        // shows the purchase message and stores the code.
        refresh("""{"unlocked": true, "recoveryCode": "TD1.test-only"}""", store)
        assertEquals(true to "$4.99", store.isProUnlocked to store.displayPrice)
        assertEquals("Purchase complete.", store.message)
        assertEquals("TD1.test-only", preferences.getString("recoveryCode", null))
        // A pending status locks Pro again and stores unlocked as false, but the stored recovery
        // code is kept.
        refresh("""{"unlocked": false, "status": "pending"}""", store)
        assertEquals(false to "Purchase pending.", store.isProUnlocked to store.message)
        assertEquals(false, preferences.getBoolean("unlocked", true))
        assertEquals("TD1.test-only", preferences.getString("recoveryCode", null))
        store.dispose()
    }
}
