/*
 * Keeps a fixed country table in two lists, a short common group and the rest, joined into ALL
 * with the common group first. byDial looks a dialing code up in ALL and returns the first match,
 * or builds a placeholder country named after the code when nothing matches. DEFAULT is its own
 * instance holding the same values as the first common entry.
 */
package org.callavia.phoneos.exchange.ui.binding

object CountryCodes {
    /**
     * Being a data class, this compares equal to the China entry in COMMON even though it is a
     * separate object.
     */
    val DEFAULT = Country("🇨🇳", "China", "中国", "86", "CN")

    /**
     * Concatenated once when the object initializes; because COMMON comes first, its entries win
     * any dialing-code tie in byDial.
     */
    val ALL: List<Country> = COMMON + OTHERS

    /**
     * First match wins: "1" belongs to United States in COMMON and Canada in OTHERS, so
     * byDial("1") returns United States; "7" is shared by Kazakhstan and Russia, both in OTHERS,
     * and Kazakhstan is listed first. An unknown code such as "999" yields both names "+999", dial
     * "999" and an empty ISO code.
     */
    fun byDial(dial: String): Country = ALL.firstOrNull { it.dial == dial }
        ?: Country("🏳️", "+$dial", "+$dial", dial, "")
}

/**
 * Country calling codes, split into a top "common" group + the rest.
 */
val COMMON: List<Country> = listOf(
    Country("🇨🇳", "China", "中国", "86", "CN"),
    Country("🇭🇰", "Hong Kong", "香港", "852", "HK"),
    Country("🇲🇴", "Macau", "澳门", "853", "MO"),
    Country("🇹🇼", "Taiwan", "台湾", "886", "TW"),
    Country("🇺🇸", "United States", "美国", "1", "US"),
    Country("🇸🇬", "Singapore", "新加坡", "65", "SG"),
    Country("🇲🇾", "Malaysia", "马来西亚", "60", "MY"),
    Country("🇯🇵", "Japan", "日本", "81", "JP"),
    Country("🇰🇷", "South Korea", "韩国", "82", "KR"),
)

/**
 * Dialing codes here are not unique, so list order decides which country byDial returns for a
 * shared code.
 */
val OTHERS: List<Country> = listOf(
    Country("🇮🇳", "India", "印度", "91", "IN"),
    Country("🇮🇩", "Indonesia", "印度尼西亚", "62", "ID"),
    Country("🇹🇭", "Thailand", "泰国", "66", "TH"),
    Country("🇻🇳", "Vietnam", "越南", "84", "VN"),
    Country("🇵🇭", "Philippines", "菲律宾", "63", "PH"),
    Country("🇰🇭", "Cambodia", "柬埔寨", "855", "KH"),
    Country("🇱🇦", "Laos", "老挝", "856", "LA"),
    Country("🇲🇲", "Myanmar", "缅甸", "95", "MM"),
    Country("🇧🇳", "Brunei", "文莱", "673", "BN"),
    Country("🇧🇩", "Bangladesh", "孟加拉国", "880", "BD"),
    Country("🇵🇰", "Pakistan", "巴基斯坦", "92", "PK"),
    Country("🇱🇰", "Sri Lanka", "斯里兰卡", "94", "LK"),
    Country("🇳🇵", "Nepal", "尼泊尔", "977", "NP"),
    Country("🇰🇿", "Kazakhstan", "哈萨克斯坦", "7", "KZ"),
    Country("🇲🇳", "Mongolia", "蒙古", "976", "MN"),
    Country("🇦🇪", "United Arab Emirates", "阿联酋", "971", "AE"),
    Country("🇸🇦", "Saudi Arabia", "沙特阿拉伯", "966", "SA"),
    Country("🇮🇱", "Israel", "以色列", "972", "IL"),
    Country("🇹🇷", "Turkey", "土耳其", "90", "TR"),
    Country("🇶🇦", "Qatar", "卡塔尔", "974", "QA"),
    Country("🇰🇼", "Kuwait", "科威特", "965", "KW"),
    Country("🇮🇷", "Iran", "伊朗", "98", "IR"),
    Country("🇬🇧", "United Kingdom", "英国", "44", "GB"),
    Country("🇩🇪", "Germany", "德国", "49", "DE"),
    Country("🇫🇷", "France", "法国", "33", "FR"),
    Country("🇮🇹", "Italy", "意大利", "39", "IT"),
    Country("🇪🇸", "Spain", "西班牙", "34", "ES"),
    Country("🇳🇱", "Netherlands", "荷兰", "31", "NL"),
    Country("🇧🇪", "Belgium", "比利时", "32", "BE"),
    Country("🇨🇭", "Switzerland", "瑞士", "41", "CH"),
    Country("🇦🇹", "Austria", "奥地利", "43", "AT"),
    Country("🇸🇪", "Sweden", "瑞典", "46", "SE"),
    Country("🇳🇴", "Norway", "挪威", "47", "NO"),
    Country("🇩🇰", "Denmark", "丹麦", "45", "DK"),
    Country("🇫🇮", "Finland", "芬兰", "358", "FI"),
    Country("🇵🇱", "Poland", "波兰", "48", "PL"),
    Country("🇵🇹", "Portugal", "葡萄牙", "351", "PT"),
    Country("🇬🇷", "Greece", "希腊", "30", "GR"),
    Country("🇮🇪", "Ireland", "爱尔兰", "353", "IE"),
    Country("🇨🇿", "Czechia", "捷克", "420", "CZ"),
    Country("🇷🇺", "Russia", "俄罗斯", "7", "RU"),
    Country("🇺🇦", "Ukraine", "乌克兰", "380", "UA"),
    Country("🇨🇦", "Canada", "加拿大", "1", "CA"),
    Country("🇲🇽", "Mexico", "墨西哥", "52", "MX"),
    Country("🇧🇷", "Brazil", "巴西", "55", "BR"),
    Country("🇦🇷", "Argentina", "阿根廷", "54", "AR"),
    Country("🇨🇱", "Chile", "智利", "56", "CL"),
    Country("🇨🇴", "Colombia", "哥伦比亚", "57", "CO"),
    Country("🇵🇪", "Peru", "秘鲁", "51", "PE"),
    Country("🇦🇺", "Australia", "澳大利亚", "61", "AU"),
    Country("🇳🇿", "New Zealand", "新西兰", "64", "NZ"),
    Country("🇿🇦", "South Africa", "南非", "27", "ZA"),
    Country("🇳🇬", "Nigeria", "尼日利亚", "234", "NG"),
    Country("🇪🇬", "Egypt", "埃及", "20", "EG"),
    Country("🇰🇪", "Kenya", "肯尼亚", "254", "KE"),
    Country("🇲🇦", "Morocco", "摩洛哥", "212", "MA"),
)
