/*
 * Keeps a local SQLite ledger of accounts, ledger entries and monthly budgets, driven by JSON
 * action payloads. `dispatch` validates each payload, runs the change inside one database
 * transaction, and returns a complete JSON snapshot of all three tables. Before commit, every
 * account balance is recomputed from opening amounts plus all entry movements. Public methods are
 * `@Synchronized`, so calls on one instance run one at a time. `importLegacy` copies rows from an
 * older database file, and only into an empty store.
 */
package com.welrenor.mobile.dashboard

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.welrenor.mobile.core.FinanceMath
import com.welrenor.mobile.platform.ConfigStore
import java.time.YearMonth
import org.json.JSONArray
import org.json.JSONObject

/**
 * The default name is `finance.db` for the "legacy" partition and `finance-<partition>.db` for any
 * other partition.
 */
class FinanceStore(context: Context, databaseName: String = ConfigStore(context).partition().let { if (it == "legacy") "finance.db" else "finance-$it.db" }) {
    // Only letters, digits, `_` and `-` followed by `.db` are accepted, so the name cannot contain
    // a path separator. Any other name makes construction throw `IllegalArgumentException`.
    init { require(Regex("[A-Za-z0-9_-]+\\.db").matches(databaseName)) { "数据库文件名无效" } }
    private val helper = Helper(context.applicationContext, databaseName)
    // Copies the legacy database into this store, but only while the store holds no records.
    @Synchronized fun importLegacy(context: Context) {
        val legacy = context.getDatabasePath("finance.db"); if (!legacy.exists()) return
        val db = helper.writableDatabase
        // The three row counts are added together, so a single budget row is enough to make the
        // store non-empty and skip the import.
        val empty = db.rawQuery("SELECT (SELECT count(*) FROM account)+(SELECT count(*) FROM ledger_entry)+(SELECT count(*) FROM budget)", null).use { !it.moveToFirst() || it.getLong(0) == 0L }
        if (!empty) return; db.execSQL("ATTACH DATABASE ? AS original_ledger", arrayOf(legacy.absolutePath))
        // `INSERT … SELECT *` depends on the legacy tables having the same column order as this
        // schema. The transaction makes the three copies all-or-nothing. The outer `finally`
        // detaches the file even when a copy throws. Balances are not revalidated on this path.
        try { db.beginTransaction(); try { db.execSQL("INSERT INTO account SELECT * FROM original_ledger.account"); db.execSQL("INSERT INTO ledger_entry SELECT * FROM original_ledger.ledger_entry"); db.execSQL("INSERT INTO budget SELECT * FROM original_ledger.budget"); db.setTransactionSuccessful() } finally { db.endTransaction() } } finally { db.execSQL("DETACH DATABASE original_ledger") }
    }
    @Synchronized fun close() = helper.close()
    // Each operation accepts both a bare name and a `finance.`-prefixed name. Every action,
    // including `finance.load`, returns a fresh snapshot, and an unknown action throws. Deletes
    // fail unless exactly one row was removed.
    @Synchronized fun dispatch(action: String, payload: JSONObject): JSONObject { when (action) { "transaction.save", "finance.transaction.save" -> transaction { saveEntry(it, payload) }; "transaction.delete", "finance.transaction.delete" -> transaction { require(it.delete("ledger_entry", "id=?", arrayOf(id(payload, "id"))) == 1) { "流水不存在或已删除" } }; "finance.account.save", "account.save" -> transaction { saveAccount(it, payload) }; "finance.account.delete", "account.delete" -> transaction { db ->
            val account = id(payload, "id"); db.rawQuery("SELECT 1 FROM ledger_entry WHERE account_id=? OR to_account_id=? LIMIT 1", arrayOf(account, account)).use { require(!it.moveToFirst()) { "该账户仍有流水，请先调整或删除相关流水" } }; require(db.delete("account", "id=?", arrayOf(account)) == 1) { "账户不存在或已删除" } }; "finance.budget.save", "budget.save" -> transaction { saveBudget(it, payload) }; "finance.budget.delete", "budget.delete" -> transaction { db -> db.delete("budget", "month=? AND category=?", arrayOf(month(payload), budgetCategory(payload))) }; "finance.load" -> Unit; else -> throw IllegalArgumentException("未知财务操作") }
        return snapshot()
    }
    // `validateBalances` runs after the block but before commit. If any balance leaves the range,
    // the exception skips `setTransactionSuccessful`, so `endTransaction` rolls the whole change
    // back.
    private fun transaction(block: (SQLiteDatabase) -> Unit) { val db = helper.writableDatabase; db.beginTransaction(); try { block(db); validateBalances(db); db.setTransactionSuccessful() } finally { db.endTransaction() } }
    private fun saveEntry(db: SQLiteDatabase, p: JSONObject) {
        // A missing, null or empty `id` means insert. Any other `id` must name an existing entry.
        val editingId = optionalId(p); require(editingId == null || exists(db, "ledger_entry", editingId)) { "要修改的流水不存在" }
        // Only transfers read `toAccountId`. For income and expense entries, that field must be
        // absent, null or an empty string.
        val type = string(p, "type", 16); val amount = FinanceMath.parseFen(string(p, "amount", 32)); val account = id(p, "accountId"); val to = if (type == "transfer") id(p, "toAccountId") else { require(!p.has("toAccountId")||p.isNull("toAccountId")||p.opt("toAccountId")=="") { "收支交易不能指定转入账户" }; null }
        FinanceMath.validateTransaction(type, amount, account, to)
        require(exists(db, "account", account) && (to == null || exists(db, "account", to))) { "所选账户不存在" }
        val cat = FinanceMath.category(type, optionalString(p, "category", 20))
        val rawTime = p.opt("occurredAt") as? Number ?: throw IllegalArgumentException("请选择交易时间")
        // The number's text must parse as a `Long`. A value like 1.5, whose text is "1.5", is
        // rejected here.
        val occurred = rawTime.toString().toLongOrNull() ?: throw IllegalArgumentException("交易时间无效")
        // The accepted range runs from 0 up to 4_133_980_800_000 inclusive, because the upper
        // bound is exclusive.
        require(occurred in 0L..<4_133_980_800_001L) { "交易时间需在 1970 至 2100 年之间" }
        // A missing note is stored as an empty string, because the `note` column is `NOT NULL`.
        val now = System.currentTimeMillis(); val values = ContentValues().apply { put("type", type); put("amount_fen", amount); put("category", cat); put("account_id", account); if (to == null) putNull("to_account_id") else put("to_account_id", to); put("occurred_at", occurred); put("note", optionalString(p, "note", 500)); put("updated_at", now) }
        // Only an insert sets `id` and `created_at`, so edits keep the entry's original creation
        // time.
        if (editingId == null) { values.put("id", java.util.UUID.randomUUID().toString()); values.put("created_at", now); db.insertOrThrow("ledger_entry", null, values) }
        else require(db.update("ledger_entry", values, "id=?", arrayOf(editingId)) == 1) { "流水修改失败" }
    }
    private fun saveAccount(db: SQLiteDatabase, p: JSONObject) {
        val editingId = optionalId(p); require(editingId == null || exists(db, "account", editingId)) { "要修改的账户不存在" }
        // The length limit of 40 is checked before `trim`, so surrounding spaces count toward it.
        val name = string(p, "name", 40).trim(); require(name.isNotBlank() && name.none { it.isISOControl() }) { "请输入有效账户名称" }
        val kind = string(p, "kind", 16); require(kind in setOf("cash", "investment", "debt")) { "账户类型无效" }
        // The second argument passed to `parseFen` is false only for debt accounts.
        val opening = FinanceMath.parseFen(string(p, "openingBalance", 32), kind != "debt"); val now = System.currentTimeMillis()
        // A debt's opening amount is stored negated. For example, a parsed 10000 fen is stored as
        // -10000.
        val values = ContentValues().apply { put("name", name); put("kind", kind); put("opening_fen", if (kind == "debt") -opening else opening); put("updated_at", now) }
        if (editingId == null) { values.put("id", java.util.UUID.randomUUID().toString()); values.put("created_at", now); db.insertOrThrow("account", null, values) }
        else require(db.update("account", values, "id=?", arrayOf(editingId)) == 1) { "账户修改失败" }
    }
    // `CONFLICT_REPLACE` on the `(month, category)` primary key makes this an upsert: saving the
    // same month and category again replaces the earlier row.
    private fun saveBudget(db: SQLiteDatabase, p: JSONObject) { val values = ContentValues().apply { put("month", month(p)); put("category", budgetCategory(p)); put("amount_fen", FinanceMath.parseFen(string(p, "amount", 32))); put("updated_at", System.currentTimeMillis()) }; check(db.insertWithOnConflict("budget", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1L) { "预算保存失败" } }
    // Each balance starts at `opening_fen`, and every movement from `FinanceMath.movements` is
    // added to it. For example, 5000 with deltas +300 and -1200 gives 4100. `requireNotNull` fails
    // when a movement names an account that is not in the map, and `addExact` throws on `Long`
    // overflow.
    private fun balances(db: SQLiteDatabase): Map<String, Long> { val values = mutableMapOf<String, Long>(); db.rawQuery("SELECT id, opening_fen FROM account", null).use { while (it.moveToNext()) values[it.getString(0)] = it.getLong(1) }; db.rawQuery("SELECT type, amount_fen, account_id, to_account_id FROM ledger_entry", null).use { while (it.moveToNext()) FinanceMath.movements(it.getString(0), it.getLong(1), it.getString(2), if (it.isNull(3)) null else it.getString(3)).forEach { (id, delta) -> values[id] = Math.addExact(requireNotNull(values[id]), delta) } }; return values }
    // Balances must lie between -999_999_999_999 and 999_999_999_999 inclusive.
    private fun validateBalances(db: SQLiteDatabase) { require(balances(db).values.all { it in -999_999_999_999L..<1_000_000_000_000L }) { "账户余额超出可记录范围" } }
    // Accounts are ordered by creation time, entries newest first by `occurred_at` and then
    // `created_at`, and budgets by month descending. `pending` is true only when the category
    // equals the literal in this query.
    private fun snapshot(): JSONObject { val db = helper.readableDatabase; val balance = balances(db); val accounts = JSONArray(); db.rawQuery("SELECT id,name,kind,opening_fen,created_at,updated_at FROM account ORDER BY created_at,id", null).use { while (it.moveToNext()) accounts.put(JSONObject().put("id", it.getString(0)).put("name", it.getString(1)).put("kind", it.getString(2)).put("openingBalanceFen", it.getLong(3)).put("balanceFen", balance[it.getString(0)]).put("createdAt", it.getLong(4)).put("updatedAt", it.getLong(5))) }; val entries = JSONArray(); db.rawQuery("SELECT id,type,amount_fen,category,account_id,to_account_id,occurred_at,note,created_at,updated_at FROM ledger_entry ORDER BY occurred_at DESC,created_at DESC,id", null).use { while (it.moveToNext()) entries.put(JSONObject().put("id", it.getString(0)).put("type", it.getString(1)).put("amountFen", it.getLong(2)).put("category", it.getString(3)).put("pending", it.getString(3) == "未分类").put("accountId", it.getString(4)).put("toAccountId", if (it.isNull(5)) JSONObject.NULL else it.getString(5)).put("occurredAt", it.getLong(6)).put("note", it.getString(7)).put("createdAt", it.getLong(8)).put("updatedAt", it.getLong(9))) }; val budgets = JSONArray(); db.rawQuery("SELECT month,category,amount_fen,updated_at FROM budget ORDER BY month DESC,category", null).use { while (it.moveToNext()) budgets.put(JSONObject().put("month", it.getString(0)).put("category", it.getString(1)).put("amountFen", it.getLong(2)).put("updatedAt", it.getLong(3))) }; return JSONObject().put("storage", "local").put("currency", "CNY").put("accounts", accounts).put("transactions", entries).put("budgets", budgets).put("expenseCategories", JSONArray(FinanceMath.expenseCategories)).put("incomeCategories", JSONArray(FinanceMath.incomeCategories)) }
    // The table name is inserted into the SQL text. It is only ever called here with "account" or
    // "ledger_entry".
    private fun exists(db: SQLiteDatabase, table: String, id: String) = db.rawQuery("SELECT 1 FROM $table WHERE id=?", arrayOf(id)).use { it.moveToFirst() }
    private fun optionalId(p: JSONObject) = if (p.has("id") && !p.isNull("id") && p.opt("id") != "") id(p, "id") else null
    // The id must be in canonical UUID form, because `fromString(...).toString()` has to give back
    // the same text. An uppercase UUID therefore fails, since `toString` produces lowercase.
    private fun id(p: JSONObject, key: String) = string(p, key, 36).also { require(try { java.util.UUID.fromString(it).toString() == it } catch (_: IllegalArgumentException) { false }) { "记录标识无效" } }
    // Non-string values, such as numbers, count as invalid rather than being converted.
    private fun string(p: JSONObject, key: String, max: Int) = (p.opt(key) as? String ?: throw IllegalArgumentException("缺少或无效字段 $key")).also { require(it.length <= max) { "字段 $key 过长" } }
    // An absent or null key yields "". A present value must be a string within `max` characters.
    private fun optionalString(p: JSONObject, key: String, max: Int) = if (p.has(key) && !p.isNull(key)) string(p, key, max) else ""
    // Both checks are needed. Text with a month part of 13 matches the regex, but
    // `YearMonth.parse` throws, which `runCatching` turns into false.
    private fun month(p: JSONObject) = string(p, "month", 7).also { require(Regex("[0-9]{4}-[0-9]{2}").matches(it) && runCatching { YearMonth.parse(it).year in 1970..2100 }.getOrDefault(false)) { "预算月份无效" } }
    // Valid budget categories are "total" and the expense categories.
    private fun budgetCategory(p: JSONObject) = string(p, "category", 20).also { require(it == "total" || it in FinanceMath.expenseCategories) { "预算分类无效" } }
    // The schema version is fixed at 1, and any upgrade fails through `onUpgrade`.
    private class Helper(context: Context, databaseName: String) : SQLiteOpenHelper(context, databaseName, null, 1) {
        init { setWriteAheadLoggingEnabled(true) }
        /**
         * `onConfigure` runs on every open, so foreign-key enforcement holds on each connection.
         */
        override fun onConfigure(db: SQLiteDatabase) { db.setForeignKeyConstraintsEnabled(true) }
        /**
         * The `CHECK` constraints repeat the code's own rules: account kinds, entry types,
         * positive entry amounts and non-negative budgets. This keeps bad rows out even when a
         * path such as the legacy import skips validation.
         */
        override fun onCreate(db: SQLiteDatabase) { db.execSQL("CREATE TABLE account(id TEXT PRIMARY KEY, name TEXT NOT NULL, kind TEXT NOT NULL CHECK(kind IN ('cash','investment','debt')), opening_fen INTEGER NOT NULL, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL)"); db.execSQL("CREATE TABLE ledger_entry(id TEXT PRIMARY KEY, type TEXT NOT NULL CHECK(type IN ('expense','income','transfer')), amount_fen INTEGER NOT NULL CHECK(amount_fen>0), category TEXT NOT NULL, account_id TEXT NOT NULL REFERENCES account(id) ON DELETE RESTRICT, to_account_id TEXT REFERENCES account(id) ON DELETE RESTRICT, occurred_at INTEGER NOT NULL, note TEXT NOT NULL, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL)"); db.execSQL("CREATE INDEX ledger_entry_time ON ledger_entry(occurred_at DESC)"); db.execSQL("CREATE INDEX ledger_entry_account ON ledger_entry(account_id)"); db.execSQL("CREATE INDEX ledger_entry_target ON ledger_entry(to_account_id)"); db.execSQL("CREATE TABLE budget(month TEXT NOT NULL, category TEXT NOT NULL, amount_fen INTEGER NOT NULL CHECK(amount_fen>=0), updated_at INTEGER NOT NULL, PRIMARY KEY(month,category))") }
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = error("Unsupported finance database migration $oldVersion -> $newVersion")
    }
}
