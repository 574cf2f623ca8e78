/*
 * Holds the SQL text for dropping and creating the four cache tables: the user's own service list,
 * the service catalogue, the service groups and the rabbit_cache card transaction records. Each
 * string is built once with String.format when the class loads. Drops use IF EXISTS, so they
 * succeed on a fresh database. The tables declare no keys or constraints, so inserting the same id
 * twice stores two rows.
 */
package th.co.zaltefen.mpay;

public class SqlStatements {
	public static final String dropMyServiceTable = String.format("DROP TABLE IF EXISTS %s", "my_service");

	public static final String dropServiceTable = String.format("DROP TABLE IF EXISTS %s", "service");

	public static final String dropServiceGroupTable = String.format("DROP TABLE IF EXISTS %s", "service_group");

	public static final String dropRabbitCacheTable = String.format("DROP TABLE IF EXISTS %s", "rabbit_cache");

	public static final String createMyServiceTable = String.format(
		"CREATE TABLE %s (%s TEXT, %s INTEGER, %s INTEGER);",
		"my_service",
		"id",
		"group_id",
		"favorite_order");

	/**
	 * Keeps one name column per language, matching the four languages applyLanguage can set.
	 */
	public static final String createServiceTable = String.format(
		"CREATE TABLE %s (%s TEXT, %s INTEGER, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s INTEGER, %s INTEGER);",
		"service",
		"id",
		"group_id",
		"name_en",
		"name_th",
		"name_my",
		"name_zh_cn",
		"service_id",
		"service_group",
		"url",
		"icon",
		"item_order",
		"show_cimbt_user");

	public static final String createServiceGroupTable = String.format(
		"CREATE TABLE %s (%s INTEGER, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s INTEGER, %s INTEGER, %s INTEGER);",
		"service_group",
		"group_id",
		"name_en",
		"name_th",
		"name_my",
		"name_zh_cn",
		"item_order",
		"is_active",
		"is_collapsed");

	/**
	 * amount is stored as a floating-point REAL and tx_datetime as an INTEGER.
	 */
	public static final String createRabbitCacheTable = String.format(
		"CREATE TABLE %s (%s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s INTEGER, %s REAL);",
		"rabbit_cache",
		"card_id_12",
		"card_id_13",
		"iccid",
		"tran_id",
		"trace_id",
		"tx_datetime",
		"amount");
}
