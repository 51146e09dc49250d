/*
 * Replacement for the repository library, which is not to be had here: only the members that
 * CloudifyRepositoryStub calls, working over a local folder.
 */
package org.cloudifysource.repository;

public class CliOutputResponse {

    String rawOutput;

    public CliOutputResponse setRawOutput(String rawOutput) {
        this.rawOutput = rawOutput;
        return this;
    }
}
