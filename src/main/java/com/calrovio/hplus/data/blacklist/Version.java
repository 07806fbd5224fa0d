/*
 * Reports this package's version as a fixed integer through PackageVersion.
 */
package com.calrovio.hplus.data.blacklist;

import comet.PackageVersion;

public class Version implements PackageVersion {

    public int version()
    {
        return 213354;
    }
}
