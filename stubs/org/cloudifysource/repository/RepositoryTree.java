/*
 * Replacement for the repository library, which is not to be had here: only the members that
 * CloudifyRepositoryStub calls, working over a local folder.
 */
package org.cloudifysource.repository;

import java.util.ArrayList;
import java.util.List;

/** One node of a folder tree: a file or a folder, with its children. */
public class RepositoryTree {

    String name;
    List<RepositoryTree> children = new ArrayList<RepositoryTree>();
    RepositoryTree parent;

    RepositoryTree(String name, RepositoryTree parent) {
        this.name = name;
        this.parent = parent;
    }
}
