/*
 * Builds tag and folder labels where same-named live rows get a numeric suffix. tagOrdinals and
 * folderOrdinals drop rows with deleted_at set, then nameOrdinals groups by exact name and ranks
 * the duplicates. tagFolderLabels pairs each ID's name with that rank.
 */
package works.merc.keryx.app.presentation.home

import kotlin.comparisons.compareBy

import works.merc.keryx.app.data.local.db.Folders
import works.merc.keryx.app.data.local.db.Tags

/**
 * タグ・フォルダそれぞれについて、ID ごとに名前と ordinal (同名衝突が無ければ null) をまとめる。
 */
fun tagFolderLabels(
    tags: List<Tags>,
    folders: List<Folders>,
): TagFolderLabels {
    val tagRanks = tagOrdinals(tags)
    val folderRanks = folderOrdinals(folders)
    // Deleted rows still get labels, but their rank is always null because the ordinal maps hold
    // only live rows.
    return TagFolderLabels(
        tags.associate { it.id to OrdinalName(it.name, tagRanks[it.id]) },
        folders.associate { it.id to OrdinalName(it.name, folderRanks[it.id]) },
    )
}

/**
 * 削除済みを除いたタグについて、同名衝突する行の ordinal を返す。
 */
fun tagOrdinals(rows: List<Tags>): Map<String, Int> =
    nameOrdinals(
        rows.filter { it.deleted_at == null },
        { it.name },
        { it.id },
        { it.created_at },
    )

/**
 * [tagOrdinals] と同じ規約のフォルダ版。
 */
fun folderOrdinals(rows: List<Folders>): Map<String, Int> =
    nameOrdinals(
        rows.filter { it.deleted_at == null },
        { it.name },
        { it.id },
        { it.created_at },
    )

/**
 * 同名の行を作成日時・ID 順に並べ、2 件目以降の ID に 2, 3, ... を振る。同名 1 件だけの行は **key を含めない**。
 */
private fun <T> nameOrdinals(
    rows: List<T>,
    nameOf: (T) -> String,
    idOf: (T) -> String,
    createdAtOf: (T) -> Long,
): Map<String, Int> {
    if (rows.size < 2) return emptyMap()
    return rows
        .groupBy(nameOf)
        .values
        .flatMap { sameName ->
            if (sameName.size < 2) {
                emptyList()
            } else {
                // The earliest row, with ties broken by ID, stays unnumbered; e.g. created_at 3,
                // 5, 9 gives null, 2, 3.
                sameName.sortedWith(compareBy(createdAtOf, idOf)).drop(1).mapIndexed { index, row ->
                    idOf(row) to (index + 2)
                }
            }
        }.toMap()
}
