// Stand-in for the GPUdb server's client connection: the "server" is a folder holding one JSON
// file per table (<folder>/<table>.json) and a file store (<folder>/files/).
package com.gpudb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class GPUdb
{
    final Path folder;

    public GPUdb(String url)
    {
        this.folder = Paths.get(url);
    }

    Path tableFile(String tableName)
    {
        return folder.resolve(tableName + ".json");
    }

    /**
     * Reads a file of the server's file store; a missing file throws NoSuchFileException.
     */
    public byte[] downloadFile(String path) throws IOException
    {
        return Files.readAllBytes(folder.resolve("files").resolve(path));
    }
}
