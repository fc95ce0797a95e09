/*
 * Reports a loaded office file's slide count or its sheet names.
 */
package app.callback

interface OfficeDataListener {
    fun onSlidesLoaded(slideCount: Int)
    fun onSheetsLoaded(sheetNames: MutableList<String>)
}
