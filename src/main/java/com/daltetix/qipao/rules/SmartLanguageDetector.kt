/*
 * Works out offline which language replies to a chat should use. classifySingleMessage turns one
 * message into a weighted language hit by checking, in order, Unicode script blocks, Vietnamese
 * diacritics, a cached detection result, common English words and then a phone-based prior.
 * resolveActiveChatLanguage collects these hits from recent bubbles, weights them by recency and
 * direction, adds a small phone bonus and picks the top score. PrefsStore holds the state that
 * persists between calls: a manual per-chat lock, and the stored active language with its tier
 * ("message" or "phone"). A "message" tier result stays unless newer hits clearly outvote it.
 */
package com.daltetix.qipao.rules

import com.daltetix.qipao.model.DetectedBubble
import com.daltetix.qipao.storage.PrefsStore
import com.daltetix.qipao.storage.TranslationCacheDb

/**
 * Offline language classification for outgoing reply targets:
 * 1. Unicode script blocks (Arabic family, Hindi, Thai, …) and Vietnamese diacritics
 * 2. Noise filtering (links, order codes, courtesy fillers, digits and symbols)
 * 3. Cached detection results, substantive English words, then a weak phone prior
 * 4. Phone dial prefix / default outgoing language as fallbacks
 *
 * A per-chat locked language wins. Without a lock, auto-match weights recent incoming
 * bubbles above outgoing ones.
 */
object SmartLanguageDetector {
    // Arabic, Persian, Urdu, Pashto, Sindhi, Kurdish — all share the Perso-Arabic blocks
    private val PERSO_ARABIC_RE = Regex("[\\u0600-\\u06FF\\u0750-\\u077F\\u08A0-\\u08FF]")
    /**
     * disambiguatePersoArabic checks these sets in Sorani, Sindhi, Pashto, Urdu, Persian, Arabic
     * order, so a character from an earlier set decides the result even when later sets also
     * match.
     */
    private val SORANI_KURDISH_UNIQUE_RE = Regex("[\u0695\u06b5\u06a4\u06c6\u06ce\u06d5]")
    private val SINDHI_UNIQUE_RE = Regex("[\u067b\u0680\u067f\u067a\u06a6\u06b3\u06b1\u06bb]")
    private val PASHTO_UNIQUE_RE = Regex("[\u067c\u0689\u0693\u0696\u069a\u0681\u0685\u06bc\u06cd\u06d0]")
    private val URDU_UNIQUE_RE = Regex("[\u0679\u0688\u0691\u06ba\u06d2\u06c1\u06be]")
    private val PERSIAN_UNIQUE_RE = Regex("[\u067e\u0686\u0698\u06af]")
    /** Keheh / Farsi Yeh — tie-breaker when no script-unique hint is present */
    private val PERSIAN_KAF_YEH_RE = Regex("[\u06a9\u06cc]")
    /**
     * This set is checked last among the unique-character sets, so it only decides when none of
     * the other sets matched.
     */
    private val ARABIC_UNIQUE_RE = Regex("[\u0629\u0623\u0625\u0624\u0626]")

    /**
     * detectByUnicodeScript replaces the leader only on a strictly greater count, so on a tie the
     * earlier entry wins. For example, 3 Cyrillic and 3 Greek characters give "ru". The
     * Perso-Arabic "ar" entry is always refined afterwards.
     */
    private val SCRIPT_RULES = listOf(
        PERSO_ARABIC_RE to "ar",
        Regex("[\\u1200-\\u137F]") to "am",
        Regex("[\\u3040-\\u309F\\u30A0-\\u30FF]") to "ja",
        Regex("[\\uAC00-\\uD7AF\\u1100-\\u11FF]") to "ko",
        Regex("[\\u0E00-\\u0E7F]") to "th",
        Regex("[\\u0E80-\\u0EFF]") to "lo",
        Regex("[\\u0400-\\u04FF]") to "ru",
        Regex("[\\u0590-\\u05FF]") to "he",
        Regex("[\\u0900-\\u097F]") to "hi",
        Regex("[\\u0980-\\u09FF]") to "bn",
        Regex("[\\u0A00-\\u0A7F]") to "pa",
        Regex("[\\u0A80-\\u0AFF]") to "gu",
        Regex("[\\u0B00-\\u0B7F]") to "or",
        Regex("[\\u0B80-\\u0BFF]") to "ta",
        Regex("[\\u0C00-\\u0C7F]") to "te",
        Regex("[\\u0C80-\\u0CFF]") to "kn",
        Regex("[\\u0D00-\\u0D7F]") to "ml",
        Regex("[\\u0D80-\\u0DFF]") to "si",
        Regex("[\\u0370-\\u03FF]") to "el",
        Regex("[\\u1000-\\u109F]") to "my",
        Regex("[\\u10A0-\\u10FF]") to "ka",
        Regex("[\\u0530-\\u058F]") to "hy",
        Regex("[\\u1780-\\u17FF]") to "km",
        Regex("[\\u0F00-\\u0FFF]") to "bo",
        Regex("[\\u0780-\\u07BF]") to "dv",
    )

    /**
     * Filler words common across many languages.
     * Stripped before counting letters so they do not count as intent text.
     */
    private val UNIVERSAL_COURTESY_TOKEN_RE = Regex(
        "\\b(ok+|okay+|okey|k+|yes+|yep|yeah|no+|nope|hi+|hello+|hey+|hlo|hlw|sir+|madam|maam|ji+|bro+|brother|sis|sister|boss+|" +
        "dear+|friend|my\\s+friend|thank\\s*you|thanks+|thx|tnx|ty|tq|welcome|wc|pls+|plz+|please|" +
        "good|nice|great|fine|cool|wow|hmm+|hm+|haha+|hehe+|lol|omg|bye+|goodbye|allah|inshallah|mashallah|alhamdulillah|" +
        "salam|assalamualaikum|walaikumsalam|namaste|vai+|vaiya|bhai+|bhaiya|acha|accha|theek|thik|kak|bang|pak|bu)\\b", RegexOption.IGNORE_CASE
    )

    /** Substantive English / customer-support words — strong en signal. */
    private val SUBSTANTIVE_ENGLISH_WORDS_RE = Regex(
        "\\b(how|what|when|where|which|who|why|much|many|can|could|would|will|should|have|has|need|want|" +
        "you|your|my|me|we|our|is|are|was|were|not|bad|broken|fake|scam|refund|return|money|back|cancel|" +
        "help|reply|answer|wait|waiting|confirm|price|cost|order|delivery|deliver|shipping|ship|address|location|" +
        "send|payment|pay|cash|bottle|box|piece|pieces|product|products|quality|size|color|model|sample|stock|" +
        "use|using|days|today|tomorrow|yesterday|problem|working|discount|offer|available|receive|received|" +
        "number|call|message|details|photo|video|picture)\\b", RegexOption.IGNORE_CASE
    )

    /** Vietnamese letters with diacritics — routes to vi with a fixed 2.2 weight. */
    private val VIET_DIACRITIC_RE =
        Regex("[\\u1EA0-\\u1EF9\u0111\u01a1\u01b0\u0110\u01a0\u01af]")

    /** Links, stripped before classification. */
    private val URL_RE = Regex("https?://\\S+")

    /** Order / SKU codes, stripped so they do not count as letters. */
    private val ORDER_CODE_RE = Regex("\\b[A-Z0-9]{2,6}[-_][A-Z0-9\\-_]{2,}\\b")
    /**
     * Each run of digits, punctuation or symbols becomes one space, so words joined by symbols are
     * split apart for the \b-based English word search.
     */
    private val NON_LETTER_NOISE_RE = Regex("[\\d\\p{Punct}\\p{S}]+")

    // ── Phone dial prefix → ISO 3166-1 alpha-2, longest prefixes first ─────────────

    private val DIAL_PREFIX_TO_ISO = listOf(
        "1809" to "DO", "1829" to "DO", "1849" to "DO",
        "1787" to "PR",
        "880" to "BD",
        "966" to "SA", "971" to "AE", "965" to "KW", "974" to "QA",
        "968" to "OM", "973" to "BH", "962" to "JO", "961" to "LB",
        "964" to "IQ", "963" to "SY", "967" to "YE", "972" to "IL",
        "970" to "PS", "998" to "UZ", "996" to "KG", "995" to "GE",
        "994" to "AZ", "992" to "TJ", "977" to "NP",
        "976" to "MN", "960" to "MV",
        "855" to "KH", "856" to "LA", "852" to "HK", "853" to "MO", "886" to "TW",
        "593" to "EC", "591" to "BO", "595" to "PY",
        "598" to "UY", "506" to "CR", "507" to "PA",
        "502" to "GT", "503" to "SV", "504" to "HN", "505" to "NI",
        "351" to "PT", "358" to "FI", "359" to "BG", "370" to "LT",
        "371" to "LV", "372" to "EE", "374" to "AM", "375" to "BY",
        "380" to "UA", "381" to "RS", "385" to "HR", "386" to "SI",
        "420" to "CZ", "421" to "SK",
        "212" to "MA", "213" to "DZ", "216" to "TN", "218" to "LY",
        "221" to "SN", "225" to "CI", "233" to "GH", "234" to "NG",
        "237" to "CM", "249" to "SD", "250" to "RW", "251" to "ET",
        "252" to "SO", "254" to "KE", "255" to "TZ", "256" to "UG",
        "260" to "ZM", "261" to "MG",
        "86" to "CN", "81" to "JP", "82" to "KR", "84" to "VN",
        "66" to "TH", "65" to "SG", "63" to "PH",
        "62" to "ID", "60" to "MY", "95" to "MM", "94" to "LK",
        "93" to "AF", "92" to "PK", "91" to "IN", "90" to "TR", "98" to "IR",
        "61" to "AU", "64" to "NZ",
        "44" to "GB", "49" to "DE", "33" to "FR", "34" to "ES",
        "39" to "IT", "31" to "NL", "32" to "BE", "41" to "CH",
        "43" to "AT", "45" to "DK", "46" to "SE", "47" to "NO",
        "48" to "PL", "30" to "GR", "36" to "HU", "40" to "RO",
        "52" to "MX", "55" to "BR", "54" to "AR", "56" to "CL",
        "57" to "CO", "51" to "PE", "58" to "VE", "20" to "EG", "27" to "ZA",
        "7" to "RU", "1" to "US",
    ).sortedWith(compareByDescending { it.first.length })

    /**
     * A country that has a dial prefix but no entry here makes inferLanguageByPhone return "en"
     * (for example GB, US, IN, PH or SG).
     */
    private val ISO_PRIMARY_LANG = mapOf(
        "SA" to "ar", "AE" to "ar", "KW" to "ar", "QA" to "ar",
        "OM" to "ar", "BH" to "ar", "JO" to "ar", "LB" to "ar",
        "IQ" to "ar", "SY" to "ar", "YE" to "ar", "PS" to "ar",
        "EG" to "ar", "MA" to "ar", "DZ" to "ar", "TN" to "ar",
        "LY" to "ar", "SD" to "ar",
        "IL" to "he", "IR" to "fa", "TR" to "tr",
        "AF" to "ps", "PK" to "ur",
        "JP" to "ja", "KR" to "ko", "VN" to "vi", "TH" to "th",
        "ID" to "id", "MY" to "ms", "MM" to "my", "KH" to "km",
        "LA" to "lo", "BD" to "bn", "NP" to "ne", "LK" to "si",
        "RU" to "ru", "BY" to "ru", "UA" to "uk", "UZ" to "uz", "KZ" to "ru",
        "ET" to "am",
        "TZ" to "sw", "KE" to "sw",
        "DE" to "de", "AT" to "de",
        "FR" to "fr", "SN" to "fr", "CI" to "fr",
        "ES" to "es", "MX" to "es", "AR" to "es", "CL" to "es",
        "CO" to "es", "PE" to "es", "VE" to "es", "EC" to "es",
        "BO" to "es", "PY" to "es", "UY" to "es", "CR" to "es",
        "PA" to "es", "GT" to "es", "SV" to "es", "HN" to "es", "NI" to "es", "DO" to "es", "PR" to "es",
        "PT" to "pt", "BR" to "pt",
        "IT" to "it", "NL" to "nl", "PL" to "pl", "RO" to "ro", "GR" to "el",
        "CZ" to "cs", "HU" to "hu", "SE" to "sv", "DK" to "da", "FI" to "fi", "NO" to "no",
        "CN" to "zh-CN", "HK" to "zh-TW", "MO" to "zh-TW", "TW" to "zh-TW",
    )

    /**
     * weight is a confidence that resolveActiveChatLanguage multiplies by a recency factor and
     * sums per code. The producers give 1.0–3.0 for script hits, 2.2 for Vietnamese, 0.95–2.5 for
     * cached detection, 0.8–2.2 for English and 1.35 for the phone prior.
     */
    data class WeightedLangHit(val code: String, val weight: Double)

    /**
     * Returns the language code and match count of the script block with the most characters,
     * requiring at least 2. One stray foreign character therefore never decides the result.
     */
    private fun detectByUnicodeScript(text: String, phone: String?): Pair<String, Int>? {
        var bestLang: String? = null
        var bestCount = 0
        for ((regex, code) in SCRIPT_RULES) {
            val count = regex.findAll(text).count()
            if (count >= 2 && count > bestCount) {
                bestLang = code
                bestCount = count
            }
        }
        if (bestLang == null) return null
        if (bestLang == "ar") {
            val refined = disambiguatePersoArabic(text, phone)
            return Pair(refined, bestCount)
        }
        // Devanagari is shared by Hindi and Nepali, and only a phone number that maps to NP
        // separates them here.
        if (bestLang == "hi" && inferLanguageByPhone(phone) == "ne") {
            return Pair("ne", bestCount)
        }
        return Pair(bestLang, bestCount)
    }

    // ── Perso-Arabic disambiguation ───────────────────────────────────
    // Sorani/Sindhi/Pashto/Urdu/Persian/Arabic all share the U+0600–U+06FF block.
    // Priority: script-unique characters → phone country → generic ar fallback.

    private fun disambiguatePersoArabic(text: String, phone: String?): String {
        // Sorani needs two matching characters, while every other set needs only one.
        if (SORANI_KURDISH_UNIQUE_RE.findAll(text).count() >= 2) return "ckb"
        if (SINDHI_UNIQUE_RE.containsMatchIn(text)) return "sd"
        if (PASHTO_UNIQUE_RE.containsMatchIn(text)) return "ps"
        if (URDU_UNIQUE_RE.containsMatchIn(text)) return "ur"
        if (PERSIAN_UNIQUE_RE.containsMatchIn(text)) return "fa"
        if (ARABIC_UNIQUE_RE.containsMatchIn(text)) return "ar"
        // With no unique characters, the phone number is checked before the keheh/yeh count. Two
        // such letters with a +92 number give "ur", with no phone they give "fa", and with a +966
        // number they give "ar".
        val phoneLang = inferLanguageByPhone(phone)
        val kafYehCount = PERSIAN_KAF_YEH_RE.findAll(text).count()
        if (phoneLang == "fa" || (phoneLang == "ps" && kafYehCount >= 1)) return "fa"
        if (phoneLang == "ur") return "ur"
        if (phoneLang == "ps") return "ps"
        if (kafYehCount >= 2 && phoneLang != "ar") return "fa"
        return "ar"
    }

    /**
     * Link removal comes first, so URL fragments are never seen as order codes or words.
     * Whitespace is collapsed last because each earlier step leaves single spaces behind.
     */
    private fun stripNoiseAndCourtesyFillers(message: String): String =
        message
            .replace(URL_RE, " ")
            .replace(ORDER_CODE_RE, " ")
            .replace(UNIVERSAL_COURTESY_TOKEN_RE, " ")
            .replace(NON_LETTER_NOISE_RE, " ")
            .replace(Regex("\\s+"), " ")
            .trim()

    /**
     * Ignores links / order codes / courtesy fillers; substantive English is checked before the phone prior.
     * @return language code + weight, or null if there is too little intent text.
     */
    fun classifySingleMessage(
        message: String,
        phone: String? = null,
        fallbackLang: String = "zh-CN",
    ): WeightedLangHit? {
        // The cache lookup below uses the whole message, links included. All other checks use the
        // link-free text.
        val trimmed = message.replace(URL_RE, " ").trim()
        // Fewer than 2 characters after link removal, or mostly-Chinese text, gives null, meaning
        // no vote. Script hits weigh 1.0 + matches/18, capped at 3.0: 9 Thai characters give 1.5,
        // and 36 or more give 3.0.
        if (trimmed.length < 2 || AccessibilityNodeScanner.isMostlyChinese(trimmed)) return null
        // Unicode blocks and diacritics first.
        detectByUnicodeScript(trimmed, phone)?.let { (code, matches) ->
            return WeightedLangHit(code, (1.0 + matches / 18.0).coerceAtMost(3.0))
        }
        // Reached only when no script block had 2 or more matches.
        if (VIET_DIACRITIC_RE.containsMatchIn(trimmed)) {
            return WeightedLangHit("vi", 2.2)
        }
        // Unlike the script and diacritic checks, letter counting and the English word search use
        // this filler-free text.
        val core = stripNoiseAndCourtesyFillers(trimmed)
        // Count letters only, so digits and symbols cannot inflate the intent text.
        val letterCount = core.count { it.isLetter() }
        val phoneHint = inferLanguageByPhone(phone)
        // The cache is keyed by the message and fallbackLang. Any exception from it counts as no
        // cached result.
        val cachedLangRaw = runCatching {
            TranslationCacheDb.getInstance().get(message.trim(), fallbackLang)?.detectedLang
        }.getOrNull()
        // Blank, "auto" and "und" results carry no language and are ignored.
        val cachedLang = cachedLangRaw?.takeIf { it.isNotBlank() && it != "auto" && it != "und" }

        if (cachedLang != null) {
            // A Chinese result does not return here. It falls through to the letter-count
            // heuristics instead.
            val cachedLangNorm = refineDetectedLanguage(cachedLang, trimmed, phone)
            if (!cachedLangNorm.startsWith("zh")) {
                // Short snippets are not routed to `en` by the cached detection alone.
                if (cachedLangNorm == "en" && letterCount < 10) return null
                // Weight is 0.95 + letters/28, capped at 2.5: 14 letters give 1.45, and 44 or more
                // reach the cap.
                return WeightedLangHit(
                    cachedLangNorm,
                    (0.95 + letterCount / 28.0).coerceAtMost(2.5),
                )
            }
        }

        // Under 10 letters there is too little text for an English or phone-based guess.
        if (letterCount < 10) return null

        // English gate first.
        val englishHits = SUBSTANTIVE_ENGLISH_WORDS_RE.findAll(core).count()
        // Two matches are enough even if they are the same word repeated. Weight is 0.8 +
        // letters/32: 32 letters give 1.8, and 45 or more reach the 2.2 cap.
        if (englishHits >= 2) {
            val enWeight = (0.8 + letterCount / 32.0).coerceAtMost(2.2)
            return WeightedLangHit("en", enWeight)
        }

        // Weak phone prior for Latin-script languages.
        if (phoneHint != null &&
            phoneHint in listOf("es", "pt", "fr", "de", "it", "tr", "id", "ms", "pl", "nl", "ro") &&
            letterCount >= 14
        ) {
            // Used only when the phone maps to one of the listed Latin-script languages and the
            // text has at least 14 letters. For example, a +34 number with 20 letters and fewer
            // than 2 English hits gives "es".
            return WeightedLangHit(phoneHint, 1.35)
        }

        // Null means no vote, so resolveActiveChatLanguage skips the message.
        return null
    }

    // ── Phone prefix ──────────────────────────────────────────

    /**
     * @param phone E.164 or local digits
     * @return ISO language code, or null if unknown
     */
    fun inferLanguageByPhone(phone: String?): String? {
        if (phone.isNullOrBlank()) return null
        val trimmed = phone.trim()
        // Non-digits are dropped and a leading "00" removed, so "0044 20…" is matched from "44";
        // a local number with a single trunk zero matches no prefix.
        val raw = trimmed.filter { it.isDigit() }.let { if (it.startsWith("00")) it.drop(2) else it }
        // Without a leading '+', require a plausible length and mostly digits.
        val phoneLooksReliable = trimmed.startsWith("+") ||
            (raw.length in 8..15 && raw.length >= trimmed.count { it.isLetter() } * 2)
        // Without '+', the text needs 8–15 digits and at least twice as many digits as letters.
        // "Ahmed 966501234567" passes (12 digits, 5 letters) and maps to "ar".
        if (!phoneLooksReliable) return null
        // This length check also applies to '+' numbers, so "+123" returns null.
        if (raw.length !in 7..15) return null
        // The list is sorted longest prefix first, so "1809…" matches DO ("es") before "1" matches
        // US ("en").
        for ((dial, iso) in DIAL_PREFIX_TO_ISO) {
            if (raw.startsWith(dial)) {
                return ISO_PRIMARY_LANG[iso] ?: "en"
            }
        }
        return null
    }

    // ── Normalize language tags ─────────────────────

    fun normalizeLangCode(raw: String?): String {
        // Blank input gives "en". Otherwise the tag is lowercased, '_' becomes '-', and region
        // parts are dropped except for Chinese: "pt_BR" becomes "pt", "zh_Hant_TW" becomes
        // "zh-TW", and "ZH" becomes "zh-CN".
        if (raw.isNullOrBlank()) return "en"
        val tag = raw.trim().lowercase().replace('_', '-')
        return when {
            tag == "iw" -> "he"
            tag == "in" -> "id"
            tag == "jw" -> "jv"
            tag == "fil" || tag == "tag" -> "tl"
            tag.startsWith("zh-tw") || tag.startsWith("zh-hk") || tag.startsWith("zh-hant") -> "zh-TW"
            tag.startsWith("zh") -> "zh-CN"
            tag.contains("-") -> tag.substringBefore("-")
            else -> tag
        }
    }

    /**
     * Re-runs the Perso-Arabic script heuristics when the detected code is ar/fa/ur/ps
     * and the buffer contains Perso-Arabic characters.
     */
    fun refineDetectedLanguage(
        detectedLang: String,
        detectionBuffer: String,
        phone: String? = null,
    ): String {
        val norm = normalizeLangCode(detectedLang)
        // Other codes, including a Perso-Arabic code detected on text without that script, are
        // returned only normalized.
        if (norm !in listOf("ar", "fa", "ur", "ps")) return norm
        if (!PERSO_ARABIC_RE.containsMatchIn(detectionBuffer)) return norm
        return disambiguatePersoArabic(detectionBuffer, phone)
    }

    /**
     * A per-chat lock returns at once. With auto-match off, only the Chinese-contact protection or
     * the default outgoing language applies. Otherwise recent messages vote, and the winner is
     * stored per chat title.
     */
    fun resolveActiveChatLanguage(
        chatTitle: String,
        bubbles: List<DetectedBubble>,
        rawCandidates: List<String> = emptyList(),
        uiLanguage: String = PrefsStore.getReadingLang(),
    ): String {
        val normalizedTitle = chatTitle.trim()
        val locked = PrefsStore.getCustomerLockedLang(normalizedTitle.ifBlank { "当前会话" })
        if (locked != null) return locked

        // The chat title itself is parsed as a phone number.
        val phoneLang = inferLanguageByPhone(normalizedTitle)
        val incoming = bubbles.filter { !it.isOutgoing }
        // Most recent first.
        val tail = incoming.map { it.text }.asReversed().take(8)
        val tailChineseCount = tail.count { AccessibilityNodeScanner.isMostlyChinese(it) }
        if (!PrefsStore.isAutoMatchCustomerLanguage()) {
            if (PrefsStore.isChineseContactAutoProtect() &&
                (tailChineseCount >= 1 || phoneLang == "zh-CN")
            ) {
                return "zh-CN"
            }
            return PrefsStore.getDefaultOutgoingLang()
                .takeIf { it.isNotBlank() && it != "auto" }
                ?: "en"
        }
        // Holds up to 4 of the user's own non-Chinese messages, newest first. Each of their hits
        // counts at only 0.45 of its weight.
        val analysisSource = bubbles
            .filter { it.isOutgoing && !AccessibilityNodeScanner.isMostlyChinese(it.text) }
            .map { it.text }
            .asReversed()
            .take(4)

        val votes = mutableListOf<WeightedLangHit>()
        val weightedScores = mutableMapOf<String, Double>()
        val bubbleLimit = 8
        // The newest incoming message counts 1.35, the next 1.15, then 1.0, then 0.8. For example,
        // an "es" hit of weight 2.0 on the newest message adds 2.7.
        val bubbleWeights = listOf(1.35, 1.15, 1.0, 0.8, 0.8, 0.8, 0.8, 0.8)
        tail.take(bubbleLimit).forEachIndexed { index, text ->
            val hit = classifySingleMessage(text, normalizedTitle, uiLanguage) ?: return@forEachIndexed
            if (hit.code.startsWith("zh")) return@forEachIndexed
            // votes holds only classified incoming hits, newest first. votes[0] is therefore the
            // newest message that produced a hit, not necessarily the newest message.
            votes.add(hit)
            val bubbleWeight = bubbleWeights.getOrElse(index) { 0.8 }
            weightedScores[hit.code] = (weightedScores[hit.code] ?: 0.0) + hit.weight * bubbleWeight
        }

        analysisSource.forEach { text ->
            val hit = classifySingleMessage(text, normalizedTitle, uiLanguage) ?: return@forEach
            if (hit.code.startsWith("zh")) return@forEach
            weightedScores[hit.code] = (weightedScores[hit.code] ?: 0.0) + hit.weight * 0.45
        }

        // The 0.35 phone bonus only strengthens a language that already scored. It never
        // introduces a new one.
        if (phoneLang != null && !phoneLang.startsWith("zh") && phoneLang in weightedScores) {
            weightedScores[phoneLang] = (weightedScores[phoneLang] ?: 0.0) + 0.35
        }

        // On equal scores, maxByOrNull keeps the first entry, which is the language that scored
        // first in insertion order.
        val majorityEntry = weightedScores.maxByOrNull { it.value }
        val majority = majorityEntry?.key
        val majorityScore = majorityEntry?.value ?: 0.0

        val oldActive = normalizedTitle.takeIf { it.isNotBlank() }?.let { PrefsStore.getActiveDetectedChatLang(it) }
        val oldTier = normalizedTitle.takeIf { it.isNotBlank() }?.let { PrefsStore.getActiveDetectedChatLangTier(it) }
        // A stored "message" tier language holds unless two newest hits both name the new majority
        // with combined weight ≥ 2.2, and its score is at least 1.5 times the stored language's
        // score. For example, stored "es" at 1.2 is replaced by "en" at 2.0, since 2.0 ≥ 1.8. A
        // stored language with no score loses on the gap test.
        if (oldTier == "message" && !oldActive.isNullOrBlank()) {
            if (majority == null) return oldActive
            if (majority == oldActive) return oldActive
            // Switch away from the stored language only on two strong recent hits and a clear score gap.
            val strongRecentContrast = votes.size >= 2 && votes[0].code == majority && votes[1].code == majority &&
                (votes[0].weight + votes[1].weight) >= 2.2
            val confirmGap = majorityScore >= (weightedScores[oldActive] ?: 0.0) * 1.5
            if (!strongRecentContrast || !confirmGap) {
                return oldActive
            }
        }

        if (majority != null && majority.isNotBlank() && !majority.startsWith("zh")) {
            if (normalizedTitle.isNotBlank()) {
                // Storing with tier "message" makes the result sticky for the check above on later
                // calls.
                PrefsStore.setActiveDetectedChatLang(normalizedTitle, majority, "message")
            }
            return majority
        }

        // Reached only when no non-Chinese majority exists. Protection also requires that nothing
        // scored at all.
        if (PrefsStore.isChineseContactAutoProtect() &&
            weightedScores.isEmpty() &&
            (tailChineseCount >= 1 || phoneLang == "zh-CN")
        ) {
            return "zh-CN"
        }

        val adCode = AccessibilityNodeScanner.inferLanguageFromAdCodeOrPhone(
            rawCandidates,
            normalizedTitle,
        )
        if (adCode != null) {
            // A "phone" tier value is never written over a stored "message" tier value.
            if (normalizedTitle.isNotBlank() && oldTier != "message") {
                PrefsStore.setActiveDetectedChatLang(normalizedTitle, adCode, "phone")
            }
            return adCode
        }

        // This uses the title's own dial prefix when the scanner found nothing. It is skipped when
        // a "message" tier value already exists.
        if (oldTier != "message" && !phoneLang.isNullOrBlank() && !phoneLang.startsWith("zh")) {
            if (normalizedTitle.isNotBlank()) {
                PrefsStore.setActiveDetectedChatLang(normalizedTitle, phoneLang, "phone")
            }
            return phoneLang
        }

        // A stored language from either tier is preferred over the global default.
        if (!oldActive.isNullOrBlank()) return oldActive

        // A blank or "auto" default falls back to "en".
        return PrefsStore.getDefaultOutgoingLang()
            .takeIf { it.isNotBlank() && it != "auto" }
            ?: "en"
    }
}
