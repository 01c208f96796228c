package works.merc.keryx.app.domain

/**
 * 필수 컬럼 명세를 만든다.
 */
public fun req(name: String, kind: ColumnKind): ColumnSpec = ColumnSpec(name, kind, true)

/**
 * 선택 컬럼 명세를 만든다.
 */
public fun opt(name: String, kind: ColumnKind): ColumnSpec = ColumnSpec(name, kind, false)
