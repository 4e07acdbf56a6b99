/*
 * Holds one route's settings as mutable fields. The empty constructor keeps the defaults and the
 * full one copies each argument in. Preferences stores lists of these as JSON and reads them back.
 */
package pl.renbelio.koscian.Models

class Language() {
    var description: String = ""
    var folder: String = ""
    var id: Int = 0
    var index: String = ""
    var isVisible: Boolean = true
    var link: String = ""
    var name: String = ""
    var itemImage: Int = 0
    var selectedImage: Int = 0
    var isSelected: Boolean = true
    var startLatitude: Double = 0.0
    var startLongtitude: Double = 0.0
    var version: Int = 0
    var time: String = ""

    /**
     * Calls the empty constructor first, so the defaults are set and then overwritten field by
     * field.
     */
    constructor(description: String, folder: String, id: Int, index: String, isVisible: Boolean, link: String, name: String, itemImage: Int, selectedImage: Int, isSelected: Boolean, startLatitude: Double, startLongtitude: Double, version: Int, time: String) : this() {
        this.description = description
        this.folder = folder
        this.id = id
        this.index = index
        this.isVisible = isVisible
        this.link = link
        this.name = name
        this.itemImage = itemImage
        this.selectedImage = selectedImage
        this.isSelected = isSelected
        this.startLatitude = startLatitude
        this.startLongtitude = startLongtitude
        this.version = version
        this.time = time

    }
}
