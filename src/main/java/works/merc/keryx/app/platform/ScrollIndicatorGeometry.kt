package works.merc.keryx.app.platform

/**
 * Fraction of the track that the indicator thumb should occupy.
 * Returns 0 when there is nothing to scroll (empty content, unknown or unbounded
 * (`Int.MAX_VALUE`) sizes, or content no longer than the viewport) so callers can hide
 * the indicator. Otherwise the thumb is the viewport's proportional slice of [contentSize],
 * floored at [minLengthFraction] of the track.
 */
fun scrollIndicatorLengthFraction(
    contentSize: Int,
    viewportSize: Int,
    minLengthFraction: Float,
): Float {
    // Int.MAX_VALUE is treated as an unbounded or unknown size, so the indicator stays hidden.
    if (contentSize == Int.MAX_VALUE || viewportSize == Int.MAX_VALUE) return 0f
    if (viewportSize <= 0 || contentSize <= viewportSize) return 0f
    // A viewport of 400 over content of 1600 gives 0.25 of the track.
    val natural = viewportSize.toFloat() / contentSize.toFloat()
    val minimum = minLengthFraction.coerceIn(0f, 1f)
    // If the minimum reaches 1, the thumb becomes 1 and is hidden below.
    val thumb = natural.coerceIn(minimum, 1f)
    // A thumb filling the whole track has no room to move, so it is reported as hidden.
    return if (thumb >= 1f) 0f else thumb
}

/**
 * Fraction of the track at which the thumb begins, tracking how far the content has been
 * scrolled. Returns 0 for an unknown offset or content that cannot scroll.
 */
fun scrollIndicatorStartFraction(
    scrollOffset: Int,
    contentSize: Int,
    viewportSize: Int,
    lengthFraction: Float,
): Float {
    if (scrollOffset == Int.MAX_VALUE) return 0f
    val scrollRange = contentSize - viewportSize
    if (scrollRange <= 0) return 0f
    // An offset of 300 in a range of 1200 gives 0.25, times the free track of 0.75, so the thumb
    // starts at 0.1875.
    return (scrollOffset.toFloat() / scrollRange).coerceIn(0f, 1f) * (1f - lengthFraction)
}

/**
 * Minimum thumb length as a fraction of the track, given a minimum length in px and the
 * track length in px. Returns 1 when the track is empty/unknown so callers clamping
 * [scrollIndicatorLengthFraction] never divide by zero.
 */
fun minLengthFraction(minLengthPx: Float, trackLengthPx: Float): Float {
    // An empty track forces the minimum to 1, which makes scrollIndicatorLengthFraction hide the
    // thumb.
    if (trackLengthPx <= 0f) return 1f
    return (minLengthPx / trackLengthPx).coerceIn(0f, 1f)
}
