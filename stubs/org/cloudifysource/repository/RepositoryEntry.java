/*
 * Replacement for the repository library, which is not to be had here: only the members that
 * CloudifyRepositoryStub calls, working over a local folder.
 */
package org.cloudifysource.repository;

import java.util.List;

public class RepositoryEntry {

    String repositoryId;
    List<String> fileId;
    String content;
    String overrideVersion;

    public void setRepositoryId(String repositoryId) {
        this.repositoryId = repositoryId;
    }

    public void setFileId(List<String> fileId) {
        this.fileId = fileId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setOverrideVersion(String overrideVersion) {
        this.overrideVersion = overrideVersion;
    }
}
