/*
 * Gives each column kind one fixed storage type string, so schema code can read the type from the
 * kind alone.
 */
package works.merc.keryx.app.domain

/**
 * The logical column types, carrying their declared storage type via [declaredType]. `ID`/`TEXT` → TEXT;
 * `INTEGER`/`STAMP`/`BOOLEAN`/`COUNT` → INTEGER.
 */
enum class ColumnKind(val declaredType: String) {
    ID("TEXT"),
    TEXT("TEXT"),
    INTEGER("INTEGER"),
    STAMP("INTEGER"),
    BOOLEAN("INTEGER"),
    COUNT("INTEGER"),
}
