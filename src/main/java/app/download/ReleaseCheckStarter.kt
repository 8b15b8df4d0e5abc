/*
 * Fetches the release catalog over HTTP on the IO dispatcher, then parses and validates the JSON
 * into a Catalog. start turns OkHttp's asynchronous callback into a suspend call, so cancelling
 * the coroutine cancels the request, and any transport, status or body-read error resumes it with
 * an IOException. The JSON is read in one of two shapes: an "apps" array whose entries are
 * validated field by field and sorted with ReleaseComparator, or, when that key is absent, one
 * object per CatalogParser.catalog entry under its own key. Any structural problem throws
 * IllegalArgumentException, so a partial catalog is never returned.
 */
package app.download

import java.io.IOException
import java.util.Arrays
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.alvora.downloader.MainActivity
import org.json.JSONArray
import org.json.JSONObject

public class ReleaseCheckStarter(private val activity: MainActivity) {

    public suspend fun start(): Catalog {
        return withContext(Dispatchers.IO) {
            // The callback resumes the continuation once, with either the body text or an
            // exception.
            val raw: String = suspendCancellableCoroutine { cont ->
                val request: Request = Request.Builder()
                    .url("http://${HttpDefaults.server}/downloads/alvora/api/releases.php")
                    .header("Accept", "application/json")
                    .header("Cache-Control", "no-cache")
                    .header("User-Agent", "AlvoRa-Downloader/2.0 Android")
                    .build()
                val call: Call = HttpDefaults.client.newCall(request)
                // Cancelling the coroutine cancels the in-flight call, so network work with no
                // reader stops.
                cont.invokeOnCancellation { call.cancel() }
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        cont.resumeWithException(e)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // use closes the response on every path, including the early return after
                        // a failed read.
                        response.use {
                            if (!it.isSuccessful) {
                                // A non-2xx status, for example 404, fails with IOException("HTTP
                                // 404"), and the body is not read.
                                cont.resumeWithException(IOException("HTTP " + it.code))
                            } else {
                                // A body that breaks off while it is read fails the refresh here:
                                // OkHttp drops what onResponse throws, which would leave it waiting.
                                val body = try {
                                    it.body?.string() ?: ""
                                } catch (e: IOException) {
                                    cont.resumeWithException(e)
                                    return
                                }
                                cont.resume(body)
                            }
                        }
                    }
                })
            }
            // A body that is not a JSON object makes this constructor throw, and that exception
            // reaches the caller unchanged.
            val obj: JSONObject = JSONObject(raw)
            // A present "apps" key selects the array format even when its value is not an array;
            // that case fails below rather than falling back to the keyed format.
            if (obj.has("apps")) {
                val appsValue: Any? = obj.opt("apps")
                val array: JSONArray?
                if (appsValue is JSONArray) {
                    array = appsValue
                } else {
                    array = null
                }

                if (array == null) {
                    throw IllegalArgumentException("ข้อมูล apps ต้องเป็นรายการแอป")
                } else {
                    // Ids are collected in insertion order; add returns false for a repeat, which
                    // rejects the whole catalog.
                    val ids: MutableSet<String> = LinkedHashSet()
                    val parsed: ArrayList<SlotInfo> = ArrayList()

                    for (index in 0 until array.length()) {
                        // optJSONObject gives null for a non-object element, such as a string or
                        // JSON null, and the error reports its 1-based position.
                        val appObj: JSONObject? = array.optJSONObject(index)
                        if (appObj == null) {
                            throw IllegalArgumentException("ข้อมูลแอปลำดับที่ ${index + 1} ไม่ถูกต้อง")
                        }

                        // The id is checked before availability, so an unavailable entry must
                        // still carry a valid id that no other entry uses.
                        val id: String = CatalogParser.requireString(appObj, "id")
                        if (!ReleaseValidator.idPattern.matches(id)) {
                            throw IllegalArgumentException("รหัสรายการแอปไม่ถูกต้อง")
                        }
                        if (!ids.add(id)) {
                            throw IllegalArgumentException("รหัสรายการแอปซ้ำ: $id")
                        }

                        val app: SlotInfo?
                        if (!CatalogParser.readBoolean(appObj, "available", true)) {
                            app = null
                        } else {
                            val displayName: String = CatalogParser.requireString(appObj, "display_name")
                            // The blank and length checks run on the untrimmed text, so
                            // surrounding spaces count toward the 160 limit.
                            if (displayName.isBlank() || displayName.length > 160) {
                                throw IllegalArgumentException("ชื่อรายการแอปไม่ถูกต้อง")
                            }
                            val description: String = if (appObj.has("description")) {
                                CatalogParser.requireString(appObj, "description")
                            } else {
                                ""
                            }
                            if (description.length > 1000) {
                                throw IllegalArgumentException("คำอธิบายแอปยาวเกิน 1000 ตัวอักษร")
                            }
                            val name: String = displayName.trim()
                            val text: String = description.trim()
                            val sortOrder: Int
                            if (!appObj.has("sort_order")) {
                                sortOrder = 0
                            } else {
                                val sortValue: Any? = appObj.opt("sort_order")
                                // Only Int or Long pass, so 2.5 or a quoted "5" is rejected.
                                if (sortValue !is Int && sortValue !is Long) {
                                    throw IllegalArgumentException("ข้อมูล sort_order ต้องเป็นจำนวนเต็ม")
                                }
                                val longValue: Long = (sortValue as Number).toLong()
                                // This keeps the value in Int range: 2147483647 passes, while
                                // 3000000000 arrives as a Long and throws, so toInt never
                                // truncates.
                                if (-2147483648L > longValue || longValue >= 2147483648L) {
                                    throw IllegalArgumentException("ข้อมูล sort_order เกินขอบเขตจำนวนเต็ม")
                                }
                                sortOrder = longValue.toInt()
                            }
                            app = CatalogParser.buildApp(
                                appObj, id, name, text, sortOrder,
                                CatalogParser.readBoolean(appObj, "featured", false)
                            )
                        }
                        if (app != null) {
                            parsed.add(app)
                        }
                    }

                    val sorted: List<SlotInfo>
                    // Lists of zero or one app skip sorting; longer lists are copied to an array,
                    // sorted, and wrapped as a list view.
                    if (parsed.size <= 1) {
                        sorted = parsed.toList()
                    } else {
                        val array1: Array<SlotInfo> = parsed.toTypedArray()
                        if (array1.size > 1) {
                            Arrays.sort(array1, ReleaseComparator())
                        }

                        sorted = array1.asList()
                    }

                    Catalog(sorted, CatalogParser.getTrimmedString(obj, "generated_at"))
                }
            } else {
                // Without an "apps" array, each known catalog entry is looked up by its own key.
                val apps: List<SlotInfo> = CatalogParser.catalog.mapIndexedNotNull { index, entry ->
                    if (obj.has(entry.key) && !obj.isNull(entry.key)) {
                        // In this shape, a present non-null value must be an object. Name,
                        // description, featured flag and sort order (the entry's index) come from
                        // the catalog entry, not the JSON.
                        val appObj: JSONObject = obj.optJSONObject(entry.key)
                            ?: throw IllegalArgumentException("ข้อมูลรายการ ${entry.key} ไม่ถูกต้อง")
                        // Availability here uses optBoolean with a default of true, not
                        // readBoolean as in the array format.
                        if (appObj.optBoolean("available", true)) {
                            CatalogParser.buildApp(
                                appObj, entry.id, entry.name, entry.description, index, entry.featured
                            )
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                }

                // No sorting happens here; apps keep CatalogParser.catalog order with skipped
                // entries removed.
                Catalog(apps, CatalogParser.getTrimmedString(obj, "generated_at"))
            }
        }
    }
}
