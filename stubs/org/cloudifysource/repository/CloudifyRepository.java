/*
 * Replacement for the repository library, which is not to be had here: only the members that
 * CloudifyRepositoryStub calls, working over a local folder.
 */
package org.cloudifysource.repository;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** A repository over a local folder: an entry's fileId parts are its path under the folder. */
public class CloudifyRepository {

    private final File root;

    public CloudifyRepository(File root) {
        this.root = root;
    }

    public String getFsPath(RepositoryEntry entry) {
        File file = root;
        for (String part : entry.fileId) {
            file = new File(file, part);
        }
        return file.getPath();
    }

    public RepositoryTree browse() {
        return toTree(root, null);
    }

    private RepositoryTree toTree(File file, RepositoryTree parent) {
        RepositoryTree tree = new RepositoryTree(file.getName(), parent);
        File[] files = file.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File child : files) {
                tree.children.add(toTree(child, tree));
            }
        }
        return tree;
    }

    public RepositoryEntry read(RepositoryEntry entry) {
        File file = new File(getFsPath(entry));
        try {
            entry.content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            return entry;
        } catch (IOException e) {
            throw new RuntimeException("unable to read [" + file + "]", e);
        }
    }

    public RepositoryEntry update(RepositoryEntry entry) {
        File file = new File(getFsPath(entry));
        try {
            Files.write(file.toPath(), entry.content.getBytes(StandardCharsets.UTF_8));
            return entry;
        } catch (IOException e) {
            throw new RuntimeException("unable to write [" + file + "]", e);
        }
    }
}
