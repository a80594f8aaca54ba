// Stand-in for FML's IConfigSpec: a config layout that can load its values from a file.
package net.neoforged.fml.config;

import java.nio.file.Path;

public interface IConfigSpec {
    /** Reads the file (writing the defaults first when it is missing) and makes the values readable. */
    void load(Path file);
}
