/*
 * Replacement for the repository library, which is not to be had here: only the members that
 * CloudifyRepositoryStub calls, working over a local folder.
 */
package org.cloudifysource.repository;

public class InstallResponse {

    String uniqueInstallId;
    String applicationName;

    public InstallResponse setUniqueInstallId(String uniqueInstallId) {
        this.uniqueInstallId = uniqueInstallId;
        return this;
    }

    public InstallResponse setApplicationName(String applicationName) {
        this.applicationName = applicationName;
        return this;
    }
}
