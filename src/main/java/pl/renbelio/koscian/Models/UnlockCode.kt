/*
 * Pairs a qrcode string with a used value, defaulting to "" and 0.
 */
package pl.renbelio.koscian.Models

class UnlockCode(val qrcode: String, val used: Int) {

    constructor() : this("", 0)

}
