/*
 * Compares names by exact, case-sensitive equality, and rows with deleted_at set are not filtered
 * here, so they count as duplicates unless the caller removes them.
 */
package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.data.local.db.Folders
import works.merc.keryx.app.data.local.db.Tags

/**
 * `name` が既存フォルダ (ID が `excludeId` のものを除く) と重複しているかを判定する。
 */
fun isDuplicateFolderName(
    name: String,
    folders: List<Folders>,
    excludeId: String? = null,
): Boolean {
    return folders.any { it.id != excludeId && it.name == name }
}

/**
 * [isDuplicateFolderName] と対称のタグ版。`excludeId` を渡して rename 中の自身を除外できる。
 */
fun isDuplicateTagName(
    name: String,
    tags: List<Tags>,
    excludeId: String? = null,
): Boolean {
    return tags.any { it.id != excludeId && it.name == name }
}
