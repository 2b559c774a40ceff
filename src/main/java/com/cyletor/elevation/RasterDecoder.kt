package com.cyletor.elevation

// Decodes a tile image's bytes (PNG for Terrain-RGB) into pixels; the caller
// hands one in, as the platform's image decoder differs (ImageIO, Android).
fun interface RasterDecoder {
    /**
     * argb must hold width * height pixels, with row y starting at index y * width.
     */
    fun decode(bytes: ByteArray): Raster
}

/**
 * Row-major packed ARGB pixels, as BufferedImage.getRGB and Android's getPixels give them.
 */
class Raster(val width: Int, val height: Int, val argb: IntArray)
