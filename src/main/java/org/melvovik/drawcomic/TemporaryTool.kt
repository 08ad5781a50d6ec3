package org.melvovik.drawcomic

/**
 * title and icon are resource ids, not display values.
 */
enum class TemporaryTool(val title: Int, val icon: Int) {
    Fill(R.string.tool_fill, R.drawable.canvas_fill),
    Lasso(R.string.tool_lasso, R.drawable.ic_tool_lasso),
    Eraser(R.string.tool_eraser, R.drawable.ic_tool_eraser);

    /** Returns whether this temporary tool is shown in the sidebar; Lasso is hidden in focus mode. */
    fun showsInSidebar(focus: Boolean): Boolean = !focus || this != Lasso
}
