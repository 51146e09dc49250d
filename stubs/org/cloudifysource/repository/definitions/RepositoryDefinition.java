/*
 * Replacement for the repository library, which is not to be had here: only the members that
 * CloudifyRepositoryStub calls, working over a local folder.
 */
package org.cloudifysource.repository.definitions;

import java.io.File;

import org.cloudifysource.repository.CloudifyRepository;

/** Names a repository and the local folder that holds it. */
public class RepositoryDefinition {

    private String repositoryId;
    private String repositoryName;
    private String path;

    public CloudifyRepository manage() {
        return new CloudifyRepository(new File(path));
    }

    public String getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(String repositoryId) {
        this.repositoryId = repositoryId;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public void setRepositoryName(String repositoryName) {
        this.repositoryName = repositoryName;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
