/*
 * Describes a selectable language and derives a short Chinese label for it. cnShort tries a
 * non-blank override first, then a fixed table keyed by the lowercased code, and then a trimmed
 * form of the Chinese name. shortBadge simply returns that label.
 */
package com.daltetix.qipao.model

data class LanguageOption(
    val code: String,
    val zhName: String,
    val nameEn: String = "",
    val pinyin: String = "",
    val aliases: String = "",
    // 可选的简称，非空时优先于按语言代码推导的简称
    val cnShortOverride: String? = null
) {
    /**
     * For the Java catalogue: bits 4, 8, 16 and 32 of mask leave nameEn, pinyin, aliases and
     * cnShortOverride at their defaults.
     */
    constructor(
        code: String, zhName: String, nameEn: String?, pinyin: String?, aliases: String?,
        cnShortOverride: String?, mask: Int, marker: Any?
    ) : this(
        code, zhName,
        if (mask and 4 != 0) "" else nameEn.orEmpty(),
        if (mask and 8 != 0) "" else pinyin.orEmpty(),
        if (mask and 16 != 0) "" else aliases.orEmpty(),
        if (mask and 32 != 0) null else cnShortOverride
    )

    @get:JvmName("pureZhTitleProperty")
    val pureZhTitle: String get() = getPureZhTitle()

    /**
     * Keeps the text before the first " (", so "X (Y)" yields "X"; a name without " (" is returned
     * whole, trimmed.
     */
    fun getPureZhTitle(): String {
        return zhName.substringBefore(" (").trim()
    }

    val shortBadge: String
        get() = cnShort

    /**
     * The label is recomputed on every read. Because matching uses the lowercased code, "EN" and
     * "en" get the same label. An unlisted code with a blank Chinese name yields an empty label.
     */
    val cnShort: String
        get() {
            // 1. 若给出了简称覆盖值，直接使用
            if (!cnShortOverride.isNullOrBlank()) return cnShortOverride

            // 2. 否则按语言代码映射为简称，比如把 "阿拉伯语" 处理成 "阿语"
            return when (code.lowercase()) {
                "auto" -> "自动"
                "zh-cn" -> "不译"
                "zh-tw" -> "繁中"
                "yue" -> "粤语"
                "en" -> "英语"
                "ar" -> "阿语"
                "es" -> "西语"
                "pt" -> "葡语"
                "fr" -> "法语"
                "de" -> "德语"
                "ru" -> "俄语"
                "it" -> "意语"
                "ja" -> "日语"
                "ko" -> "韩语"
                "vi" -> "越语"
                "th" -> "泰语"
                "id" -> "印尼"
                "ms" -> "马来"
                "fil", "tl" -> "菲语"
                "hi" -> "印地"
                "ur" -> "乌尔都"
                "bn" -> "孟加拉"
                "tr" -> "土语"
                "fa" -> "波斯"
                "ckb" -> "库尔德"
                "kmr" -> "北库尔德"
                "nl" -> "荷语"
                else -> {
                    // 3. 取中文名括号前部分，去掉末尾的“语”，最多保留 4 个字
                    val parenthRemoved = getPureZhTitle().substringBefore("(").removeSuffix("语").take(4)
                    // 若清洗后为空，则退回中文名的前 4 个字
                    if (parenthRemoved.isBlank()) getPureZhTitle().take(4) else parenthRemoved
                }
            }
        }
}
