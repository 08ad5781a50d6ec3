/*
 * Lists the entries of a tools list, each with a group, a title and help text; only Fill and Lasso
 * also map to a temporary tool.
 */
package org.melvovik.drawcomic

enum class ToolEntry(
    val group: ToolGroup,
    val title: Int,
    val help: Int,
    val temporary: TemporaryTool? = null,
) {
    Fill(ToolGroup.Drawing, R.string.tool_fill, R.string.tools_help_fill, TemporaryTool.Fill),
    Lasso(ToolGroup.Drawing, R.string.tool_lasso, R.string.tools_help_lasso, TemporaryTool.Lasso),
    /**
     * Settings entries leave temporary null.
     */
    Dock(ToolGroup.Settings, R.string.settings_toolbar_side, R.string.tools_help_dock_side),
    EraserBehavior(ToolGroup.Settings, R.string.settings_eraser_behavior, R.string.tools_help_eraser_behavior),
    Keyboard(ToolGroup.Settings, R.string.keyboard_shortcuts, R.string.tools_help_keyboard_shortcuts)
}
