package works.merc.keryx.app.ui.home

/** The gesture state after one back step, paired with the effect it produces. */
data class ReaderBackStep(val state: ReaderBackGesture, val effect: ReaderBackEffect)
