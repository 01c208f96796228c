package works.merc.keryx.app.background
