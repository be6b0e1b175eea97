// Stand-in for the host platform's file service: files under the folder named by the system property fileservice.root.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileService {

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(Paths.get(System.getProperty("fileservice.root", "."), path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
