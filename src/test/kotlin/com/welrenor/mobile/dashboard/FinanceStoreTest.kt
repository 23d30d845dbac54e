/*
 * Tests FinanceStore.dispatch, which takes an action name and a JSON payload. A successful action
 * returns a finance snapshot, and the tests read its accounts with balanceFen, its transactions
 * and budgets, and its currency. A rejected input surfaces as an IllegalArgumentException whose
 * message is the user-facing text. open() points the app at the server and builds a new store
 * before each test, and close() closes the store before shutting the server down. The helpers
 * build payloads and take ids back out of the snapshots, so each test chains its actions on
 * earlier results.
 */
package com.welrenor.mobile.dashboard

import com.welrenor.mobile.app
import com.welrenor.mobile.jsonObjects
import com.welrenor.mobile.useServer
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FinanceStoreTest {
    private val server = MockWebServer()
    /**
     * Assigned in open() before every test.
     */
    private lateinit var store: FinanceStore

    @Before fun open() {
        app().useServer(server)
        store = FinanceStore(app())
    }

    @After fun close() { store.close(); server.shutdown() }

    private fun dispatch(action: String, payload: String) = store.dispatch(action, JSONObject(payload))

    /**
     * Returns the refusal message and fails the test when nothing, or another exception type, is
     * thrown.
     */
    private fun refused(block: () -> Unit): String = assertThrows(IllegalArgumentException::class.java) { block() }.message!!

    private fun refusal(action: String, payload: String) = refused { dispatch(action, payload) }

    /**
     * Finds the new account by name in the returned snapshot, so names must be unique within a
     * test for the right id to come back.
     */
    private fun account(name: String, kind: String, opening: String): String =
        dispatch("finance.account.save", """{"name":"$name","kind":"$kind","openingBalance":"$opening"}""")
            .getJSONArray("accounts").jsonObjects()
            .first { it.getString("name") == name }.getString("id")

    /**
     * occurredAt is in epoch milliseconds: the default falls in 2023, and -1 falls before 1970 and
     * is refused. A missing target account is sent as JSON null.
     */
    private fun entry(type: String, amount: String, from: String, to: String? = null, category: String = "", at: Long = 1_700_000_000_000) =
        dispatch("transaction.save", JSONObject().put("type", type).put("amount", amount).put("accountId", from)
            .put("toAccountId", to ?: JSONObject.NULL).put("category", category).put("occurredAt", at).toString())

    /**
     * Maps account name to its balance in fen for compact comparisons.
     */
    private fun balances(snapshot: JSONObject) =
        snapshot.getJSONArray("accounts").jsonObjects().associate { it.getString("name") to it.getLong("balanceFen") }

    @Test
    fun accountsAndTransactionsMakeTheBalanceSnapshot() {
        val cash = account("现金", "cash", "100.50")
        val card = account("信用卡", "debt", "200")
        entry("expense", "12.3", cash, at = 1)
        entry("income", "1000", cash, category = " 工资 ", at = 2)
        val snapshot = entry("transfer", "50", cash, card, at = 3)
        // Cash: 10050 − 1230 + 100000 − 5000 = 103820 fen. The debt account opens at −20000 fen
        // and the 5000 transfer brings it to −15000.
        assertEquals(mapOf("现金" to 103_820L, "信用卡" to -15_000L), balances(snapshot))
        val entries = snapshot.getJSONArray("transactions")
        // Transactions come newest first by occurredAt (3, 2, 1).
        assertEquals(listOf("transfer", "income", "expense"), (0..2).map { entries.getJSONObject(it).getString("type") })
        // The category is trimmed of surrounding spaces.
        assertEquals("工资", entries.getJSONObject(1).getString("category"))
        val expense = entries.getJSONObject(2)
        // A blank category is stored as 未分类.
        assertEquals("未分类", expense.getString("category"))
        assertTrue(expense.getBoolean("pending"))
        // "12.3" becomes 1230 fen.
        assertEquals(1230L, expense.getLong("amountFen"))
        assertEquals(card, entries.getJSONObject(0).getString("toAccountId"))
        // Editing an entry replaces it.
        val edited = dispatch("transaction.save", JSONObject(expense.toString()).put("amount", "1").put("type", "expense")
            .put("accountId", cash).put("toAccountId", "").toString())
        // 103820 + 1230 − 100 = 104950: the old amount is undone before the new one is applied.
        assertEquals(104_950L, balances(edited)["现金"])
        assertEquals(3, edited.getJSONArray("transactions").length())
        assertEquals("CNY", dispatch("finance.load", "{}").getString("currency"))
    }

    @Test
    fun invalidTransactionsAndAccountsAreRefused() {
        val cash = account("现金", "cash", "1")
        val bank = account("银行", "cash", "0")
        // A negative opening balance fails the same amount-format check as a malformed amount.
        assertEquals("请输入有效金额，最多两位小数", refusal("account.save", """{"name":"卡","kind":"debt","openingBalance":"-5"}"""))
        assertEquals("账户类型无效", refusal("account.save", """{"name":"卡","kind":"gold","openingBalance":"5"}"""))
        assertEquals("请输入有效金额，最多两位小数", refused { entry("expense", "1.234", cash) })
        assertEquals("金额需大于 0", refused { entry("income", "0", cash) })
        assertEquals("交易类型无效", refused { entry("gift", "1", cash) })
        assertEquals("转账需选择另一个转入账户", refused { entry("transfer", "1", cash, cash) })
        assertEquals("收支交易不能指定转入账户", refused { entry("expense", "1", cash, bank) })
        // Ids must be in lowercase form; the uppercase spelling of a real id is rejected as
        // malformed before any lookup.
        assertEquals("记录标识无效", refused { entry("expense", "1", cash.uppercase()) })
        assertEquals("所选账户不存在", refused { entry("expense", "1", "00000000-0000-0000-0000-000000000000") })
        assertEquals("交易时间需在 1970 至 2100 年之间", refused { entry("expense", "1", cash, at = -1) })
        // A balance out of range is rolled back.
        assertEquals("账户余额超出可记录范围", refused { entry("income", "9999999999.99", cash) })
        assertEquals("未知财务操作", refusal("finance.nothing", "{}"))
        assertEquals(0, dispatch("finance.load", "{}").getJSONArray("transactions").length())
    }

    @Test
    fun budgetsAndDeletionsWithTheirRefusals() {
        val cash = account("现金", "cash", "0")
        val id = entry("income", "10", cash).getJSONArray("transactions").getJSONObject(0).getString("id")
        // An account with transactions cannot be deleted, so the transaction goes first.
        assertEquals("该账户仍有流水，请先调整或删除相关流水", refusal("account.delete", """{"id":"$cash"}"""))
        assertEquals(0, dispatch("transaction.delete", """{"id":"$id"}""").getJSONArray("transactions").length())
        assertEquals("流水不存在或已删除", refusal("transaction.delete", """{"id":"$id"}"""))
        assertEquals(0, dispatch("account.delete", """{"id":"$cash"}""").getJSONArray("accounts").length())
        assertEquals("账户不存在或已删除", refusal("account.delete", """{"id":"$cash"}"""))

        dispatch("budget.save", """{"month":"2024-05","category":"餐饮","amount":"300"}""")
        // Saving the same month and category again replaces the budget: one entry of 500 yuan,
        // i.e. 50000 fen.
        val budgets = dispatch("budget.save", """{"month":"2024-05","category":"餐饮","amount":"500"}""").getJSONArray("budgets")
        assertEquals(1, budgets.length())
        assertEquals(50_000L, budgets.getJSONObject(0).getLong("amountFen"))
        // A category used for income above is not accepted for a budget.
        assertEquals("预算分类无效", refusal("budget.save", """{"month":"2024-05","category":"工资","amount":"1"}"""))
        assertEquals("预算月份无效", refusal("budget.save", """{"month":"2024-13","category":"total","amount":"1"}"""))
        val payload = """{"month":"2024-05","category":"餐饮"}"""
        assertEquals(0, dispatch("budget.delete", payload).getJSONArray("budgets").length())
        // Deleting a budget that is already gone is not refused, unlike transactions and accounts.
        assertEquals(0, dispatch("budget.delete", payload).getJSONArray("budgets").length())
    }
}
