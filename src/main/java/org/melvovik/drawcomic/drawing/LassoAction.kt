package org.melvovik.drawcomic.drawing

/**
 * The commands of the lasso menu.
 */
enum class LassoAction { Cut, Copy, Delete, Duplicate, InsertSpaceAbove, Paste }
