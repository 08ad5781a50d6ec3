/*
 * Defines the two tool groups, each with a title resource.
 */
package org.melvovik.drawcomic

enum class ToolGroup(val title: Int) {
    Drawing(R.string.tools_drawing_group),
    Settings(R.string.tool_settings)
}
