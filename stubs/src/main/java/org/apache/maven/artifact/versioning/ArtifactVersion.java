// Stand-in for Maven's ArtifactVersion, as FML hands out a mod's version.
package org.apache.maven.artifact.versioning;

public interface ArtifactVersion {
    @Override String toString();
}
