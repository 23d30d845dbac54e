package com.welrenor.mobile.core

import java.math.BigDecimal

/** Amount parsing and ledger rules for the local finance store. Amounts are in fen (0.01 CNY). */
object FinanceMath {
    private val AMOUNT = Regex("-?[0-9]+(\\.[0-9]{1,2})?")
    private val TYPES = setOf("expense", "income", "transfer")

    private const val UNCATEGORIZED = "未分类"

    val expenseCategories = listOf("餐饮", "交通", "购物", "居住", "日用", "娱乐", "医疗", "教育", "通讯", "人情", "旅行", "其他")
    val incomeCategories = listOf("工资", "奖金", "兼职", "投资收益", "报销", "红包", "退款", "其他")

    /**
     * Yuan text with at most two decimals, e.g. "12.3" gives 1230. A minus sign is accepted only
     * when [allowNegative]. Anything else, or a value beyond Long, throws IllegalArgumentException.
     */
    fun parseFen(text: String, allowNegative: Boolean = false): Long {
        val value = text.trim()
        require(AMOUNT.matches(value) && (allowNegative || !value.startsWith("-"))) { "请输入有效金额，最多两位小数" }
        return try {
            BigDecimal(value).movePointRight(2).longValueExact()
        } catch (_: ArithmeticException) {
            throw IllegalArgumentException("金额超出可记录范围")
        }
    }

    /** A positive amount of a known type; a transfer needs a target account other than [account]. */
    fun validateTransaction(type: String, fen: Long, account: String, to: String?) {
        require(type in TYPES) { "交易类型无效" }
        require(fen > 0) { "金额需大于 0" }
        if (type == "transfer") require(to != null && to != account) { "转账需选择另一个转入账户" }
    }

    /** The trimmed category, or [UNCATEGORIZED] (shown as pending) when it is blank, for every [type]. */
    fun category(type: String, raw: String): String = raw.trim().ifEmpty { UNCATEGORIZED }

    /**
     * The signed balance change per account id: an expense takes [fen] from [account], an income
     * adds it, a transfer moves it from [account] to [to].
     */
    fun movements(type: String, fen: Long, account: String, to: String?): List<Pair<String, Long>> = when (type) {
        "expense" -> listOf(account to -fen)
        "income" -> listOf(account to fen)
        "transfer" -> listOf(account to -fen, requireNotNull(to) { "转账缺少转入账户" } to fen)
        else -> throw IllegalArgumentException("交易类型无效")
    }
}
