package com.cyletor.elevation

import java.io.File
import javax.imageio.ImageIO

// The caller's part: an image decoder for the platform (ImageIO on the JVM) and an archive.
val imageIoDecoder = RasterDecoder { bytes ->
    val image = ImageIO.read(bytes.inputStream())
    // A scan size of image.width yields row-major packed ARGB, the layout Raster expects.
    Raster(image.width, image.height, image.getRGB(0, 0, image.width, image.height, null, 0, image.width))
}

// Usage: Example ARCHIVE LAT,LON [LAT,LON ...]
fun main(args: Array<String>) {
    // Each argument is "lat,lon". One without a comma throws, and extra fields are ignored.
    val points = args.drop(1).map { it.split(",").let { (lat, lon) -> LatLon(lat.toDouble(), lon.toDouble()) } }
    PmtilesElevationService(PmtilesReader(FileByteSource(File(args[0]))), imageIoDecoder).use { service ->
        for (p in points) println("${p.lat},${p.lon}: ${service.elevation(p.lat, p.lon)} m")
        // Returning from main inside use still closes the service.
        val profile = service.profile(points, 5) ?: return println("profile: no data")
        profile.distances.zip(profile.elevations).forEach { (d, e) -> println("profile: %.1f m -> %.1f m".format(d, e)) }
    }
}
