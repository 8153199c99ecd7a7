/*
 * Caches translations in two layers, a 1024-entry in-memory LruCache in front of a SQLite table
 * keyed by a hash of target language and trimmed text, and also stores protected terms with an
 * in-memory copy of the whole list. The get method checks memory first, then the database, and
 * copies any row it finds into memory. The put method writes to both layers. Every change to
 * protected terms refreshes the cached list. init must run once before getInstance, and nearly
 * every database failure is swallowed, so callers see null, zero or no effect.
 */
package com.daltetix.qipao.storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.LruCache
import com.daltetix.qipao.model.ProtectedTermItem
import com.daltetix.qipao.model.TranslationOutcome
import java.security.MessageDigest

/**
 * 翻译缓存：SQLite + 内存 LruCache。
 *
 * key = sha256(targetLang.lowercase() + "|" + text) 的前 16 字节（十六进制）
 */
class TranslationCacheDb private constructor(context: Context) : SQLiteOpenHelper(
    context.applicationContext,
    "mz_qipao_cache.db",
    null,
    1
) {
    /**
     * init builds the single instance only on its first call, and later calls do nothing. If
     * getInstance is called before init, reading the lateinit field throws
     * UninitializedPropertyAccessException.
     */
    companion object {
        // 简单单例
        @Volatile private lateinit var instance: TranslationCacheDb

        fun init(context: Context) {
            if (!::instance.isInitialized) {
                instance = TranslationCacheDb(context)
                // 首次初始化时把 protected_terms 预热到内存
                getInstance().getProtectedTerms()
            }
        }

        fun getInstance(): TranslationCacheDb = instance
    }

    /**
     * sizeOf is not overridden, so the limit of 1024 counts entries, not bytes. The least recently
     * used entry is evicted first.
     */
    private val memoryLru = LruCache<String, TranslationOutcome>(1024)

    // protected_terms 内存缓存
    @Volatile
    private var cachedTerms: List<ProtectedTermItem> = emptyList()

    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        // Write-ahead logging lets reads from readableDatabase run while put or a protected-term
        // write is in progress.
        db.enableWriteAheadLogging()
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS bubble_translations (
                cache_key TEXT PRIMARY KEY,
                original_text TEXT NOT NULL,
                translated_text TEXT NOT NULL,
                romanized_text TEXT,
                detected_lang TEXT,
                engine_used TEXT,
                updated_at INTEGER NOT NULL
            )
            """.trimIndent()
        )
        // The index orders rows by updated_at, newest first.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_bt_updated ON bubble_translations(updated_at DESC)")

        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS protected_terms (
                id TEXT PRIMARY KEY,
                term TEXT NOT NULL,
                case_sensitive INTEGER NOT NULL DEFAULT 0,
                enabled INTEGER NOT NULL DEFAULT 1,
                updated_at INTEGER NOT NULL
            )
            """.trimIndent()
        )
    }

    /**
     * Schema version is 1, so there are no upgrade steps.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // v1
    }

    /**
     * put skips text that is empty after trimming and skips blank translations, so neither layer
     * ever holds an empty result. Memory is written before SQLite, so if the insert fails the
     * entry still lives in memory until evicted. CONFLICT_REPLACE overwrites an earlier row with
     * the same key.
     */
    fun put(text: String, targetLang: String, outcome: TranslationOutcome) {
        val t = text.trim()
        if (t.isEmpty()) return
        if (outcome.translatedText.isBlank()) return

        val key = buildKey(t, targetLang)

        // 1) 内存
        memoryLru.put(key, outcome)

        // 2) SQLite
        try {
            val cv = ContentValues().apply {
                put("cache_key", key)
                put("original_text", t)
                put("translated_text", outcome.translatedText)
                put("romanized_text", outcome.romanizedText)
                put("detected_lang", outcome.detectedLang)
                put("engine_used", outcome.engineUsed)
                put("updated_at", System.currentTimeMillis())
            }
            writableDatabase.insertWithOnConflict(
                "bubble_translations",
                null,
                cv,
                SQLiteDatabase.CONFLICT_REPLACE
            )
        } catch (_: Throwable) {
        }
    }

    /** 获取缓存（优先内存，其次 SQLite） */
    fun get(text: String, targetLang: String): TranslationOutcome? {
        val t = text.trim()
        if (t.isEmpty()) return null

        val key = buildKey(t, targetLang)

        // A memory hit returns a copy with fromCache set, so the stored entry keeps its original
        // flag.
        memoryLru.get(key)?.let { return it.copy(fromCache = true) }

        return try {
            val c: Cursor = readableDatabase.rawQuery(
                "SELECT translated_text, romanized_text, detected_lang, engine_used FROM bubble_translations WHERE cache_key = ? LIMIT 1",
                arrayOf(key)
            )
            c.use {
                if (it.moveToFirst()) {
                    // original_text is not selected from the row, so originalText comes from the
                    // caller's trimmed text. A null engine_used becomes "cache".
                    val out = TranslationOutcome(
                        originalText = t,
                        translatedText = it.getString(0),
                        romanizedText = it.getString(1),
                        detectedLang = it.getString(2),
                        engineUsed = it.getString(3) ?: "cache",
                        fromCache = true
                    )
                    // This promotes the row into memory, so the next lookup for the same key skips
                    // SQLite.
                    memoryLru.put(key, out)
                    out
                } else {
                    null
                }
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * This counts only the SQLite rows, not memory entries, and returns 0 on any error.
     */
    fun getCachedCount(): Int {
        return try {
            val c = readableDatabase.rawQuery("SELECT COUNT(*) FROM bubble_translations", null)
            c.use {
                if (it.moveToFirst()) it.getInt(0) else 0
            }
        } catch (_: Throwable) {
            0
        }
    }

    /**
     * Memory is cleared first, so memory is empty even if the delete fails.
     */
    fun clearAllTranslations() {
        memoryLru.evictAll()
        try {
            writableDatabase.delete("bubble_translations", null, null)
        } catch (_: Throwable) {
        }
    }

    // ===== Protected terms =====
    fun getProtectedTerms(): List<ProtectedTermItem> {
        val cached = cachedTerms
        // An empty list means "not loaded yet", so while the table has no rows every call queries
        // SQLite again.
        if (cached.isNotEmpty()) return cached

        val out = ArrayList<ProtectedTermItem>()
        try {
            val c = readableDatabase.rawQuery(
                "SELECT id, term, case_sensitive, enabled, updated_at FROM protected_terms ORDER BY updated_at DESC",
                null
            )
            c.use {
                while (it.moveToNext()) {
                    out.add(
                        ProtectedTermItem(
                            id = it.getString(0),
                            term = it.getString(1),
                            caseSensitive = it.getInt(2) != 0,
                            enabled = it.getInt(3) != 0,
                            updatedAt = it.getLong(4)
                        )
                    )
                }
            }
        } catch (_: Throwable) {
        }

        // If the query throws, whatever rows were read before the failure, possibly none, become
        // the cached list.
        cachedTerms = out
        return out
    }

    /**
     * The delete and all inserts run in one transaction, so either the whole list replaces the old
     * one or nothing changes. The cache is set to the list as passed only after endTransaction
     * returns normally, with its terms trimmed as stored; its order stays as given until a later
     * reload sorts by updated_at.
     */
    fun replaceAllProtectedTerms(items: List<ProtectedTermItem>) {
        try {
            val db = writableDatabase
            db.beginTransaction()
            try {
                db.delete("protected_terms", null, null)
                items.forEach { item ->
                    val cv = ContentValues().apply {
                        put("id", item.id)
                        put("term", item.term.trim())
                        put("case_sensitive", if (item.caseSensitive) 1 else 0)
                        put("enabled", if (item.enabled) 1 else 0)
                        put("updated_at", item.updatedAt)
                    }
                    db.insertWithOnConflict("protected_terms", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            // 直接更新缓存，无需再次读取
            cachedTerms = items.map { it.copy(term = it.term.trim()) }
        } catch (_: Throwable) {
        }
    }

    /**
     * The row is replaced by id. The cache is then cleared and reloaded, so later reads reflect
     * the new row in updated_at order.
     */
    fun upsertProtectedTerm(item: ProtectedTermItem) {
        try {
            val cv = ContentValues().apply {
                put("id", item.id)
                put("term", item.term.trim())
                put("case_sensitive", if (item.caseSensitive) 1 else 0)
                put("enabled", if (item.enabled) 1 else 0)
                put("updated_at", item.updatedAt)
            }
            writableDatabase.insertWithOnConflict("protected_terms", null, cv, SQLiteDatabase.CONFLICT_REPLACE)

            // 保护词一旦变化，缓存失效（下次 getProtectedTerms 会重新读取）
            cachedTerms = emptyList()

            // 重新预热缓存
            getProtectedTerms()
        } catch (_: Throwable) {
        }
    }

    /**
     * An unknown id deletes nothing, but the cache is still reloaded.
     */
    fun deleteProtectedTerm(id: String) {
        try {
            writableDatabase.delete("protected_terms", "id = ?", arrayOf(id))

            cachedTerms = emptyList()
            getProtectedTerms()
        } catch (_: Throwable) {
        }
    }

    /**
     * text is trimmed again, so keys match whether or not callers trim. For example, "EN" and "
     * hi" give the raw string "en|hi". The SHA-256 digest is 32 bytes, and the first 16 become 32
     * lowercase hex characters, with negative bytes still printing as two digits.
     */
    private fun buildKey(text: String, targetLang: String): String {
        val raw = "${targetLang.lowercase()}|${text.trim()}"
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(raw.toByteArray(Charsets.UTF_8))
        return digest.take(16).joinToString("") { "%02x".format(it) }
    }
}
