/*
 * Holds a fixed catalog of language options and answers two kinds of lookup against it: resolving
 * one code to a single option, and ranking the catalog against a free-text search. ALL is the
 * master list, with the auto-detect entry first and English second. OUTGOING_TARGETS is derived
 * from ALL once at class load by dropping the auto entry, and the search works only on that
 * derived list. findByCode rewrites a few alternate codes onto catalog codes, tries a direct
 * match, then a dash-prefix match, and finally builds a throwaway option. filterAndRank scores
 * every target with matchQueryScore, keeps the non-negative scores and orders the survivors; all
 * lists are static, so every caller sees the same instances.
 */
package com.daltetix.qipao.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Triple;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * 语言目录与查询匹配。
 */
public final class SupportedLanguages {
  /**
   * Static fields initialise in textual order, so INSTANCE exists before CORE_18_CODES, ALL and
   * OUTGOING_TARGETS are set. The empty constructor reads none of them; constructor logic that did
   * would see null.
   */
  public static final SupportedLanguages INSTANCE = new SupportedLanguages();

  /**
   * 18 个核心语言代码。
   */
  public static final List<String> CORE_18_CODES = CollectionsKt.listOf(new String[]{
      "en", "ar", "es", "pt", "ru", "fr", "de", "ur",
      "bn", "hi", "vi", "th", "id", "ms", "tl", "tr", "ja", "ko"
  });

  /**
   * 全量语言目录(首项为 auto)。
   */
  private static final List<LanguageOption> ALL = CollectionsKt.listOf(new LanguageOption[]{
      new LanguageOption("auto", "自动识别客户语种", "Auto Detect", "zi dong shi bie", "自动", "自动"),
      new LanguageOption("en", "英语", "English", "ying yu", "英文", null, 32, null),
      new LanguageOption("ar", "阿拉伯语", "Arabic", "a la bo yu", "阿语 阿拉伯 中东", null, 32, null),
      new LanguageOption("es", "西班牙语", "Spanish", "xi ban ya yu", "西语 拉美", null, 32, null),
      new LanguageOption("pt", "葡萄牙语", "Portuguese", "pu tao ya yu", "葡语 巴西", null, 32, null),
      new LanguageOption("fr", "法语", "French", "fa yu", "法文", null, 32, null),
      new LanguageOption("de", "德语", "German", "de yu", "德文", null, 32, null),
      new LanguageOption("ru", "俄语", "Russian", "e yu", "俄罗斯", null, 32, null),
      new LanguageOption("ja", "日语", "Japanese", "ri yu", "日本 日文", null, 32, null),
      new LanguageOption("ko", "韩语", "Korean", "han yu", "韩国 朝鲜语", null, 32, null),
      new LanguageOption("vi", "越南语", "Vietnamese", "yue nan yu", "越语", null, 32, null),
      new LanguageOption("th", "泰语", "Thai", "tai yu", "泰国", null, 32, null),
      new LanguageOption("id", "印度尼西亚语", "Indonesian", "yin du ni xi ya yu", "印尼语 yin ni yu", "印尼"),
      new LanguageOption("ms", "马来语", "Malay", "ma lai yu", "马来西亚语", null, 32, null),
      new LanguageOption("fil", "菲律宾语", "Filipino", "fei lv bin yu", "菲语 他加禄语", null, 32, null),
      new LanguageOption("tl", "他加禄语", "Tagalog", "ta jia lu yu", "菲语 菲律宾语 塔加洛语", null, 32, null),
      new LanguageOption("hi", "印地语", "Hindi", "yin di yu", "印度语", null, 32, null),
      new LanguageOption("ur", "乌尔都语", "Urdu", "wu er du yu", "巴基斯坦", null, 32, null),
      new LanguageOption("bn", "孟加拉语", "Bengali", "meng jia la yu", "孟加拉", null, 32, null),
      new LanguageOption("tr", "土耳其语", "Turkish", "tu er qi yu", "土语", null, 32, null),
      new LanguageOption("fa", "波斯语", "Persian", "bo si yu", "伊朗语 yi lang yu", null, 32, null),
      new LanguageOption("ku", "库尔德语", "Kurdish", "ku er de yu", null, null, 48, null),
      new LanguageOption("ckb", "库尔德语(索拉尼)", "Kurdish (Sorani)", "ku er de yu suo la ni", null, null, 48, null),
      new LanguageOption("kmr", "库尔德语(库尔曼吉)", "Kurdish (Kurmanji)", "ku er de yu ku er man ji", null, null, 48, null),
      new LanguageOption("ps", "普什图语", "Pashto", "pu shi tu yu", "阿富汗", null, 32, null),
      new LanguageOption("prs", "达里语", "Dari", "da li yu", null, null, 48, null),
      new LanguageOption("it", "意大利语", "Italian", "yi da li yu", "意语", null, 32, null),
      new LanguageOption("nl", "荷兰语", "Dutch", "he lan yu", "荷语", null, 32, null),
      new LanguageOption("pl", "波兰语", "Polish", "bo lan yu", null, null, 48, null),
      new LanguageOption("uk", "乌克兰语", "Ukrainian", "wu ke lan yu", null, null, 48, null),
      new LanguageOption("ro", "罗马尼亚语", "Romanian", "luo ma ni ya yu", null, null, 48, null),
      new LanguageOption("el", "希腊语", "Greek", "xi la yu", null, null, 48, null),
      new LanguageOption("cs", "捷克语", "Czech", "jie ke yu", null, null, 48, null),
      new LanguageOption("hu", "匈牙利语", "Hungarian", "xiong ya li yu", null, null, 48, null),
      new LanguageOption("sv", "瑞典语", "Swedish", "rui dian yu", null, null, 48, null),
      new LanguageOption("da", "丹麦语", "Danish", "dan mai yu", null, null, 48, null),
      new LanguageOption("fi", "芬兰语", "Finnish", "fen lan yu", null, null, 48, null),
      new LanguageOption("no", "挪威语", "Norwegian", "nuo wei yu", null, null, 48, null),
      new LanguageOption("he", "希伯来语", "Hebrew", "xi bo lai yu", "犹太语 以色列 iw", null, 32, null),
      new LanguageOption("am", "阿姆哈拉语", "Amharic", "a mu ha la yu", "埃塞俄比亚语 ai sai", null, 32, null),
      new LanguageOption("om", "奥罗莫语", "Oromo", "ao luo mo yu", "埃塞俄比亚 奥罗莫", null, 32, null),
      new LanguageOption("ti", "提格里尼亚语", "Tigrinya", "ti ge li ni ya yu", "厄立特里亚 埃塞", null, 32, null),
      new LanguageOption("so", "索马里语", "Somali", "suo ma li yu", null, null, 48, null),
      new LanguageOption("sw", "斯瓦希里语", "Swahili", "si wa xi li yu", "东非 肯尼亚 坦桑尼亚", null, 32, null),
      new LanguageOption("ha", "豪萨语", "Hausa", "hao sa yu", "尼日利亚", null, 32, null),
      new LanguageOption("yo", "约鲁巴语", "Yoruba", "yue lu ba yu", "尼日利亚", null, 32, null),
      new LanguageOption("ig", "伊博语", "Igbo", "yi bo yu", "尼日利亚", null, 32, null),
      new LanguageOption("zu", "祖鲁语", "Zulu", "zu lu yu", "南非", null, 32, null),
      new LanguageOption("my", "缅甸语", "Burmese", "mian dian yu", "缅甸", null, 32, null),
      new LanguageOption("km", "高棉语", "Khmer", "gao mian yu", "柬埔寨语 jian pu zhai yu", null, 32, null),
      new LanguageOption("lo", "老挝语", "Lao", "lao wo yu", null, null, 48, null),
      new LanguageOption("ne", "尼泊尔语", "Nepali", "ni bo er yu", null, null, 48, null),
      new LanguageOption("si", "僧伽罗语", "Sinhala", "seng jia luo yu", "斯里兰卡", null, 32, null),
      new LanguageOption("ta", "泰米尔语", "Tamil", "tai mi er yu", null, null, 48, null),
      new LanguageOption("te", "泰卢固语", "Telugu", "tai lu gu yu", null, null, 48, null),
      new LanguageOption("ml", "马拉雅拉姆语", "Malayalam", "ma la ya la mu yu", null, null, 48, null),
      new LanguageOption("kn", "卡纳达语", "Kannada", "ka na da yu", null, null, 48, null),
      new LanguageOption("mr", "马拉地语", "Marathi", "ma la di yu", null, null, 48, null),
      new LanguageOption("gu", "古吉拉特语", "Gujarati", "gu ji la te yu", null, null, 48, null),
      new LanguageOption("pa", "旁遮普语", "Punjabi", "pang zhe pu yu", null, null, 48, null),
      new LanguageOption("sd", "信德语", "Sindhi", "xin de yu", null, null, 48, null),
      new LanguageOption("kk", "哈萨克语", "Kazakh", "ha sa ke yu", null, null, 48, null),
      new LanguageOption("uz", "乌兹别克语", "Uzbek", "wu zi bie ke yu", null, null, 48, null),
      new LanguageOption("az", "阿塞拜疆语", "Azerbaijani", "a sai bai jiang yu", null, null, 48, null),
      new LanguageOption("ka", "格鲁吉亚语", "Georgian", "ge lu ji ya yu", null, null, 48, null),
      new LanguageOption("hy", "亚美尼亚语", "Armenian", "ya mei ni ya yu", null, null, 48, null),
      new LanguageOption("mn", "蒙古语", "Mongolian", "meng gu yu", null, null, 48, null),
      new LanguageOption("zh-TW", "中文(繁体)", "Chinese (Traditional)", "zhong wen fan ti", "繁体 台湾 香港", "繁中"),
      new LanguageOption("yue", "粤语", "Cantonese", "yue yu", "广东话 香港话 guang dong hua", "粤语"),
      new LanguageOption("zh-CN", "中文直发(不自动翻)", "Chinese (No Auto-Translate)", "zhong wen jian ti bu yi", "中文 简体 不翻译", "不译"),
      new LanguageOption("ab", "阿布哈兹语", "Abkhaz", "a bu ha zi yu", null, null, 48, null),
      new LanguageOption("sq", "阿尔巴尼亚语", "Albanian", "a er ba ni ya yu", null, null, 48, null),
      new LanguageOption("ak", "阿坎语", "Akan", "a kan yu", null, null, 48, null),
      new LanguageOption("an", "阿拉贡语", "Aragonese", "a la gong yu", null, null, 48, null),
      new LanguageOption("als", "阿勒马尼语", "Alemannic", "a le ma ni yu", null, null, 48, null),
      new LanguageOption("ach", "阿乔利语", "Acholi", "a qiao li yu", null, null, 48, null),
      new LanguageOption("as", "阿萨姆语", "Assamese", "a sa mu yu", null, null, 48, null),
      new LanguageOption("ast", "阿斯图里亚斯语", "Asturian", "a si tu li ya si yu", null, null, 48, null),
      new LanguageOption("awa", "阿瓦德语", "Awadhi", "a wa de yu", null, null, 48, null),
      new LanguageOption("av", "阿瓦尔语", "Avar", "a wa er yu", null, null, 48, null),
      new LanguageOption("ga", "爱尔兰语", "Irish", "ai er lan yu", null, null, 48, null),
      new LanguageOption("ay", "艾马拉语", "Aymara", "ai ma la yu", null, null, 48, null),
      new LanguageOption("et", "爱沙尼亚语", "Estonian", "ai sha ni ya yu", null, null, 48, null),
      new LanguageOption("ee", "埃维语", "Ewe", "ai wei yu", null, null, 48, null),
      new LanguageOption("or", "奥迪亚语", "Odia (Oriya)", "ao di ya yu", null, null, 48, null),
      new LanguageOption("oc", "奥克语", "Occitan", "ao ke yu", null, null, 48, null),
      new LanguageOption("os", "奥塞梯语", "Ossetian", "ao sai ti yu", null, null, 48, null),
      new LanguageOption("ban", "巴厘语", "Balinese", "ba li yu", null, null, 48, null),
      new LanguageOption("eu", "巴斯克语", "Basque", "ba si ke yu", null, null, 48, null),
      new LanguageOption("bbc", "巴塔克托巴语", "Batak Toba", "ba ta ke tuo ba yu", null, null, 48, null),
      new LanguageOption("be", "白俄罗斯语", "Belarusian", "bai e luo si yu", null, null, 48, null),
      new LanguageOption("bm", "班巴拉语", "Bambara", "ban ba la yu", null, null, 48, null),
      new LanguageOption("bjn", "班贾尔语", "Banjar", "ban jia er yu", null, null, 48, null),
      new LanguageOption("pam", "邦板牙语", "Pampanga", "bang ban ya yu", null, null, 48, null),
      new LanguageOption("bg", "保加利亚语", "Bulgarian", "bao jia li ya yu", null, null, 48, null),
      new LanguageOption("bem", "贝姆巴语", "Bemba", "bei mu ba yu", null, null, 48, null),
      new LanguageOption("bew", "贝塔维语", "Betawi", "bei ta wei yu", null, null, 48, null),
      new LanguageOption("bcl", "比科尔语", "Bikol", "bi ke er yu", null, null, 48, null),
      new LanguageOption("bal", "俾路支语", "Baluchi", "bi lu zhi yu", null, null, 48, null),
      new LanguageOption("bis", "比斯拉马语", "Bislama", "bi si la ma yu", null, null, 48, null),
      new LanguageOption("is", "冰岛语", "Icelandic", "bing dao yu", null, null, 48, null),
      new LanguageOption("bho", "博杰普尔语", "Bhojpuri", "bo jie pu er yu", null, null, 48, null),
      new LanguageOption("bs", "波斯尼亚语", "Bosnian", "bo si ni ya yu", null, null, 48, null),
      new LanguageOption("bug", "布吉语", "Buginese", "bu ji yu", null, null, 48, null),
      new LanguageOption("br", "布列塔尼语", "Breton", "bu lie ta ni yu", null, null, 48, null),
      new LanguageOption("ch", "查莫罗语", "Chamorro", "cha mo luo yu", null, null, 48, null),
      new LanguageOption("ce", "车臣语", "Chechen", "che chen yu", null, null, 48, null),
      new LanguageOption("cv", "楚瓦什语", "Chuvash", "chu wa shi yu", null, null, 48, null),
      new LanguageOption("tn", "茨瓦纳语", "Tswana", "ci wa na yu", null, null, 48, null),
      new LanguageOption("ts", "聪加语", "Tsonga", "cong jia yu", null, null, 48, null),
      new LanguageOption("tt", "鞑靼语", "Tatar", "da da yu", null, null, 48, null),
      new LanguageOption("ty", "大溪地语", "Tahitian", "da xi di yu", null, null, 48, null),
      new LanguageOption("dv", "迪维希语", "Divehi", "di wei xi yu", "马尔代夫 德顿语 de dun yu", null, 32, null),
      new LanguageOption("dyu", "迪尤拉语", "Dyula", "di you la yu", null, null, 48, null),
      new LanguageOption("doi", "多格拉语", "Dogri", "duo ge la yu", null, null, 48, null),
      new LanguageOption("fo", "法罗语", "Faroese", "fa luo yu", null, null, 48, null),
      new LanguageOption("sa", "梵语", "Sanskrit", "fan yu", null, null, 48, null),
      new LanguageOption("fj", "斐济语", "Fijian", "fei ji yu", null, null, 48, null),
      new LanguageOption("fon", "丰语", "Fon", "feng yu", null, null, 48, null),
      new LanguageOption("ff", "富拉语", "Fulani", "fu la yu", null, null, 48, null),
      new LanguageOption("fy", "弗里西语", "Western Frisian", "fu li xi yu", null, null, 48, null),
      new LanguageOption("fur", "弗留利语", "Friulian", "fu liu li yu", null, null, 48, null),
      new LanguageOption("gn", "瓜拉尼语", "Guarani", "gua la ni yu", null, null, 48, null),
      new LanguageOption("ht", "海地克里奥尔语", "Haitian Creole", "hai di ke li ao er yu", null, null, 48, null),
      new LanguageOption("ky", "吉尔吉斯语", "Kyrgyz", "ji er ji si yu", null, null, 48, null),
      new LanguageOption("kg", "基孔戈语", "Kongo", "ji kong ge yu", null, null, 48, null),
      new LanguageOption("rn", "基隆迪语", "Rundi", "ji long di yu", null, null, 48, null),
      new LanguageOption("gl", "加利西亚语", "Galician", "jia li xi ya yu", null, null, 48, null),
      new LanguageOption("ca", "加泰罗尼亚语", "Catalan", "jia tai luo ni ya yu", null, null, 48, null),
      new LanguageOption("gaa", "加语", "Ga", "jia yu", null, null, 48, null),
      new LanguageOption("to", "康加语", "Tonga", "kang jia yu", null, null, 48, null),
      new LanguageOption("kri", "克里奥语", "Krio", "ke li ao yu", null, null, 48, null),
      new LanguageOption("crh", "克里米亚鞑靼语", "Crimean Tatar", "ke li mi ya da da yu", null, null, 48, null),
      new LanguageOption("hr", "克罗地亚语", "Croatian", "ke luo di ya yu", null, null, 48, null),
      new LanguageOption("qu", "克丘亚语", "Quechua", "ke qiu ya yu", null, null, 48, null),
      new LanguageOption("xh", "科萨语", "Xhosa", "ke sa yu", null, null, 48, null),
      new LanguageOption("ks", "克什米尔语", "Kashmiri", "ke shi mi er yu", null, null, 48, null),
      new LanguageOption("co", "科西嘉语", "Corsican", "ke xi jia yu", null, null, 48, null),
      new LanguageOption("gom", "孔卡尼语", "Konkani", "kong ka ni yu", null, null, 48, null),
      new LanguageOption("la", "拉丁语", "Latin", "la ding yu", null, null, 48, null),
      new LanguageOption("raj", "拉贾斯坦语", "Rajasthani", "la jia si tan yu", null, null, 48, null),
      new LanguageOption("lv", "拉脱维亚语", "Latvian", "la tuo wei ya yu", null, null, 48, null),
      new LanguageOption("lt", "立陶宛语", "Lithuanian", "li tao wan yu", null, null, 48, null),
      new LanguageOption("li", "林堡语", "Limburgish", "lin bao yu", null, null, 48, null),
      new LanguageOption("ln", "林加拉语", "Lingala", "lin jia la yu", null, null, 48, null),
      new LanguageOption("luo", "卢奥语", "Luo", "lu ao yu", null, null, 48, null),
      new LanguageOption("lu", "卢巴-卡坦加语", "Luba-Katanga", "lu ba ka tan jia yu", null, null, 48, null),
      new LanguageOption("lg", "卢干达语", "Luganda", "lu gan da yu", null, null, 48, null),
      new LanguageOption("lb", "卢森堡语", "Luxembourgish", "lu sen bao yu", null, null, 48, null),
      new LanguageOption("rw", "卢旺达语", "Kinyarwanda", "lu wang da yu", null, null, 48, null),
      new LanguageOption("rm", "罗曼什语", "Romansh", "luo man shi yu", null, null, 48, null),
      new LanguageOption("mad", "马德拉语", "Madurese", "ma de la yu", null, null, 48, null),
      new LanguageOption("mt", "马耳他语", "Maltese", "ma er ta yu", null, null, 48, null),
      new LanguageOption("mwr", "马尔瓦里语", "Marwadi", "ma er wa li yu", null, null, 48, null),
      new LanguageOption("mag", "马加德语", "Magahi", "ma jia de yu", null, null, 48, null),
      new LanguageOption("mak", "马卡萨语", "Makasar", "ma ka sa yu", null, null, 48, null),
      new LanguageOption("mg", "马拉加斯语", "Malagasy", "ma la jia si yu", null, null, 48, null),
      new LanguageOption("mni-Mtei", "马尼普尔语", "Manipuri (Meitei Mayek)", "ma ni pu er yu", null, null, 48, null),
      new LanguageOption("mk", "马其顿语", "Macedonian", "ma qi dun yu", null, null, 48, null),
      new LanguageOption("mas", "马萨伊语", "Masai", "ma sa yi yu", null, null, 48, null),
      new LanguageOption("mai", "马伊蒂利语", "Maithili", "ma yi di li yu", null, null, 48, null),
      new LanguageOption("mi", "毛利语", "Maori", "mao li yu", null, null, 48, null),
      new LanguageOption("mni", "梅泰语", "Meiteilon (Manipuri)", "mei tai yu", null, null, 48, null),
      new LanguageOption("min", "米南卡保语", "Minangkabau", "mi nan ka bao yu", null, null, 48, null),
      new LanguageOption("lus", "米佐语", "Mizo", "mi zuo yu", null, null, 48, null),
      new LanguageOption("hmn", "苗语", "Hmong", "miao yu", null, null, 48, null),
      new LanguageOption("nah", "那瓦特尔语", "Nahuatl", "na wa te er yu", null, null, 48, null),
      new LanguageOption("af", "南非荷兰语", "Afrikaans", "nan fei he lan yu", null, null, 48, null),
      new LanguageOption("na", "瑙鲁语", "Nauru", "nao lu yu", null, null, 48, null),
      new LanguageOption("nyn", "尼安科勒语", "Nyankole", "ni an ke le yu", null, null, 48, null),
      new LanguageOption("pcm", "尼日利亚皮钦语", "Nigerian Pidgin", "ni ri li ya pi qin yu", null, null, 48, null),
      new LanguageOption("ny", "尼扬贾语", "Nyanja (Chichewa)", "ni yang jia yu", null, null, 48, null),
      new LanguageOption("pap", "帕皮亚门托语", "Papiamento", "pa pi ya men tuo yu", null, null, 48, null),
      new LanguageOption("tiv", "蒂夫语", "Tiv", "di fu yu", null, null, 48, null),
      new LanguageOption("tw", "契维语", "Twi (Akan)", "qi wei yu", null, null, 48, null),
      new LanguageOption("sc", "撒丁语", "Sardinian", "sa ding yu", null, null, 48, null),
      new LanguageOption("sm", "萨摩亚语", "Samoan", "sa mo ya yu", null, null, 48, null),
      new LanguageOption("sr", "塞尔维亚语", "Serbian", "sai er wei ya yu", null, null, 48, null),
      new LanguageOption("nso", "塞普蒂语", "Sepedi", "sai pu di yu", null, null, 48, null),
      new LanguageOption("crs", "塞舌尔克里奥尔语", "Seychellois Creole", "sai she er ke li ao er yu", null, null, 48, null),
      new LanguageOption("st", "塞索托语", "Sesotho", "sai suo tuo yu", null, null, 48, null),
      new LanguageOption("sg", "桑戈语", "Sango", "sang ge yu", null, null, 48, null),
      new LanguageOption("sat", "桑塔利语", "Santali", "sang ta li yu", null, null, 48, null),
      new LanguageOption("sn", "绍纳语", "Shona", "shao na yu", null, null, 48, null),
      new LanguageOption("eo", "世界语", "Esperanto", "shi jie yu", null, null, 48, null),
      new LanguageOption("sk", "斯洛伐克语", "Slovak", "si luo fa ke yu", null, null, 48, null),
      new LanguageOption("sl", "斯洛文尼亚语", "Slovenian", "si luo wen ni ya yu", null, null, 48, null),
      new LanguageOption("ss", "斯瓦蒂语", "Swati", "si wa di yu", null, null, 48, null),
      new LanguageOption("gd", "苏格兰盖尔语", "Scottish Gaelic", "su ge lan gai er yu", null, null, 48, null),
      new LanguageOption("ceb", "宿务语", "Cebuano", "su wu yu", null, null, 48, null),
      new LanguageOption("tg", "塔吉克语", "Tajik", "ta ji ke yu", null, null, 48, null),
      new LanguageOption("tet", "泰特姆语", "Tetum", "tai te mu yu", null, null, 48, null),
      new LanguageOption("tk", "土库曼语", "Turkmen", "tu ku man yu", null, null, 48, null),
      new LanguageOption("tum", "图姆布卡语", "Tumbuka", "tu mu bu ka yu", null, null, 48, null),
      new LanguageOption("tpi", "托克皮辛语", "Tok Pisin", "tuo ke pi xin yu", null, null, 48, null),
      new LanguageOption("wa", "瓦隆语", "Walloon", "wa long yu", null, null, 48, null),
      new LanguageOption("war", "瓦瑞语", "Waray", "wa rui yu", null, null, 48, null),
      new LanguageOption("cy", "威尔士语", "Welsh", "wei er shi yu", null, null, 48, null),
      new LanguageOption("vec", "威尼斯语", "Venetian", "wei ni si yu", null, null, 48, null),
      new LanguageOption("ug", "维吾尔语", "Uyghur", "wei wu er yu", null, null, 48, null),
      new LanguageOption("ve", "文达语", "Venda", "wen da yu", null, null, 48, null),
      new LanguageOption("umb", "翁本杜语", "Umbundu", "weng ben du yu", null, null, 48, null),
      new LanguageOption("wo", "沃洛夫语", "Wolof", "wo luo fu yu", null, null, 48, null),
      new LanguageOption("hil", "希利盖农语", "Hiligaynon", "xi li gai nong yu", null, null, 48, null),
      new LanguageOption("szl", "西里西亚语", "Silesian", "xi li xi ya yu", null, null, 48, null),
      new LanguageOption("haw", "夏威夷语", "Hawaiian", "xia wei yi yu", null, null, 48, null),
      new LanguageOption("su", "巽他语", "Sundanese", "xun ta yu", null, null, 48, null),
      new LanguageOption("sah", "雅库特语", "Yakut", "ya ku te yu", null, null, 48, null),
      new LanguageOption("jam", "牙买加克里奥尔语", "Jamaican Patois", "ya mai jia ke li ao er yu", null, null, 48, null),
      new LanguageOption("ace", "亚齐语", "Acehnese", "ya qi yu", null, null, 48, null),
      new LanguageOption("yi", "意第绪语", "Yiddish", "yi di xu yu", null, null, 48, null),
      new LanguageOption("ilo", "伊洛卡诺语", "Ilocano", "yi luo ka nuo yu", null, null, 48, null),
      new LanguageOption("bo", "藏语", "Tibetan", "zang yu", null, null, 48, null),
      new LanguageOption("jv", "爪哇语", "Javanese", "zhua wa yu", null, null, 48, null),
      new LanguageOption("dz", "宗卡语", "Dzongkha", "zong ka yu", null, null, 48, null),
  });

  /**
   * 所有非 auto 的语种。
   */
  public static final List<LanguageOption> OUTGOING_TARGETS;

  static {
    // Copies ALL in its original order, skipping every entry whose code passes Intrinsics.areEqual against
    // "auto". With the single auto entry at index 0, the result is ALL minus its first item. The
    // positions filterAndRank records are positions in this list, not in ALL.
    ArrayList list = new ArrayList();
    Iterator iterator = ALL.iterator();
    while (iterator.hasNext()) {
      Object obj = iterator.next();
      // The auto test runs only here, so findByCode, which walks ALL, can still return the auto
      // entry.
      if (!Intrinsics.areEqual(((LanguageOption) obj).getCode(), "auto")) {
        list.add(obj);
      }
    }
    // Assigned once. getOUTGOING_TARGETS and the empty-query path of filterAndRank both hand out
    // this very ArrayList.
    OUTGOING_TARGETS = list;
  }

  public static final int TOTAL_CATALOG_COUNT = OUTGOING_TARGETS.size();

  /**
   * Private, so INSTANCE is the only instance; all state is static.
   */
  private SupportedLanguages() {
  }

  /** 排序键：匹配等级。 */
  public static Comparable scoreKey(Triple entry) {
    // Delegates to scoreOf, which returns entry.getSecond(). filterAndRank builds
    // each Triple from an option, its score and its index, in that order.
    return scoreOf(entry);
  }

  /** 排序键：原列表中的位置。 */
  public static Comparable indexKey(Triple entry) {
    // Delegates to indexOf, which returns entry.getThird(), the third value
    // filterAndRank passes when building the entry.
    return indexOf(entry);
  }

  private static final Comparable scoreOf(Triple entry) {
    // The cast throws ClassCastException if the second value is not Comparable; an int
    // passed in arrives boxed as Integer, which is Comparable.
    return (Comparable) entry.getSecond();
  }

  private static final Comparable indexOf(Triple entry) {
    // Same cast rule as the second-value key above, applied to the third.
    return (Comparable) entry.getThird();
  }

  /**
   * Returns the shared list itself, so callers see the one instance built at class load.
   */
  public final List<String> getCORE_18_CODES() {
    return CORE_18_CODES;
  }

  /**
   * Index 0 is the auto entry and index 1 is English. The blank-input default in findByCode reads
   * index 1, so reordering ALL changes that default.
   */
  public final List<LanguageOption> getALL() {
    return ALL;
  }

  /**
   * Hands out the live list that filterAndRank scores, so any change a caller makes to it changes
   * later search results.
   */
  public final List<LanguageOption> getOUTGOING_TARGETS() {
    return OUTGOING_TARGETS;
  }

  /**
   * Counts OUTGOING_TARGETS, so the auto entry is not part of the total.
   */
  public final int getTOTAL_CATALOG_COUNT() {
    return OUTGOING_TARGETS.size();
  }

  /**
   * 按语言代码查找，兼容旧代码和别名；未命中时返回临时选项，空输入返回英语。
   */
  public static LanguageOption findByCode(String code) {
    // Null input, or input for which StringsKt.isBlank holds, skips every lookup and falls to the English
    // default at the end.
    if (code != null && !StringsKt.isBlank(code)) {
      // Only this lowered copy drives the switch. So "ZH-Hant" and "zh-hant" both reach the zh-TW
      // case, while unlisted codes keep the caller's casing in the default branch.
      String lowerCase = StringsKt.trim((CharSequence) code).toString().toLowerCase(Locale.ROOT);

      String canonicalCode;
      // Worked cases: "in" becomes "id", "zh" and "zh-hans" become "zh-CN", "zh-hk" becomes
      // "zh-TW". Anything unlisted, such as "fr", goes to default.
      switch (lowerCase) {
        case "iw":
          canonicalCode = "he";
          break;
        case "ji":
          canonicalCode = "yi";
          break;
        case "in":
          canonicalCode = "id";
          break;
        case "jw":
          canonicalCode = "jv";
          break;
        case "zh":
        case "zh-hans":
          canonicalCode = "zh-CN";
          break;
        case "zh-hk":
        case "zh-hant":
          canonicalCode = "zh-TW";
          break;
        default:
          // Not lowered, so "FR" reaches the first pass as "FR"; whether it matches the "fr" entry
          // is decided by the case-insensitive StringsKt.equals alone.
          canonicalCode = StringsKt.trim((CharSequence) code).toString();
      }

      // Stays null until one of the two passes below picks an entry. Null after both passes means
      // a fallback option is returned.
      LanguageOption candidateResult = null;

      // First pass walks ALL in catalog order and stops at the first entry StringsKt.equals accepts, so when
      // two entries qualify the earlier one wins.
      for (LanguageOption lang : ALL) {
        if (StringsKt.equals(lang.getCode(), canonicalCode, true)) {
          candidateResult = lang;
          break;
        }
      }

      // Second pass lowers both sides and tests the input against each catalog code followed by a
      // dash. For input "pt-BR" the pt entry is tested as StringsKt.startsWith("pt-br", "pt-", false). Again the
      // first qualifying entry in ALL order wins.
      if (candidateResult == null) {
        for (LanguageOption lang : ALL) {
          String codeLower = canonicalCode.toLowerCase(Locale.ROOT);
          String langLower = lang.getCode().toLowerCase(Locale.ROOT);
          if (StringsKt.startsWith(codeLower, langLower + "-", false)) {
            candidateResult = lang;
            break;
          }
        }

        // Nothing matched, so a new option is built on every such call and is never added to ALL.
        // Two misses for the same code therefore give two distinct objects. Code and English name
        // both take StringsKt.trim(code), and the Chinese name wraps the same text in 外语(...); pinyin,
        // aliases and short label are passed as null.
        if (candidateResult == null) {
          return new LanguageOption(
              StringsKt.trim((CharSequence) code).toString(),
              "外语(" + StringsKt.trim((CharSequence) code).toString() + ")",
              StringsKt.trim((CharSequence) code).toString(),
              null,
              null,
              null,
              56,
              null
          );
        }
      }

      return candidateResult;
    }
    // Reached only for null input or when StringsKt.isBlank holds, and always yields the entry at index 1 of
    // ALL.
    return ALL.get(1);
  }

  /**
   * 筛选出匹配的语种，按匹配等级和原顺序排序。
   */
  public static List<LanguageOption> filterAndRank(String query) {
    // When this yields an empty string, the method returns OUTGOING_TARGETS itself, unranked and
    // in catalog order, with no new list made.
    String trimmed = StringsKt.trim((CharSequence) query).toString();
    if (trimmed.length() == 0) {
      return OUTGOING_TARGETS;
    }

    // scoredList stays aligned with OUTGOING_TARGETS: one slot per target, holding a Triple when the
    // score is 0 or more and null otherwise. The nulls are removed afterwards.
    ArrayList scoredList = new ArrayList();
    Iterator iterator = OUTGOING_TARGETS.iterator();
    // indexCounter is the current target's position in OUTGOING_TARGETS, and it is stored in that
    // target's Triple along with the score. The next value is taken into i before the body runs, and
    // indexCounter is set to it at the bottom.
    int indexCounter = 0;
    while (iterator.hasNext()) {
      int i = indexCounter + 1;
      if (indexCounter < 0) {
        CollectionsKt.throwIndexOverflow();
        throw null;
      }
      LanguageOption lang = (LanguageOption) iterator.next();
      // Each call runs the full tiered match for one option. Since trimmed is non-empty here, the
      // empty-query shortcut at the top of matchQueryScore is never taken from this path.
      int score = matchQueryScore(lang, trimmed);
      // A score of -1 is the only negative value matchQueryScore returns, so only non-matching
      // targets get a null slot.
      scoredList.add(score >= 0 ? new Triple(lang, score, indexCounter) : null);
      indexCounter = i;
    }

    // Drops the null slots. Each surviving Triple keeps the position it recorded, so removing the
    // gaps does not renumber anything.
    ArrayList nonNullList = new ArrayList();
    Iterator nonNullIterator = scoredList.iterator();
    while (nonNullIterator.hasNext()) {
      Object obj = nonNullIterator.next();
      if (obj != null) {
        nonNullList.add(obj);
      }
    }

    // The sort runs over the Triple entries rather than the bare options, so the comparator can read
    // each entry's stored score and index.
    Iterable sortedList = CollectionsKt.sortedWith(nonNullList, ComparisonsKt.compareBy(new Function1[]{(Function1<Triple, Comparable>) SupportedLanguages::scoreKey, (Function1<Triple, Comparable>) SupportedLanguages::indexKey}));
    // Unwraps each sorted Triple back to its option through getFirst(), keeping the sorted order.
    // The result is a new list holding only targets that did not score -1.
    ArrayList resultList = new ArrayList(CollectionsKt.collectionSizeOrDefault(sortedList, 10));
    Iterator sortedIterator = sortedList.iterator();
    while (sortedIterator.hasNext()) {
      Triple entry = (Triple) sortedIterator.next();
      resultList.add(entry.getFirst());
    }
    return resultList;
  }

  /**
   * 匹配等级：0 为精确匹配，1~4 依次放宽，-1 为不匹配。
   */
  public static int matchQueryScore(LanguageOption lang, String query) {
    // The query is lowered with Locale.ROOT, as is every catalog field below, so case never
    // changes a rank; "English" and "ENGLISH" score alike.
    String q = StringsKt.trim((CharSequence) query).toString().toLowerCase(Locale.ROOT);
    // An empty query ranks every option 0.
    if (q.length() == 0) {
      return 0;
    }

    // compactQuery is the query with every whitespace run removed, so "ying yu" becomes "yingyu".
    // It is compared only with pinyin-derived strings and tokens, while q keeps its spaces for the
    // name, code, alias and full-pinyin tests.
    Pattern whitespacePattern = Pattern.compile("\\s+");
    String compactQuery = whitespacePattern.matcher(q).replaceAll("");

    // codeNoDash is StringsKt.substringBefore applied to the lowered code with "-"; it is used only in the rank 0
    // test.
    String code = lang.getCode().toLowerCase(Locale.ROOT);
    String codeNoDash = StringsKt.substringBefore(code, "-", code);
    String zhName = lang.getZhName().toLowerCase(Locale.ROOT);
    String nameEn = lang.getNameEn().toLowerCase(Locale.ROOT);
    String aliases = lang.getAliases().toLowerCase(Locale.ROOT);
    String cnShort = lang.getCnShort().toLowerCase(Locale.ROOT);

    // The rank 0 tests run before pinyin is read, so they apply to every option. Intrinsics.areEqual is tried
    // against the code, the dash-processed code, both names and the short label; aliases are not
    // part of this tier.
    if (Intrinsics.areEqual(code, q) || Intrinsics.areEqual(codeNoDash, q) || Intrinsics.areEqual(zhName, q) || Intrinsics.areEqual(nameEn, q) || Intrinsics.areEqual(cnShort, q)) {
      return 0;
    }

    // The rank 1 tests use StringsKt.startsWith on the Chinese name, English name and code. Like rank 0, they do
    // not depend on pinyin.
    if (StringsKt.startsWith(zhName, q, false) || StringsKt.startsWith(nameEn, q, false) || StringsKt.startsWith(code, q, false)) {
      return 1;
    }

    // Everything below splits on whether pinyin is empty. The non-empty branch builds tiers 1 to 4
    // from pinyin and aliases; the empty branch checks only aliases and names.
    String pinyin = lang.getPinyin().toLowerCase(Locale.ROOT);

    if (pinyin.length() > 0) {
      Pattern spacePattern = Pattern.compile("\\s+");
      Matcher matcher = spacePattern.matcher(pinyin);

      List tokensList;
      // With no whitespace at all, the whole pinyin is a single token. Otherwise it is cut at each
      // whitespace run, so "xi ban ya yu" gives xi, ban, ya, yu.
      if (!matcher.find()) {
        tokensList = CollectionsKt.listOf(pinyin.toString());
      } else {
        ArrayList tokenList = new ArrayList(10);
        int lastIndex = 0;
        do {
          tokenList.add(pinyin.subSequence(lastIndex, matcher.start()).toString());
          lastIndex = matcher.end();
        } while (matcher.find());
        // Adds the text after the last whitespace run; without it the final syllable would be
        // lost.
        tokenList.add(pinyin.subSequence(lastIndex, pinyin.length()).toString());
        tokensList = tokenList;
      }

      // Empty tokens appear when pinyin starts or ends with whitespace: " ya" gives an empty first
      // token. Dropping them here is what keeps charAt(0) below from throwing
      // StringIndexOutOfBoundsException.
      ArrayList filteredTokens = new ArrayList();
      Iterator tokenIterator = tokensList.iterator();
      while (tokenIterator.hasNext()) {
        Object token = tokenIterator.next();
        if (((String) token).length() > 0) {
          filteredTokens.add(token);
        }
      }

      String compactPinyin = CollectionsKt.joinToString(filteredTokens, "", "", "", -1, "...", null);
      // letters holds each token's first character, for example y and y for "ying yu".
      ArrayList letters = new ArrayList(CollectionsKt.collectionSizeOrDefault(filteredTokens, 10));
      Iterator letterIterator = filteredTokens.iterator();
      while (letterIterator.hasNext()) {
        letters.add(Character.valueOf(((String) letterIterator.next()).charAt(0)));
      }

      String initials = CollectionsKt.joinToString(letters, "", "", "", -1, "...", null);

      // Either pinyin form equal to compactQuery ranks 1, the same as a name or code hit above.
      if (initials.equals(compactQuery) || compactPinyin.equals(compactQuery)) {
        return 1;
      }

      // Rank 2 comes from StringsKt.startsWith on either pinyin form against compactQuery, or on the full spaced
      // pinyin against q.
      if (StringsKt.startsWith(initials, compactQuery, false) || StringsKt.startsWith(compactPinyin, compactQuery, false) || StringsKt.startsWith(pinyin, q, false)) {
        return 2;
      }

      // Aliases are split on whitespace the same way as pinyin, so "印尼语 yin ni yu" gives four
      // parts. Empty parts are not filtered here, but parts are only compared, never indexed.
      if (aliases.length() > 0) {
        Pattern aliasSpacePattern = Pattern.compile("\\s+");
        Matcher aliasMatcher = aliasSpacePattern.matcher(aliases);
        List aliasParts;
        if (!aliasMatcher.find()) {
          aliasParts = CollectionsKt.listOf(aliases.toString());
        } else {
          ArrayList aliasTokenList = new ArrayList(10);
          int aliasLastIndex = 0;
          do {
            aliasTokenList.add(aliases.subSequence(aliasLastIndex, aliasMatcher.start()).toString());
            aliasLastIndex = aliasMatcher.end();
          } while (aliasMatcher.find());
          aliasTokenList.add(aliases.subSequence(aliasLastIndex, aliases.length()).toString());
          aliasParts = aliasTokenList;
        }
        // Any single alias part passing Intrinsics.areEqual or StringsKt.startsWith against q ranks 2,
        // ahead of the StringsKt.contains name and code checks that follow.
        if (!aliasParts.isEmpty()) {
          Iterator aliasIterator = aliasParts.iterator();
          while (aliasIterator.hasNext()) {
            var alias = (String) aliasIterator.next();
            if (Intrinsics.areEqual(alias, q) || StringsKt.startsWith(alias, q, false)) {
              return 2;
            }
          }
        }
      }

      // Rank 3 applies StringsKt.contains to the Chinese name, English name and code, and is reached only after
      // every rank 2 chance has failed.
      if (StringsKt.contains(zhName, q, false) || StringsKt.contains(nameEn, q, false) || StringsKt.contains(code, q, false)) {
        return 3;
      }

      // Rank 4 starts with StringsKt.contains on the two pinyin forms against compactQuery.
      if (StringsKt.contains(initials, compactQuery, false) || StringsKt.contains(compactPinyin, compactQuery, false)) {
        return 4;
      }

      // Also rank 4: any single pinyin token passing StringsKt.startsWith against compactQuery, or StringsKt.contains on the
      // whole alias string against q.
      boolean anyTokenStartsWith = false;
      if (!filteredTokens.isEmpty()) {
        Iterator componentIterator = filteredTokens.iterator();
        while (componentIterator.hasNext()) {
          if (StringsKt.startsWith((String) componentIterator.next(), compactQuery, false)) {
            anyTokenStartsWith = true;
            break;
          }
        }
      }

      if (anyTokenStartsWith || (aliases.length() > 0 && StringsKt.contains(aliases, q, false))) {
        return 4;
      }
    } else {
      // For options with empty pinyin, StringsKt.contains on the whole alias string ranks 2 here, while the
      // same test ranks 4 in the pinyin branch. Rank 4 is never returned on this path.
      if (aliases.length() > 0 && StringsKt.contains(aliases, q, false)) {
        return 2;
      }
      if (StringsKt.contains(zhName, q, false) || StringsKt.contains(nameEn, q, false) || StringsKt.contains(code, q, false)) {
        return 3;
      }
    }

    // -1 is the one value filterAndRank treats as no match, so the option is left out of its
    // result.
    return -1;
  }
}
