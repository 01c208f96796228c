package works.merc.keryx.app.ui.home
